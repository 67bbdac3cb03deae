/*
 * Plays one race of a cup, pauses the second race from the host, and works the pause menu:
 * continue, help, sound, quit race and save-and-quit. It then continues from the main menu.
 * Finally it checks that a second GameField, built on the same record store, reads the same fields
 * and cup points. The tests share one running MIDlet in name order: the first ends at the main
 * menu after saving, the second continues into race two, and the third saves from that race and
 * compares.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** One cup, paused in its second race, saved and quit, continued, then read back as at a start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupProgressTest {

	@Test
	public void j08ThePauseMenuContinuesHelpsTogglesSoundAsksAndSaves() throws Exception {
		Object game = Host.mainMenu();
		// Right slides to the next kart and the wait covers the slide back to state 10; this is
		// the kart whose index 1 the third test reads from the store.
		Host.key(-5);
		Host.key(-4);
		assertTrue(Host.waitState(10, 5000));
		Host.key(-5);
		Host.key(-5);
		assertTrue(Host.waitState(1, 20000));
		// The first race is finished by the code, then the standings (state 23) lead into the
		// second race.
		Host.finishByCode();
		Host.key(-5);
		assertTrue(Host.waitState(23, 5000));
		Host.key(-5);
		Host.key(-5);
		assertTrue(Host.waitState(1, 20000));

		// A host pause puts the game in its pause menu: state 90 with menu type 2.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(90, Host.state());
		assertArrayEquals(new String[] {"继续", "帮助", "声音：开", "保存并退出", "退出比赛"}, (Object[]) Host.get(game, "items"));
		Host.key(-5);
		assertEquals(1, Host.state());
		// hideNotify, sent when the screen is covered, also opens the pause menu after the game
		// has been continued.
		Host.call(game, "hideNotify");
		assertEquals(2, Host.getInt(game, "menuType"));
		Host.key(-2);
		Host.key(-5);
		assertEquals(91, Host.state());
		Host.key(-7);
		assertEquals(2, Host.getInt(game, "menuType"));
		// Two downs toggle the sound item at index 2, so the pause menu is back on its first item
		// after the help page.
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertEquals("声音：关", ((Object[]) Host.get(game, "items"))[2]);
		// With the sound off, moving the selection plays nothing, so currentSound stays null after
		// a key.
		Host.setStatic("unnamed.MenuCanvas", "currentSound", null);
		Host.key(-2);
		assertNull(Host.getStatic("unnamed.MenuCanvas", "currentSound"));
		Host.key(-1);
		// Up back to the sound item and select turns the sound on again at full volume, 255.
		Host.key(-5);
		assertEquals(255, Host.getInt(game, "volume"));
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		// Quit race asks first (menu type 4); select on the ask's first item goes back to the
		// pause menu.
		assertEquals(4, Host.getInt(game, "menuType"));
		Host.key(-5);
		assertEquals(2, Host.getInt(game, "menuType"));
		Host.key(-1);
		Host.key(-1);
		Host.key(-5);
		// Up twice from the first item wraps to save and quit (index 3), which asks with menu type
		// 5. Up then select chooses the ask's other item, which saves and opens the main menu, now
		// topped by continue.
		assertEquals(5, Host.getInt(game, "menuType"));
		Host.key(-1);
		Host.key(-5);
		assertEquals(0, Host.getInt(game, "menuType"));
		assertEquals("继续", ((Object[]) Host.get(game, "items"))[0]);
	}

	@Test
	public void j09ContinueShowsTheStandingsThenTheNextRace() throws Exception {
		Object game = Host.mainMenu();
		// Continue on the main menu first shows the saved cup's standings, then the second track,
		// index 1.
		Host.key(-5);
		assertEquals(23, Host.state());
		Host.key(-5);
		assertEquals(2, Host.state());
		assertEquals(1, Host.getInt(game, "trackIndex"));
		assertTrue(Host.waitState(1, 20000));
	}

	@Test
	public void j10TheRecordStoreKeepsTheProgressForTheNextStart() throws Exception {
		Object game = Host.game();
		// Pause, down three times to save and quit, then confirm: the store now holds the progress
		// of this second race.
		Host.key(-7);
		Host.key(-2);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.key(-1);
		Host.key(-5);
		assertEquals(0, Host.getInt(game, "menuType"));
		Class<?> gameField = Host.gameClass("unnamed.GameField");
		// A second GameField, built on the running MIDlet and display but not run, takes its
		// fields from the record store.
		Object next = gameField.getConstructors()[0].newInstance(MIDletBridge.getCurrentMIDlet(), Host.display().getDisplay());
		for(String field : new String[] {"volume", "playerIndex", "selectedCup", "raceCount"})
			assertEquals(field, Host.getInt(game, field), Host.getInt(next, field));
		assertEquals(1, Host.getInt(next, "playerIndex"));
		assertEquals(1, Host.getInt(next, "raceCount"));
		assertArrayEquals((int[]) Host.get(game, "trackBestTimes"), (int[]) Host.get(next, "trackBestTimes"));
		// The first race left a best time for the first track.
		assertTrue(((int[]) Host.get(next, "trackBestTimes"))[0] > 0);
		assertArrayEquals((int[]) Host.get(game, "cupBestStandings"), (int[]) Host.get(next, "cupBestStandings"));
		Object[] cars = (Object[]) Host.get(game, "cars");
		Object[] nextCars = (Object[]) Host.get(next, "cars");
		for(int i = 0; i < 6; i++)
			assertEquals(Host.getInt(cars[i], "cupPoints"), Host.getInt(nextCars[i], "cupPoints"));

		// a save creates the store when there is none, and a later slot reads back
		Host.gameClass("javax.microedition.rms.RecordStore").getMethod("deleteRecordStore", String.class).invoke(null, "RS");
		for(int slot = 0; slot < 2; slot++) {
			byte[] data = {1, 2, (byte) slot};
			assertEquals(Boolean.TRUE, Host.call(game, "saveRecord", slot, data));
			assertArrayEquals(data, (byte[]) Host.call(game, "loadRecord", slot));
		}
	}
}
