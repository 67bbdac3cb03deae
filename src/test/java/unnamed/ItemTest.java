/*
 * Checks items in a live race, then drives Kart.update and a Unit animation by hand on that race
 * while paused. The first test presses select once the player reaches segment 1. It then watches
 * every kart for up to 60 s until one has taken a box and one has been blasted. The second test
 * needs that race still running: it pauses it and sets fields directly, so that each rule is
 * checked on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second test pauses the race of the first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {

	@Test
	public void j6KartsTakeItemBoxesAndFiredItemsBlastKarts() throws Exception {
		Object game = Host.mainMenu();
		Host.startCup();
		Object player = Host.get(game, "player");
		// Up once sets the player moving; select is pressed once its segment reaches 1.
		Host.key(-1);
		long end = System.currentTimeMillis() + 10000;
		while(Host.getInt(player, "segment") != 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Host.key(-5);
		assertNotNull("the player threw its bomb", Host.get(player, "heldItem"));

		boolean tookBox = false, blasted = false;
		end = System.currentTimeMillis() + 60000;
		while(!(tookBox && blasted) && System.currentTimeMillis() < end) {
			for(Object kart : (Object[]) Host.get(game, "cars")) {
				// An itemState above 0 marks a kart that took a box; a boostTimer above 0 is read
				// as the mark of a blast.
				tookBox |= Host.getInt(kart, "itemState") > 0;
				blasted |= Host.getInt(kart, "boostTimer") > 0;
			}
			Thread.sleep(20);
		}
		assertTrue("a kart took an item box", tookBox);
		assertTrue("a blast spun a kart", blasted);
	}

	/** Kart.update called by hand while the race is paused. */
	@Test
	public void j6bSpinsSlideSidewaysChasesEndOffTheCourseAnimationsStop() throws Exception {
		Object game = Host.game();
		// The race started by the first test must still be on.
		assertEquals(1, Host.state());
		Host.key(-7);
		assertEquals(90, Host.state());

		// a spinning kart facing up and sliding right gains no speed along y
		Object player = Host.get(game, "player");
		// Only velX (256) and spinTimer (5) are left non-zero, so with heading 0 the update sees a
		// spinning kart sliding sideways, and it must add nothing along y.
		for(String field : new String[] {"heading", "velY", "thrust", "boostTimer", "spinRate", "slideAccum"})
			Host.set(player, field, 0);
		Host.set(player, "velX", 256);
		Host.set(player, "spinTimer", 5);
		Host.set(player, "wallSide", -1);
		Host.call(player, "update", game);
		assertEquals(0, Host.getInt(player, "velY"));

		// an AI kart on the start straight keeps chasing a unit ahead, and drops one 76° off
		int[] ax = (int[]) Host.getStatic("unnamed.GameField", "checkpointX");
		int[] ay = (int[]) Host.getStatic("unnamed.GameField", "checkpointY");
		int[] bx = (int[]) Host.getStatic("unnamed.GameField", "checkpointX2");
		int last = Host.getInt(game, "checkpointCount") - 1;
		// x is the middle of gate 0, and y lies a quarter of the way from the last gate toward
		// gate 0, a point on the start straight; segment is set to the last gate to match.
		int x = (ax[0] + bx[0]) / 2, y = ay[last] - (ay[last] - ay[0]) / 4;
		// The kart after the player's in cars, wrapping over six, is an AI kart.
		Object kart = ((Object[]) Host.get(game, "cars"))[(Host.getInt(game, "playerIndex") + 1) % 6];
		Object unit = Host.gameClass("unnamed.Unit").getMethod("obtain", int.class, Host.gameClass("unnamed.GameField")).invoke(null, 7, game);
		int tx = 0, ty = 0;
		// Each pass puts the kart back at the same spot at rest. Pass 0 has no target and records
		// toTargetX/Y, the way along the course. Pass 1 puts the unit halfway along that vector,
		// straight ahead, and the kart keeps chasing it. Pass 2 puts it at the perpendicular (-ty,
		// tx) plus a quarter of the vector; the side part is four times the forward part, atan(4)
		// ≈ 76°, and the kart drops it.
		for(int pass = 0; pass < 3; pass++) {
			for(String field : new String[] {"velX", "velY", "speed", "heading", "spinTimer", "boostTimer"})
				Host.set(kart, field, 0);
			Host.set(kart, "posX", x);
			Host.set(kart, "posY", y);
			Host.set(kart, "segment", last);
			Host.set(kart, "slipstream", -1);
			Host.set(kart, "useItemFlag", false);
			Host.set(kart, "shouldSearch", false);
			Host.set(kart, "cornerDrift", false);
			if(pass == 1) {
				Host.set(unit, "posX", x + tx / 2);
				Host.set(unit, "posY", y + ty / 2);
			} else if(pass == 2) {
				Host.set(unit, "posX", x - ty + tx / 4);
				Host.set(unit, "posY", y + tx + ty / 4);
			}
			Host.set(kart, "searchTarget", pass == 0 ? null : unit);
			Host.call(kart, "update", game);
			if(pass == 0) {
				tx = Host.getInt(kart, "toTargetX");
				ty = Host.getInt(kart, "toTargetY");
				assertTrue("the course runs up the straight", ty < 0);
			}
			if(pass == 1)
				assertSame(unit, Host.get(kart, "searchTarget"));
		}
		assertNull(Host.get(kart, "searchTarget"));

		// a blast's explosion plays once and stays on its last frame
		Object blast = Host.gameClass("unnamed.Unit").getMethod("createAnimated", int.class).invoke(null, 6);
		// After play(1), eight advances of 1000 must finish the explosion. Its frame stays on the
		// highest one reached, and a further advance returns false.
		Host.call(blast, "play", 1);
		int lastFrame = 0;
		for(int i = 0; i < 8; i++) {
			Host.call(blast, "advance", 1000);
			lastFrame = Math.max(lastFrame, Host.getInt(blast, "frame"));
		}
		assertTrue((Boolean) Host.get(blast, "finished"));
		assertEquals(lastFrame, Host.getInt(blast, "frame"));
		assertFalse((Boolean) Host.call(blast, "advance", 1000));
	}
}
