package com.oblano.wm.is.profiler.ui;

import com.oblano.wm.is.util.ServiceInfo;

/**
 * Tree helper with an unlicensed icon and only two overlays, faux_root and exception, giving masks
 * 0 to 3.
 */
public class BSScriptHelper extends AbstractTreeScriptHelper {

  private static final String UNLICENSED_BNAME = "unlicensed";
  private static final String WARNING_BNAME = "warning";
  private static final String FALSEROOT_BNAME = "faux_root";
  private static final String EXCEPTION_BNAME = "exception";

  public BSScriptHelper() {
    this.mNodeIconBaseNames = new String[] { "flow", "java", "AdapterService", "webservice", "c", "xsltservice",
        WARNING_BNAME, UNLICENSED_BNAME };
    this.mNodeIconOverlayBaseNames = new String[] { FALSEROOT_BNAME, EXCEPTION_BNAME };
  }

  /**
   * Unlicensed services always get the unlicensed icon, without looking up the service type.
   */
  public String getIconVariableName(String serviceName, boolean isUnlicensed) {
    if (isUnlicensed) {
      return getUnlicensedIconVarName();
    } else {
      String xResult = null;
      try {
        xResult = super.getIconVariableName(ServiceInfo.getServiceType(serviceName));
      } catch (Exception se) {
        xResult = getWarningIconVarName();
      }
      return xResult;
    }
  }

  public void renderVariableNameDeclarations(StringBuffer target) {
    super.renderVariableNameDeclarations(target);
    // Created after rendering, because the overlay bit values come from the sorted overlay array.
    this.mphOverlayState = new OverlayState();
  }

  private String mphUnlicensedIconVarName = null;

  /**
   * Getter method for the unlicensedIconVarName.
   * 
   * @return String mphUnlicensedIconVarName containing the unlicensedIconVarName
   */
  private String getUnlicensedIconVarName() {
    if (this.mphUnlicensedIconVarName == null) {
      // This calls the inherited single-argument lookup, not the two-argument overload. It needs
      // rendering to have been done first.
      this.mphUnlicensedIconVarName = getIconVariableName(UNLICENSED_BNAME);
    }
    return (this.mphUnlicensedIconVarName);
  }

  private String mphWarningIconVarName = null;

  /**
   * Getter method for the warningIconVarName.
   * 
   * @return String mphWarningIconVarName containing the warningIconVarName
   */
  private String getWarningIconVarName() {
    if (this.mphWarningIconVarName == null) {
      this.mphWarningIconVarName = getIconVariableName(WARNING_BNAME);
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
    // The one shared instance is reset on every call, so earlier flag settings are lost.
    if (mphOverlayState != null) {
      mphOverlayState.reset();
      return (mphOverlayState);
    } else {
      throw new IllegalStateException(
          "No overlay exists. A prior call to 'renderVariableNameDeclarations(StringBuffer)' is mandatory.");
    }
  }

  public class OverlayState {

    private int mFalseRootValue = 0;
    private int mExceptionValue = 0;

    public OverlayState() {
      // The sorted order is exception, then faux_root, so exception is worth 1, faux_root 2, and
      // both together 3.
      this.mFalseRootValue = (int) Math.pow(2, getIconOverlayPosition(FALSEROOT_BNAME));
      this.mExceptionValue = (int) Math.pow(2, getIconOverlayPosition(EXCEPTION_BNAME));
    }
    
    public void reset() {
      this.mphFalseRoot = false;
      this.mphWithExceptions = false;
    }

    public int getOverlayState() {
      int xResult = 0;
      if (this.mphFalseRoot) {
        xResult += this.mFalseRootValue;
      }
      if (this.mphWithExceptions) {
        xResult += this.mExceptionValue;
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
  }
}
