// Stand-in for the phone's own DirectGraphics, as DirectUtils.getDirectGraphics makes it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

class DirectGraphicsImplemented implements DirectGraphics {
	/**
	 * This stub ignores g and draws nothing, unlike the phone's.
	 */
	DirectGraphicsImplemented(Graphics g) {
	}
}
