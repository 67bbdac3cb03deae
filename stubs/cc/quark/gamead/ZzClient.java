/*
 * Stand-in for the ad service's client, which no registry serves. It shows no ads: it builds and
 * starts the game, and ends the MIDlet when the player leaves.
 */
package cc.quark.gamead;

import unnamed.TankRacer;

public class ZzClient {

	public static boolean gamerun;

	private static TankRacer midlet;

	public ZzClient(TankRacer midlet) {
		ZzClient.midlet = midlet;
	}

	public void init() {
		midlet.dummyConstractIIimpl();
		gamerun = true;
		midlet.startAppIIimpl();
	}

	/** Leaving the game: stops and saves it through the MIDlet, then ends the MIDlet once. */
	public static void leaveApp() {
		if(gamerun) {
			gamerun = false;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	public static void exitApp() {
		gamerun = false;
	}
}
