/*
 * Checks the script variables BRSScriptHelper renders and the bit masks behind them: each overlay
 * array aN lists the overlay variables whose bits are set in N, and service icons map to iN
 * variables with a warning icon as fallback.
 */
package com.oblano.wm.is.profiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BRSScriptHelperTest {
  @Test
  public void overlayMasksFollowSortedOverlayNames() {
    BRSScriptHelper xHelper = new BRSScriptHelper();
    StringBuffer xScript = new StringBuffer();
    xHelper.renderVariableNameDeclarations(xScript);
    // sorted overlays: exception o0, faux_root o1, paused o2, running o3
    assertTrue(xScript.toString().contains("var a0='';"));
    assertTrue(xScript.toString().contains("var a5=new Array(o0,o2);"));
    assertTrue(xScript.toString().contains("var a15=new Array(o0,o1,o2,o3);"));

    BRSScriptHelper.OverlayState xState = xHelper.getOverlayState();
    xState.setFalseRoot(true);
    xState.setOnStack(true);
    // False root sets bit 1 and on-stack bit 2, giving 2 + 4 = 6; adding at-top-of-stack and
    // exceptions gives 8 + 2 + 1 = 11, so the on-stack bit is cleared once the node is at the top.
    assertEquals(6, xState.getOverlayState());
    xState.setAtTopOfStack(true);
    xState.setWithExceptions(true);
    assertEquals(11, xState.getOverlayState());
    // A state fetched again starts at 0, so flags set on an earlier one do not carry over.
    assertEquals(0, xHelper.getOverlayState().getOverlayState());
    assertEquals("a11", xHelper.getOverlayArrayVariableName(11));
  }

  @Test
  public void unknownServiceGetsWarningIcon() {
    BRSScriptHelper xHelper = new BRSScriptHelper();
    StringBuffer xScript = new StringBuffer();
    xHelper.renderVariableNameDeclarations(xScript);
    assertTrue(xScript.toString().contains("var i5='images/tree_warning.gif';"));
    // A service name that matches no icon falls back to i5, the warning icon variable.
    assertEquals("i5", xHelper.getIconVariableName("no.such:service"));
    assertEquals("i4", xHelper.getThreadIconVarName());
  }
}
