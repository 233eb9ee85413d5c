package com.oblano.wm.is.profiler.ui;

import com.oblano.wm.is.util.ServiceInfo;

/**
 * Tree helper with thread and warning icons and four overlays: faux_root, exception, paused and
 * running.
 */
public class BRSScriptHelper extends AbstractTreeScriptHelper {
  private static final String THREAD_BNAME = "thread";
  private static final String WARNING_BNAME = "warning";
  private static final String FALSEROOT_BNAME = "faux_root";
  private static final String EXCEPTION_BNAME = "exception";
  private static final String PAUSED_BNAME = "paused";
  private static final String RUNNING_BNAME = "running";

  public BRSScriptHelper() {
    this.mNodeIconBaseNames = new String[] { "flow", "java", "AdapterService", "webservice", "c",
        "xsltservice", WARNING_BNAME, THREAD_BNAME };
    this.mNodeIconOverlayBaseNames = new String[] { FALSEROOT_BNAME, EXCEPTION_BNAME, PAUSED_BNAME,
        RUNNING_BNAME };
  }

  /**
   * Any failure, whether in resolving the service type or in finding its icon, falls back to the
   * warning icon.
   */
  public String getIconVariableName(String serviceName) {
    String xResult=null;
    try {
      xResult = super.getIconVariableName(ServiceInfo.getServiceType(serviceName));
    } catch (Exception se) {
      xResult = getWarningIconVarName();
    }
    return xResult;
  }

  public void renderVariableNameDeclarations(StringBuffer target) {
    super.renderVariableNameDeclarations(target);
    // The overlay state is created only after rendering. Its bit values depend on the overlay
    // array having been sorted.
    this.mphOverlayState = new OverlayState();
  }

  private String mphThreadIconVarName = null;

  /**
   * Getter method for the threadIconVarName.
   * 
   * @return String mphThreadIconVarName containing the threadIconVarName
   */
  public String getThreadIconVarName() {
    if (this.mphThreadIconVarName == null) {
      // Cached on first use. It must not be called before rendering, because the variable-name
      // array is still null then.
      this.mphThreadIconVarName = super.getIconVariableName(THREAD_BNAME);
    }
    return (this.mphThreadIconVarName);
  }

  private String mphWarningIconVarName = null;

  /**
   * Getter method for the warningIconVarName.
   * 
   * @return String mphWarningIconVarName containing the warningIconVarName
   */
  public String getWarningIconVarName() {
    if (this.mphWarningIconVarName == null) {
      this.mphWarningIconVarName = super.getIconVariableName(WARNING_BNAME);
    }
    return (this.mphWarningIconVarName);
  }

  private OverlayState mphOverlayState = null;

  /**
   * Getter method for the overlayState.
   * 
   * @return OverlayState mphOverlayState containing the overlayState
   */
  public OverlayState getOverlayState() {
    // The single shared instance is cleared on each call, so a caller must read getOverlayState
    // before asking again.
    if (this.mphOverlayState != null) {
      this.mphOverlayState.reset();
      return (this.mphOverlayState);
    } else {
      throw new IllegalStateException(
          "No overlay exists. A prior call to 'renderVariableNameDeclarations(StringBuffer)' is mandatory.");
    }
  }

  public class OverlayState {
    private int mFalseRootValue = 0;
    private int mExceptionValue = 0;
    private int mPausedValue = 0;
    private int mRunningValue = 0;

    public OverlayState() {
      // Each flag weighs 2^position in the sorted overlay array. Sorted order is exception,
      // faux_root, paused, running, giving weights 1, 2, 4 and 8.
      this.mFalseRootValue = (int) Math.pow(2, getIconOverlayPosition(FALSEROOT_BNAME));
      this.mExceptionValue = (int) Math.pow(2, getIconOverlayPosition(EXCEPTION_BNAME));
      this.mPausedValue = (int) Math.pow(2, getIconOverlayPosition(PAUSED_BNAME));
      this.mRunningValue = (int) Math.pow(2, getIconOverlayPosition(RUNNING_BNAME));
    }

    public void reset() {
      this.mphFalseRoot = false;
      this.mphWithExceptions = false;
      this.mphOnStack = false;
      this.mphAtTopOfStack = false;
    }

    public int getOverlayState() {
      int xResult = 0;
      if (this.mphFalseRoot) {
        xResult += this.mFalseRootValue;
      }
      if (this.mphWithExceptions) {
        xResult += this.mExceptionValue;
      }
      // Running and paused exclude each other: only a node on the stack gets one of them, chosen
      // by whether it is at the top.
      if (this.mphOnStack) {
        if (this.mphAtTopOfStack) {
          xResult += this.mRunningValue;
        } else {
          xResult += this.mPausedValue;
        }
      }
      return xResult;
    }

    private boolean mphFalseRoot = false;

    /**
     * Getter method for the falseRoot.
     * 
     * @return boolean mphFalseRoot containing the falseRoot
     */
    public boolean getFalseRoot() {
      return (this.mphFalseRoot);
    }

    /**
     * Passes in new falseRoot.
     * 
     * @param newValue
     *          The new value to be set.
     */
    public void setFalseRoot(boolean newValue) {
      this.mphFalseRoot = newValue;
    }

    private boolean mphWithExceptions = false;

    /**
     * Getter method for the withExceptions.
     * 
     * @return boolean mphWithExceptions containing the withExceptions
     */
    public boolean getWithExceptions() {
      return (this.mphWithExceptions);
    }

    /**
     * Passes in new withExceptions.
     * 
     * @param newValue
     *          The new value to be set.
     */
    public void setWithExceptions(boolean newValue) {
      this.mphWithExceptions = newValue;
    }

    private boolean mphOnStack = false;

    /**
     * Getter method for the onStack.
     * 
     * @return boolean mphOnStack containing the onStack
     */
    public boolean isOnStack() {
      return (this.mphOnStack);
    }

    /**
     * Passes in new onStack.
     * 
     * @param newValue
     *          The new value to be set.
     */
    public void setOnStack(boolean newValue) {
      this.mphOnStack = newValue;
    }

    private boolean mphAtTopOfStack = false;

    /**
     * Getter method for the atTopOfStack.
     * 
     * @return boolean mphAtTopOfStack containing the atTopOfStack
     */
    public boolean isAtTopOfStack() {
      return (this.mphAtTopOfStack);
    }

    /**
     * Passes in new atTopOfStack.
     * 
     * @param newValue
     *          The new value to be set.
     */
    public void setAtTopOfStack(boolean newValue) {
      this.mphAtTopOfStack = newValue;
    }
  }
}
