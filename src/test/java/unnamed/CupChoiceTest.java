/*
 * Checks the cup choice screen (state 12): right and left step through the cups with wrap-around,
 * back returns to the kart screen (state 10), and select starts the chosen cup, passing through
 * state 2 into the race (state 1).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupChoiceTest {

	@Test
	public void j4LeftAndRightCycleTheCupsAndSelectStartsOne() throws Exception {
		Object game = Host.mainMenu();
		Host.key(-5);
		Host.key(-5);
		assertEquals(12, Host.state());
		assertEquals("青铜杯", Host.get(game, "cupName"));
		Host.key(-4);
		assertEquals("白银杯", Host.get(game, "cupName"));
		assertArrayEquals(new String[] {"峡谷赛道", "海滨赛道", "火山赛道", "草原赛道"}, (Object[]) Host.get(game, "cupTrackNames"));
		Host.key(-7);
		assertEquals(10, Host.state());
		Host.key(-5);
		assertEquals("青铜杯", Host.get(game, "cupName"));
		// Left from the first cup wraps round to the last one.
		Host.key(-3);
		assertEquals("钻石杯", Host.get(game, "cupName"));
		Host.key(-5);
		assertEquals(2, Host.state());
		// Starting a cup sets trackIndex to that cup's first track, here 12.
		assertEquals(12, Host.getInt(game, "trackIndex"));
		assertEquals("山路赛道", Host.get(game, "trackName"));
		assertTrue(Host.waitState(1, 20000));
	}
}
