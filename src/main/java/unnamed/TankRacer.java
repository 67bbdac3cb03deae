/*
 * Routes MIDlet lifecycle calls through a ZzClient. The first startApp only creates and
 * initializes the client, and later startApp and pauseApp calls reach the game field only while
 * ZzClient.gamerun is set.
 */
package unnamed;

import cc.quark.gamead.ZzClient;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TankRacer extends MIDlet {
	
	public Display display;
	private GameField gameField;
	private ZzClient client = null;

	public void startAppIIimpl() {
		display.setCurrent(gameField);
		gameField.startLoop();
	}

	public final void pauseAppIIimpl() {
		gameField.pauseGame();
	}

	public void destroyAppIIimpl(boolean unconditional) {
		gameField.stopLoop();
		ZzClient.leaveApp();
	}

	/**
	 * Has to run before the other IIimpl methods, because all three use gameField.
	 */
	public void dummyConstractIIimpl() {
		display = Display.getDisplay(this);
		gameField = new GameField(this, display);
	}

	public void startApp() {
		if(client == null) {
			client = new ZzClient(this);
			client.init();
		}else if(client != null && ZzClient.gamerun) {
			startAppIIimpl();
		}
	}

	public final void pauseApp() {
		if(client != null && ZzClient.gamerun) {
			pauseAppIIimpl();
		}
	}

	public void destroyApp(boolean unconditional) {
		ZzClient.exitApp();
		destroyAppIIimpl(unconditional);
	}
}
