/*
 * Walks the main menu and what it opens: wrapping selection and left soft choice, the six-kart
 * carousel, the options sound toggle, the paged help text and the about text. Every test ends with
 * the first main menu item selected, which the key counts of the next test rely on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each test starts at the main menu and goes back to it. */
public class MenuTest {

	@Test
	public void j2UpAndDownWrapAndSelectOrLeftSoftChoose() throws Exception {
		Object game = Host.mainMenu();
		Object[] sounds = (Object[]) Host.getStatic("unnamed.MenuCanvas", "sounds");
		// Up from the first of five items wraps to index 4 and makes sounds[3] the current sound.
		Host.key(-1);
		assertEquals(4, Host.getInt(game, "selectedIndex"));
		assertSame(sounds[3], Host.getStatic("unnamed.MenuCanvas", "currentSound"));
		Host.key(-2);
		assertEquals(0, Host.getInt(game, "selectedIndex"));
		// a key that maps to no bit, and a sound id that was never loaded, change nothing
		Host.setStatic("unnamed.MenuCanvas", "currentSound", null);
		Host.key(99);
		Host.call(game, "playMedia", 1, 93, 1);
		assertEquals(0, Host.getInt(game, "selectedIndex"));
		assertNull(Host.getStatic("unnamed.MenuCanvas", "currentSound"));
		Host.key(-2);
		// With index 1 selected, the left soft key chooses it as select does, opening the options
		// (menu type 3). Select on its first item, back, returns to type 0.
		Host.key(-6);
		assertEquals(3, Host.getInt(game, "menuType"));
		Host.key(-5);
		assertEquals(0, Host.getInt(game, "menuType"));
	}

	@Test
	public void j3LeftAndRightSlideThroughTheSixKarts() throws Exception {
		Object game = Host.mainMenu();
		Host.key(-5);
		assertEquals(10, Host.state());
		int first = Host.getInt(game, "playerIndex");
		// The key is pressed and released without key()'s 300 ms wait, so the slide state 11 is
		// still caught.
		Host.display().keyPressed(-3);
		Host.display().keyReleased(-3);
		assertTrue(Host.waitState(11, 1000));
		// select during the slide does not choose
		Host.key(-5);
		Host.waitState(10, 5000);
		Thread.sleep(300);
		assertEquals(10, Host.state());
		// Left moves back one kart with wrap: (first + 5) % 6 is first − 1 among six.
		assertEquals((first + 5) % 6, Host.getInt(game, "playerIndex"));
		// kartNames is indexed by the kart's characterId.
		assertEquals("白色幽灵", ((String[]) Host.get(game, "kartNames"))[Host.getInt(Host.get(game, "player"), "characterId")]);
		Host.key(-4);
		Host.waitState(10, 5000);
		assertEquals(first, Host.getInt(game, "playerIndex"));
		Host.key(-5);
		// Select on a kart opens the cup choice (state 12); back twice returns through the kart
		// screen to the main menu.
		assertEquals(12, Host.state());
		Host.key(-7);
		assertEquals(10, Host.state());
		Host.key(-7);
		assertEquals(90, Host.state());
	}

	@Test
	public void j11OptionsToggleTheSoundLabel() throws Exception {
		Object game = Host.mainMenu();
		Host.key(-2);
		Host.key(-5);
		assertArrayEquals(new String[] {"返回", "声音：开", "记录"}, (Object[]) Host.get(game, "items"));
		Host.key(-2);
		Host.key(-5);
		// The toggle flips volume between 0 and 255, and the label changes with it.
		assertEquals(0, Host.getInt(game, "volume"));
		assertEquals("声音：关", ((Object[]) Host.get(game, "items"))[1]);
		Host.key(-5);
		assertEquals(255, Host.getInt(game, "volume"));
		Host.key(-1);
		// Up to the first item, back, returns to the main menu.
		Host.key(-5);
		assertEquals(0, Host.getInt(game, "menuType"));
	}

	@Test
	public void j13HelpPagesGoForwardAndBackAndStopAtTheLast() throws Exception {
		Object game = Host.mainMenu();
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertEquals(91, Host.state());
		// Help opens state 91 with textStrings[5] as its text.
		assertEquals(((String[]) Host.get(game, "textStrings"))[5], Host.get(game, "text"));
		Host.key(-2);
		// Down turns the page as select does, and up goes back one.
		assertEquals(1, Host.getInt(game, "pageIndex"));
		Host.key(-5);
		assertEquals(2, Host.getInt(game, "pageIndex"));
		Host.key(-1);
		assertEquals(1, Host.getInt(game, "pageIndex"));
		int last = 1;
		for(int i = 0; i < 8; i++) {
			Host.key(-2);
			// No down skips a page, and from page 1 eight downs end on page 4.
			assertTrue(Host.getInt(game, "pageIndex") - last <= 1);
			last = Host.getInt(game, "pageIndex");
		}
		// the help text has five pages, and down on the last one stays there
		assertEquals(4, last);
		Host.key(-7);
		assertEquals(90, Host.state());
		assertEquals(0, Host.getInt(game, "menuType"));
	}

	@Test
	public void j14AboutShowsItsTextAndGoesBack() throws Exception {
		Object game = Host.mainMenu();
		for(int i = 0; i < 3; i++)
			Host.key(-2);
		Host.key(-5);
		assertEquals(91, Host.state());
		// About shows textStrings[22] in state 91.
		assertEquals(((String[]) Host.get(game, "textStrings"))[22], Host.get(game, "text"));
		Host.key(-7);
		assertEquals(90, Host.state());
		assertEquals(0, Host.getInt(game, "menuType"));
	}
}
