/*
 * Stand-in for the Nokia UI API's Sound, the phone's own speaker, which no registry serves and
 * MicroEmulator does not have: it takes the sound data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
