package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

	@Test
	public void j6KartsTakeItemBoxesAndFiredItemsBlastKarts() throws Exception {
		Object game = Host.mainMenu();
		Host.startCup();
		Object player = Host.get(game, "player");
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
				tookBox |= Host.getInt(kart, "itemState") > 0;
				blasted |= Host.getInt(kart, "boostTimer") > 0;
			}
			Thread.sleep(20);
		}
		assertTrue("a kart took an item box", tookBox);
		assertTrue("a blast spun a kart", blasted);
	}
}
