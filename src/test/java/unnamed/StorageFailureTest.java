package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StorageFailureTest {

	/** The record store lives in files under a home folder that cannot be made. */
	@Test
	public void j17AStoreThatCannotBeWrittenShowsTheNoticeFirst() throws Exception {
		System.setProperty("user.home", "/dev/null/home");
		Host.rms = "file";
		Object game = Host.game();
		assertTrue(Host.waitState(91, 40000));
		assertTrue(((Boolean) Host.get(game, "storageFailed")).booleanValue());
		assertEquals(((String[]) Host.get(game, "textStrings"))[12], Host.get(game, "text"));
		Host.key(-7);
		assertEquals(90, Host.state());
		assertEquals(0, Host.getInt(game, "menuType"));
	}
}
