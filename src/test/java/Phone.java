import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.assertTrue;

/**
 * Dragon on a phone: MicroEmulator headless, the game's keys pressed as the phone delivers them.
 * Each test class runs in a JVM of its own, so each starts with a phone of its own and an empty record store.
 */
class Phone {
	static DragonCanvas canvas;
	// the codes that the phone's left and right soft keys send
	static int SOFT1;
	static int SOFT2;

	static DragonCanvas start() {
		// MicroEmulator loses the game's thread when the splash screen repaints unthrottled
		EventDispatcher.maxFps = 25;
		// The casts to DragonCanvas and Unit need the game loaded by the tests' own class loader.
		Headless.main(new String[] {"--usesystemclassloader", "Dragon"});
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals("SOFT1")) SOFT1 = ((J2SEButton) button).getKeyCode();
			if (((J2SEButton) button).getName().equals("SOFT2")) SOFT2 = ((J2SEButton) button).getKeyCode();
		}
		return shown();
	}

	// Waits for a DragonCanvas that the phone shows and that the last one was not.
	static DragonCanvas shown() {
		// Kept before waiting, so a restarted game's new canvas can be told from the old one.
		final DragonCanvas last = canvas;
		waitFor(() -> display().getCurrent() instanceof DragonCanvas && display().getCurrent() != last);
		// This also sets the canvas that get, set, call and fire work on.
		return canvas = (DragonCanvas) display().getCurrent();
	}

	// Starts the game, up to its title screen.
	static DragonCanvas title() {
		start();
		return skipSplash();
	}

	// Skips the splash screen with a key, and waits for the title screen.
	static DragonCanvas skipSplash() {
		waitFor(() -> canvas.nState == DragonCanvas.STATE_COM2US);
		press(Canvas.KEY_NUM0);
		waitFor(() -> canvas.nState == DragonCanvas.STATE_TITLE);
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static int fire() {
		// Uses the device's own code for the fire key.
		return canvas.getKeyCode(Canvas.FIRE);
	}

	// Presses and releases each key, and returns once the phone has handed them to the game.
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
		}
		// Queued behind the key events, so it returns only once they have been handled.
		serially(() -> {});
	}

	static void hold(int key) {
		display().keyPressed(key);
		// Held long enough for several of the game's frames to move the dragon.
		sleep(400);
		display().keyReleased(key);
		serially(() -> {});
	}

	// Runs r on the phone's event thread, between two of the game's frames.
	static void serially(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(() -> {
			try {
				r.run();
			}
			finally {
				done.countDown();
			}
		});
		try {
			// If the call has not run within ten seconds, the event thread is stuck.
			assertTrue("the phone handed on no events", done.await(10, TimeUnit.SECONDS));
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// Waits for a condition of the game's thread; one that throws is not met yet, as while the phone changes MIDlets.
	static void waitFor(Callable<Boolean> condition) {
		// Gives up after twenty seconds, with the last exception, if any, as the cause.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Exception last = null;
			try {
				if (condition.call()) return;
			}
			catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out", last);
			sleep(20);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(String name) throws NoSuchFieldException {
		Field f = DragonCanvas.class.getDeclaredField(name);
		// Opens access, so fields of any visibility can be read and written.
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int integer(String name) {
		return (Integer) get(name);
	}

	static boolean flag(String name) {
		return (Boolean) get(name);
	}

	static void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String name, Object... args) {
		try {
			for (Method m : DragonCanvas.class.getDeclaredMethods()) {
				// Matches only by name and number of arguments, and calls the first method found.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int inFlight(Unit[] units) {
		int n = 0;
		for (Unit unit : units) {
			// An exploding unit still counts, even though its bUsed is already false.
			if (unit.bUsed || unit.bExplosion) n++;
		}
		return n;
	}
}
