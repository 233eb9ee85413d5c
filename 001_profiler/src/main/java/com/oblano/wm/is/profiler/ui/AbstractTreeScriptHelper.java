/*
 * Generates JavaScript variable declarations for tree icons and for every combination of overlay
 * icons, and maps names back to those variables. Subclasses fill the two base-name arrays;
 * renderVariableNameDeclarations sorts them in place and names each variable by its sorted index.
 * The lookup methods binary-search those arrays, so they work only after rendering has run.
 * Overlay positions act as bit positions, and a bit mask of active overlays selects the matching
 * array variable.
 */
package com.oblano.wm.is.profiler.ui;

import java.util.Arrays;

public abstract class AbstractTreeScriptHelper {
  private static final String ICONNAME_PREFIX = "tree_";
  private static final String ICONNAME_SUFFIX = ".gif";
  private static final String ICONOVERLAY_PREFIX = "tree_ovl_";
  private static final String ICONOVERLAY_SUFFIX = ".gif";
  
  private static final String ICONNAME_VAR_PREFIX = "i";
  private static final String ICONOVERLAY_VAR_PREFIX = "o";
  private static final String ICONOVERLAY_VARARRAY_PREFIX = "a";
  
  /**
   * Filled by subclasses and sorted in place by renderVariableNameDeclarations, which the binary
   * searches below rely on.
   */
  protected String[] mNodeIconBaseNames = null;
  protected String[] mNodeIconOverlayBaseNames = null;
  
  /**
   * Null until renderVariableNameDeclarations runs; entry k names the icon at sorted index k.
   */
  private String[] mNodeIconVarNames = null;
  private String[] mNodeOverlayVarNames = null;

  public static final String EOL = System.getProperty("line.separator");

  public void renderVariableNameDeclarations(StringBuffer target) {   

    if (mNodeIconBaseNames != null){  
      // Sorting first fixes the index each name receives and lets getIconVariableName
      // binary-search this same array.
      Arrays.sort(mNodeIconBaseNames); 
      mNodeIconVarNames = new String[mNodeIconBaseNames.length];
      for (int xIdx = 0; xIdx < mNodeIconBaseNames.length; xIdx++) {
        mNodeIconVarNames[xIdx] = ICONNAME_VAR_PREFIX + xIdx;
        target.append("var ").append(mNodeIconVarNames[xIdx]).append("='").append(getImagesFolder()).append(ICONNAME_PREFIX)
            .append(mNodeIconBaseNames[xIdx]).append(ICONNAME_SUFFIX).append("';").append(EOL);
      }
      target.append(EOL);
    }
    if (mNodeIconOverlayBaseNames != null){
      Arrays.sort(mNodeIconOverlayBaseNames);
      mNodeOverlayVarNames = new String[mNodeIconOverlayBaseNames.length];
      for (int xIdx = 0; xIdx < mNodeIconOverlayBaseNames.length; xIdx++) {
        mNodeOverlayVarNames[xIdx] = ICONOVERLAY_VAR_PREFIX + xIdx;
        target.append("var ").append(mNodeOverlayVarNames[xIdx]).append("='").append(getImagesFolder()).append(ICONOVERLAY_PREFIX)
            .append(mNodeIconOverlayBaseNames[xIdx]).append(ICONOVERLAY_SUFFIX).append("';").append(EOL);
      }
      target.append(EOL);
      // one array variable per combination of overlays, indexed by bit mask
      int xArrayCombinationCount = (int)Math.pow(2, mNodeIconOverlayBaseNames.length);
      // Mask 0 has no overlays, so a0 is an empty string rather than an array.
      target.append("var ").append(ICONOVERLAY_VARARRAY_PREFIX).append(0).append("='';").append(EOL);
      boolean[] xIconsToUse = new boolean[mNodeOverlayVarNames.length];
      for (int xIdx = 1; xIdx < xArrayCombinationCount; xIdx++) {
            target.append("var ").append(ICONOVERLAY_VARARRAY_PREFIX).append(xIdx).append("=new Array(");
            int xRunningDividend = xIdx;
            int xSignificantIdx = 0; 
            // Splits the mask into bits, lowest first, until the dividend is 1 or 0; for 5 it sets
            // bit 0 true and bit 1 false, leaving dividend 1 for the step after, which sets bit 2.
            do {
              xIconsToUse[xSignificantIdx++] = xRunningDividend % 2 != 0;
              xRunningDividend/=2;
            } while(xRunningDividend > 1);
            // handle potential last rest
            xIconsToUse[xSignificantIdx] = (1 == xRunningDividend);
            boolean xIsFirstElement = true;
            // Emits the overlay variables whose bit is set, in ascending order, so mask 5 becomes
            // a5=new Array(o0,o2).
            for (int xVarIdx = 0, xIdxMod = xSignificantIdx; xIdxMod >= 0; xIdxMod--, xVarIdx++) {
              if (xIconsToUse[xVarIdx]) {
                if (xIsFirstElement) {
                  xIsFirstElement = false;
                }
                else {
                  target.append(',');
                }
                target.append(ICONOVERLAY_VAR_PREFIX).append(xVarIdx);
              }
            }
            target.append(");").append(EOL);
      }
      target.append(EOL);
    }
  }
  
  /**
   * overlayState is a sum of 2 raised to getIconOverlayPosition values, matching the a-variables
   * declared during rendering.
   */
  public String getOverlayArrayVariableName(int overlayState) {
    return ICONOVERLAY_VARARRAY_PREFIX + overlayState;
  }

  private String mphImagesFolder = "images/";

  /**
	  * Getter method for the images folder.
	  * 
	  * @return String mphImagesFolder containing the images folder
	  */
  public String getImagesFolder() {
    return (mphImagesFolder);
  }

  /**
	  * Passes in new images folder.
	  * 
	  * @param newValue
	  *          The new value to be set.
	  */
  public void setImagesFolder(String newValue) {
    this.mphImagesFolder = newValue;
  }

  protected String getIconVariableName(String baseName) {
    // A name missing from the array yields a negative index and an array access exception.
    return mNodeIconVarNames[Arrays.binarySearch(mNodeIconBaseNames, baseName)];
  }

  protected int getIconOverlayPosition(String baseName) {
    // Sorted position, negative if absent; meaningful only once rendering has sorted the array.
    return (Arrays.binarySearch(mNodeIconOverlayBaseNames, baseName));
  }
}
