/*
 * Sound API whose constructors and playback methods do nothing. Its queries return fixed values:
 * state 0 and gain 128. It reports one concurrent sound and FORMAT_TONE as the only format.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] soundData, int type) {
	}
	
	public Sound(int preprocessedSoundData, long DataLength) {
	}
	
	public void init(int preproccesedSoundData, long preproccesedSoundDataLength) {
	}
	
	public void init(byte[] soundData, int soundType) {
	}
	
	public int getState() {
		return 0;
	}

	public void play(int loop) {
	}
	
	public void stop() {
	}
	
	public void resume() {
	}
	
	public void release() {
	}
	
	public void setGain(int gain) {
	}
	
	public int getGain() {
		return 128;
	}
	
	/**
	 * Returns 1 whatever maxNum is.
	 */
	public static int getConcurrentSoundCount(int maxNum) {
		return 1;
	}
	
	public static int[] getSupportedFormats() {
		return new int[] {FORMAT_TONE};
	}
	
	public void setSoundListener(SoundListener listener) {
	}
}
