// Stand-in for the phone's Nokia UI API FullCanvas: a Canvas that takes the whole screen.
// KEY_SOFT1 and KEY_SOFT2 are the codes that the phone sends for its left and right soft keys.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This stub allows addCommand, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFT1 = -6;
	public static final int KEY_SOFT2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
