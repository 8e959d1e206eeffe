/*
 * Wraps a Graphics in DirectGraphicsImplemented and passes byte-array image decoding straight to
 * Image.createImage. It can also build a mutable width-by-height image filled with one RGB colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphicsImplemented(g);
	}
	
	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		return Image.createImage(imageData, imageOffset, imageLength);
	}
	
	public static Image createImage(int width, int height, int rgb) {
		final Image image = Image.createImage(width, height);
		final Graphics g = image.getGraphics();
		// Saves the current colour so it can be put back after the fill.
		final int color = g.getColor();
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		return image;
	}
}
