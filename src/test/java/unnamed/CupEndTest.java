/*
 * Plays a full four-race cup with the finish code, checking the points after every race and the
 * screens after the last. It then opens the records from the options menu and checks the first
 * cup's best standing, points and time, and the track times. The tests run in name order in one
 * JVM, so the records test sees what the cup test stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The records test reads what the cup of the first test left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupEndTest {

	@Test
	public void j07FourRacesAddUpPointsAndEndOnThePodium() throws Exception {
		Object game = Host.mainMenu();
		Host.startCup();
		for(int race = 1; race <= 4; race++) {
			if(race > 1) {
				Host.key(-5);
				// After the standings, select leads to state 2 and a second select starts the next
				// race.
				assertTrue(Host.waitState(2, 5000));
				Host.key(-5);
				assertTrue(Host.waitState(1, 20000));
			} else {
				// ten minutes on the clock once every AI kart is two gates into its first lap
				long end = System.currentTimeMillis() + 20000;
				// Each AI kart gets what is left of the shared 20 s to reach two gates; the
				// player's own kart is skipped.
				for(Object kart : (Object[]) Host.get(game, "cars"))
					while(kart != Host.get(game, "player") && Host.getInt(kart, "lapProgress") < 2 && System.currentTimeMillis() < end)
						Thread.sleep(20);
				Host.set(game, "clockMinutes", 10);
			}
			Host.finishByCode();
			// karts that have not finished get a time from their distance, later than the clock
			for(Object kart : (Object[]) Host.get(game, "cars"))
				assertTrue(race > 1 || Host.getInt(kart, "raceTime") >> 17 >= 10);
			Host.key(-5);
			assertTrue(Host.waitState(23, 5000));
			int all = 0;
			for(Object kart : (Object[]) Host.get(game, "cars"))
				all += Host.getInt(kart, "cupPoints");
			// Each race gives out 23 points over the six karts and 10 to the winner. The code
			// always puts the player first, so after race r the totals are 23·r and 10·r; after
			// four races the player has the 40 the records test reads.
			assertEquals(23 * race, all);
			assertEquals(10 * race, Host.getInt(Host.get(game, "player"), "cupPoints"));
		}
		Host.key(-5);
		// After the fourth race's standings, select shows state 30, and a further select returns
		// to the main menu.
		assertEquals(30, Host.state());
		Host.key(-5);
		assertEquals(90, Host.state());
	}

	@Test
	public void j12RecordsShowTheCupStandingPointsTimeAndTrackTimes() throws Exception {
		Object game = Host.mainMenu();
		Host.key(-2);
		Host.key(-5);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertEquals(40, Host.state());
		// The first cup's best standing is 0, first place, with the 40 points and the player's
		// total time from the cup just played.
		assertEquals(0, ((int[]) Host.get(game, "cupBestStandings"))[0]);
		assertEquals(40, ((int[]) Host.get(game, "cupBestPoints"))[0]);
		assertEquals(Host.getInt(Host.get(game, "player"), "totalTime"), ((int[]) Host.get(game, "cupBestTimes"))[0]);
		// Right goes from the standing page (state 40) to the track-times page (state 41), and
		// right again to the next cup's standing page.
		Host.key(-4);
		assertEquals(41, Host.state());
		for(int time : (int[]) Host.get(game, "cupTrackTimes"))
			assertTrue(time > 0);
		Host.key(-4);
		assertEquals(40, Host.state());
		assertEquals("白银杯", Host.get(game, "cupName"));
		// The second cup was never raced, so its standing reads -1.
		assertEquals(-1, ((int[]) Host.get(game, "cupBestStandings"))[1]);
		// Left from the second cup's standing page shows the first cup's track page.
		Host.key(-3);
		assertEquals(41, Host.state());
		assertEquals("青铜杯", Host.get(game, "cupName"));
		Host.key(-7);
		assertEquals(90, Host.state());
		// Back leaves the records for state 90 with the options menu (type 3) from which they were
		// opened.
		assertEquals(3, Host.getInt(game, "menuType"));
	}
}
