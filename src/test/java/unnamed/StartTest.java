/*
 * Checks through Host that the game becomes the display's current screen with a clock that keeps
 * advancing, and that it reaches the main menu with its five items and resources loaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theHostStartsTheGameAndItsLoopRuns() throws Exception {
		Object game = Host.game();
		assertSame(game, Host.display().getCurrent());
		long before = ((Long) Host.get(game, "currentTime")).longValue();
		// The half-second pause lets the loop advance currentTime; if the loop has stalled, the
		// value stays the same and the next assertion fails.
		Thread.sleep(500);
		assertTrue(((Long) Host.get(game, "currentTime")).longValue() > before);
	}

	@Test
	public void j1TheSplashesAndLoadingLeadToTheMainMenu() throws Exception {
		Object game = Host.mainMenu();
		assertEquals(0, Host.getInt(game, "menuType"));
		assertArrayEquals(new String[] {"新游戏", "选项", "帮助", "关于", "退出"}, (Object[]) Host.get(game, "items"));
		assertTrue(((Boolean) Host.get(game, "resourcesLoaded")).booleanValue());
	}
}
