/*
 * Races a whole race by steering the player with held left and right keys. It checks that the
 * player passes more gates than a lap has and that an AI kart completes a lap. At the end, the
 * results must list the karts by rank.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

	/**
	 * Drives the player with the keys: up once, then left or right held toward the middle of the
	 * gate after the next, until the results show.
	 */
	@Test
	public void j5ThePlayerDrivesTheLapsByKeysAndTheRaceEndsInAnOrder() throws Exception {
		Object game = Host.mainMenu();
		Host.startCup();
		Object player = Host.get(game, "player");
		int[] ax = (int[]) Host.getStatic("unnamed.GameField", "checkpointX");
		int[] ay = (int[]) Host.getStatic("unnamed.GameField", "checkpointY");
		int[] bx = (int[]) Host.getStatic("unnamed.GameField", "checkpointX2");
		int[] by = (int[]) Host.getStatic("unnamed.GameField", "checkpointY2");
		int[] sin = (int[]) Host.getStatic("unnamed.Kart", "sinTable");
		int[] cos = (int[]) Host.getStatic("unnamed.Kart", "cosTable");
		int gates = Host.getInt(game, "checkpointCount");
		Host.key(-1);
		int held = 0;
		int mostSegments = 0;
		boolean aiLap = false;
		long end = System.currentTimeMillis() + 90000;
		while(Host.state() == 1 && System.currentTimeMillis() < end) {
			// The aim is the middle of the gate two ahead of the player's segment, wrapping at the
			// gate count.
			int g = (Host.getInt(player, "segment") + 2) % gates;
			int dx = (ax[g] + bx[g]) / 2 - Host.getInt(player, "posX");
			int dy = (ay[g] + by[g]) / 2 - Host.getInt(player, "posY");
			int h = Host.getInt(player, "heading");
			// The heading's sin and cos crossed with the offset tell which side the aim lies on.
			// Above 2000 the right key -4 is held, below -2000 the left key -3, and in between
			// neither.
			long cross = (long) sin[h] * dy + (long) cos[h] * dx;
			int want = cross > 2000 ? -4 : cross < -2000 ? -3 : 0;
			// A key is released or pressed only when the wanted one changes, so a held key stays
			// down as on a device.
			if(want != held) {
				if(held != 0)
					Host.display().keyReleased(held);
				if(want != 0)
					Host.display().keyPressed(want);
				held = want;
			}
			mostSegments = Math.max(mostSegments, Host.getInt(player, "lapProgress"));
			for(Object kart : (Object[]) Host.get(game, "cars"))
				aiLap |= kart != player && Host.getInt(kart, "lapCount") >= 1;
			Thread.sleep(30);
		}
		// lapProgress counts gates passed, so more than the gate count means at least one full
		// lap.
		assertTrue("the player crossed " + mostSegments + " gates", mostSegments > gates);
		assertTrue(aiLap);
		assertTrue(Host.waitState(21, 10000));
		assertEquals(Boolean.TRUE, Host.get(player, "finished"));
		// sortedCars lists the karts by place, and each kart's rank must equal its position there.
		Object[] order = (Object[]) Host.get(game, "sortedCars");
		for(int place = 0; place < 6; place++)
			assertEquals(place, Host.getInt(order[place], "rank"));
	}
}
