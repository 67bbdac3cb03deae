package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupEndTest {

	/** Each race is ended at once with the key code 2,9,0,9 typed in the pause menu. */
	@Test
	public void j7FourRacesAddUpPointsAndEndOnThePodium() throws Exception {
		Object game = Host.mainMenu();
		Host.startCup();
		for(int race = 1; race <= 4; race++) {
			if(race > 1) {
				Host.key(-5);
				assertTrue(Host.waitState(2, 5000));
				Host.key(-5);
				assertTrue(Host.waitState(1, 20000));
			}
			Host.key(-7);
			for(int key : new int[] {50, 57, 48, 57, -2, -5})
				Host.key(key);
			assertTrue(Host.waitState(21, 10000));
			Host.key(-5);
			assertTrue(Host.waitState(23, 5000));
			int all = 0;
			for(Object kart : (Object[]) Host.get(game, "cars"))
				all += Host.getInt(kart, "boostCharge");
			assertEquals(23 * race, all);
			assertEquals(10 * race, Host.getInt(Host.get(game, "player"), "boostCharge"));
		}
		Host.key(-5);
		assertEquals(30, Host.state());
		Host.key(-5);
		assertEquals(90, Host.state());
	}
}
