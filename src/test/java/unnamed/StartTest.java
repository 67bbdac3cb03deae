package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theHostStartsTheGameAndItsLoopRuns() throws Exception {
		Object game = Host.game();
		assertSame(game, Host.display().getCurrent());
		long before = ((Long) Host.get(game, "currentTime")).longValue();
		Thread.sleep(500);
		assertTrue(((Long) Host.get(game, "currentTime")).longValue() > before);
	}
}
