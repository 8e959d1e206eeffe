// Stand-in for the phone's Nokia UI API DirectGraphics; the game calls none of its members.
package com.nokia.mid.ui;

/**
 * This stub declares none of Nokia's drawing methods.
 */
public interface DirectGraphics {
}
