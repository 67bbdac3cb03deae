package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator, headless and in this JVM, once per JVM (each
 * test class runs in a JVM of its own), and reaches the running game through the MIDlet's own
 * class loader by reflection.
 */
final class Host {

	private static Object game;

	/** How the record store is kept; a test may change it before the start. */
	static String rms = "memory";

	private Host() {
	}

	/** The running GameField; the first call starts the MIDlet. */
	static synchronized Object game() throws Exception {
		if(game == null) {
			Headless.main(new String[] {"--rms", rms, System.getProperty("midlet.jar")});
			Class<?> gameField = gameClass("unnamed.GameField");
			long end = System.currentTimeMillis() + 10000;
			while((game = gameField.getField("instance").get(null)) == null && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		return game;
	}

	/** A class as the MIDlet's class loader has it. */
	static Class<?> gameClass(String name) throws Exception {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for(; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch(NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int getInt(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object getStatic(String className, String name) throws Exception {
		return field(gameClass(className), name).get(null);
	}

	static void setStatic(String className, String name, Object value) throws Exception {
		field(gameClass(className), name).set(null, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for(Method m : c.getDeclaredMethods())
				if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	static int state() throws Exception {
		return getInt(game(), "state");
	}

	/** Presses and releases a key as the host does, then gives the game loop three frames. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300);
	}

	/** The game at its main menu, after the splashes and loading. */
	static Object mainMenu() throws Exception {
		Object game = game();
		if(!waitState(90, 40000))
			throw new AssertionError("no main menu; state " + state());
		return game;
	}

	/** From the main menu: new game, the shown kart, the shown cup; returns once racing. */
	static void startCup() throws Exception {
		key(-5);
		key(-5);
		key(-5);
		if(!waitState(1, 20000))
			throw new AssertionError("no race; state " + state());
	}

	/**
	 * While racing: pauses, types the key code 2,9,0,9 (its 2 also moves the selection up),
	 * continues, and waits for the results that follow the player's finish.
	 */
	static void finishByCode() throws Exception {
		key(-7);
		for(int code : new int[] {50, 57, 48, 57, -2, -5})
			key(code);
		if(!waitState(21, 10000))
			throw new AssertionError("no results; state " + state());
	}

	/** Waits until the game reaches the state; false if it does not within the time. */
	static boolean waitState(int s, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while(state() != s) {
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}
