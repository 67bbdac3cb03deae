/*
 * Turns the sound off in the options, says no to the exit question once, then exits. It checks
 * that the game loop and the ad client stopped, that the emulator moved to another MIDlet, and
 * that record slot 0 starts with 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void j15ExitAsksThenEndsTheMidletWithTheProgressSaved() throws Exception {
		Object game = Host.mainMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Method loadRecord = Host.gameClass("unnamed.MenuCanvas").getMethod("loadRecord", int.class);
		Class<?> client = Host.gameClass("cc.quark.gamead.ZzClient");
		// sound off in the options, which only the exit saves
		Host.key(-2);
		Host.key(-5);
		Host.key(-2);
		Host.key(-5);
		Host.key(-1);
		Host.key(-5);
		for(int i = 0; i < 4; i++)
			Host.key(-2);
		// The fifth main menu item asks before exiting (menu type 1) with its second item
		// selected, so select there returns to the main menu.
		Host.key(-5);
		assertEquals(1, Host.getInt(game, "menuType"));
		assertEquals(1, Host.getInt(game, "selectedIndex"));
		Host.key(-5);
		assertEquals(0, Host.getInt(game, "menuType"));
		for(int i = 0; i < 4; i++)
			Host.key(-2);
		Host.key(-5);
		// This time up moves to the first item, and select exits.
		Host.key(-1);
		Host.key(-5);
		// The ad client's gamerun flag and the game's running flag are both false, and the
		// emulator's current MIDlet is no longer this one.
		assertFalse(client.getField("gamerun").getBoolean(null));
		assertFalse(((Boolean) Host.get(game, "running")).booleanValue());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		byte[] saved = (byte[]) loadRecord.invoke(null, 0);
		// The first int of slot 0 reads 0, matching the volume after the sound was turned off.
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
	}
}
