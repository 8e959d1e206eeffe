// Stand-in for the phone's Nokia UI API SoundListener, which Sound.setSoundListener takes.
package com.nokia.mid.sound;

/**
 * This stub declares no soundStateChanged, unlike Nokia's interface.
 */
public interface SoundListener {
}
