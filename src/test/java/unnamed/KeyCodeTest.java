/*
 * Types two codes with the digit key codes 48 to 57 on the main menu: 1,0,0,4 sets keepItems and
 * 2,9,0,1 sets lockCollisions. It then checks each effect in a race, and last the finish code
 * 2,9,0,9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyCodeTest {

	private static boolean flag(String name) throws Exception {
		return ((Boolean) Host.getStatic("unnamed.GameField", name)).booleanValue();
	}

	@Test
	public void j16TheThreeMainMenuCodes() throws Exception {
		Object game = Host.mainMenu();
		for(int key : new int[] {49, 48, 48, 52})
			Host.key(key);
		assertTrue(flag("keepItems"));
		assertFalse(flag("lockCollisions"));
		// The trailing down undoes the move up that digit 2 makes, so startCup still selects new
		// game.
		for(int key : new int[] {50, 57, 48, 49, -2})
			Host.key(key);
		assertTrue(flag("lockCollisions"));
		Host.startCup();
		Object player = Host.get(game, "player");

		// 1,0,0,4: key 3 cycles the item, and a fired item is kept
		Host.key(51);
		// Key 3 steps itemState from 1 to 2, and select fires without using the item up.
		assertEquals(1, Host.getInt(player, "itemState"));
		Host.key(-5);
		assertEquals(1, Host.getInt(player, "itemState"));
		Host.key(51);
		assertEquals(2, Host.getInt(player, "itemState"));

		// 2,9,0,1: the player's kart does not bump another that it overlaps
		Host.key(-7);
		Object other = ((Object[]) Host.get(game, "cars"))[(Host.getInt(game, "playerIndex") + 1) % 6];
		Object x = Host.get(player, "posX"), y = Host.get(player, "posY");
		Host.set(player, "posX", Host.getInt(other, "posX") + 16);
		Host.set(player, "posY", Host.getInt(other, "posY"));
		// The player is placed 16 px beside the other kart, overlapping it, and bumpKart returns
		// false. The position is put back before select continues.
		assertEquals(Boolean.FALSE, Host.call(other, "bumpKart", player));
		Host.set(player, "posX", x);
		Host.set(player, "posY", y);
		Host.key(-5);

		// 2,9,0,9: the player finishes this race at once, first
		Host.finishByCode();
		assertEquals(0, Host.getInt(player, "rank"));
	}
}
