package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** The rules the jobs rest on, checked on the running game or on a second GameField that does not run. */
public class RulesTest {

	private static Object spare() throws Exception {
		Object game = Host.mainMenu();
		Object spare = Host.gameClass("unnamed.GameField").getConstructors()[0].newInstance(MIDletBridge.getCurrentMIDlet(), Host.display().getDisplay());
		Host.setStatic("unnamed.GameField", "instance", game);
		return spare;
	}

	@Test
	public void keysMapToBitsQueueTheirCodesAndFormSequences() throws Exception {
		Object game = Host.mainMenu();
		Object spare = spare();
		Class<?> menu = Host.gameClass("unnamed.MenuCanvas");
		assertEquals(0x10000, menu.getMethod("keyCodeToMask", int.class).invoke(null, -5));
		assertEquals(0, menu.getMethod("keyCodeToMask", int.class).invoke(null, 99));

		// key 2 queues up before the digit; a full ring drops the oldest and holds 19
		Host.call(spare, "queueKeys", 0x0004);
		assertEquals(0x00100404, Host.call(spare, "pollKey"));
		assertEquals(0x00080004, Host.call(spare, "pollKey"));
		assertEquals(0, Host.call(spare, "pollKey"));
		for(int i = 0; i < 25; i++)
			Host.call(spare, "queueKeys", 0x0001);
		int held = 0;
		while(((Integer) Host.call(spare, "pollKey")).intValue() != 0)
			held++;
		assertEquals(19, held);

		// a wrong key in the middle starts the code 2,9,0,9 over
		Host.set(spare, "menuMode", 1);
		for(int bit : new int[] {4, 512, 2, 1, 512})
			Host.call(spare, "checkSequences", bit);
		assertFalse((Boolean) Host.getStatic("unnamed.GameField", "instantFinish"));
		for(int bit : new int[] {4, 512, 1, 512})
			Host.call(spare, "checkSequences", bit);
		assertTrue((Boolean) Host.getStatic("unnamed.GameField", "instantFinish"));
		Host.setStatic("unnamed.GameField", "instantFinish", false);

		// a key pressed while input is blocked is dropped
		Host.set(game, "blockUntil", ((Long) Host.get(game, "currentTime")).longValue() + 10000);
		Host.key(-2);
		assertEquals(0, Host.getInt(game, "selectedIndex"));
		Host.set(game, "blockUntil", 0L);
	}

	@Test
	public void markupIsLaidOutAlignedWrappedAndPaged() throws Exception {
		Object game = Host.mainMenu();
		Object font = Host.get(game, "font");
		int spacing = Host.getInt(font, "lineSpacing");
		// the digits are 11 px glyphs: right-aligned in 160 px, "12" starts at 138
		assertArrayEquals(new int[] {16, 0, 138, 0, 8, 2},
				(int[]) Host.call(game, "layoutMarkup", font, "<hal=2;>12", null, 160));
		// at 30 px each two-digit word gets its own line; <pag> is an entry of its own
		assertArrayEquals(new int[] {16 + 2 * spacing, 0, 0, 0, 0, 2, 0, 0, spacing, 3, 2, 0, 0, 2 * spacing, 6, 2},
				(int[]) Host.call(game, "layoutMarkup", font, "11 22 33", null, 30));
		int[] paged = (int[]) Host.call(game, "layoutMarkup", font, "11<pag>22", null, 160);
		assertEquals(2, paged[6]);
		// every table row is as tall as its own cells: vsp above, the line, vsp below
		int[] table = (int[]) Host.call(game, "layoutMarkup", font, "<tbl=1;xs=0;ws=160;vsp=4;hal=0;>11<cel>22<cel>33", null, 160);
		assertEquals(2 * (spacing + 8) + 4, table[13]);
		// a sprite that crosses the bottom of the page, beside a line that fits, begins the next page
		Object sprites = Host.get(game, "helpSprites");
		String text = "11<spr=0;wrp=1;>22";
		int[] withSprite = (int[]) Host.call(game, "layoutMarkup", font, text, sprites, 160);
		Object image = Host.gameClass("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class).invoke(null, 160, 40);
		Host.call(game, "setClipRegion", 0, 0, 160, 40, 1);
		assertEquals(6, Host.call(game, "layoutText", Host.call(image, "getGraphics"), font, text, sprites, withSprite, 0));
	}

	@Test
	public void timesPackAddAndTheFasterOneIsKept() throws Exception {
		Object game = Host.mainMenu();
		assertEquals(141562, Host.call(game, "packTime", 1, 5, 250));
		assertEquals(141562, Host.call(game, "toPackedTime", 65250));
		assertEquals(Host.call(game, "packTime", 1, 0, 100),
				Host.call(game, "addTimes", Host.call(game, "packTime", 0, 59, 600), Host.call(game, "packTime", 0, 0, 500)));

		Host.startCup();
		Host.finishByCode();
		int time = Host.getInt(Host.get(game, "player"), "raceTime");
		int[] best = (int[]) Host.get(game, "trackBestTimes");
		assertEquals(time, best[0]);
		best[0] = (Integer) Host.call(game, "packTime", 9, 0, 0);
		Host.call(game, "finishRace");
		assertEquals(time, best[0]);
		best[0] = 1;
		Host.call(game, "finishRace");
		assertEquals(1, best[0]);
		// and a record store slot that holds nothing reads as null
		assertNull(Host.gameClass("unnamed.MenuCanvas").getMethod("loadRecord", int.class).invoke(null, 3));
	}
}
