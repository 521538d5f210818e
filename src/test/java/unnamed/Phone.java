package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import stubs.Gateway;

/**
 * The test phone: MicroEmulator's default device, headless, with a record
 * store in memory. MIDP code (lcdui Image and Graphics, fonts, RMS) runs once
 * boot() has been called; start() runs a MIDlet as the emulator starts it.
 */
public final class Phone {
	private static Common emulator;
	/** the phone's screen, which the MIDlet's repaints draw into */
	private static NoUiDisplayComponent screen = new NoUiDisplayComponent();
	/** the last address the MIDlet asked the phone to open (platformRequest) */
	public static String lastRequest;
	/** the JAD whose properties the phone installs the MIDlet with */
	public static String jad = "target/dcmdollars.jad";

	/**
	 * Later calls return at once, so every test class may call boot().
	 */
	public static synchronized void boot() {
		if (emulator != null) {
			return;
		}
		// This must be set before any AWT class loads.
		System.setProperty("java.awt.headless", "true");
		// A proxy a test set beforehand is kept, and its gateway is used.
		if (System.getProperty("http.proxyHost") == null) {
			// whatever the MIDlet sends goes to the gateway stand-in, never to the address the code names
			try {
				useGateway(Gateway.start(0));
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
		emulator = new Common(new EmulatorContext() {
			private DisplayComponent display = screen;
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				lastRequest = url;
				// Returning false tells the MIDlet it need not exit for the request to be served.
				return false;
			}
		});
		// This has no MIDlet yet, but MIDP classes work from here on.
		init(null, true);
	}

	private static void init(String midletClass, boolean shared) {
		List params = new ArrayList();
		// Records live in memory only. A restart keeps them because the emulator object stays the
		// same.
		params.add("--rms");
		params.add("memory");
		if (shared) {
			// the MIDlet's classes are the test's classes, so a test reads the state they keep
			params.add("--appclassloader");
			params.add("system");
		}
		if (midletClass != null) {
			params.add(midletClass);
			// the JAD's properties, as the phone reads them at installation
			params.add("--propertiesjad");
			params.add(jad);
		}
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** starts the MIDlet class as the phone does, and returns it */
	public static MIDlet start(String midletClass) {
		boot();
		init(midletClass, true);
		emulator.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** starts the MIDlet anew, as a phone does after it was switched off: with classes of its own,
	 * whose state call() reads; the record store stays */
	public static void restart(String midletClass) {
		init(midletClass, false);
		emulator.initMIDlet(true);
	}

	/** calls a static method of the running MIDlet's classes, or reads a static field */
	public static Object call(String className, String method, Object... args) {
		try {
			// This goes through the running MIDlet's class loader, so after restart() it reaches
			// that MIDlet's statics rather than the test's.
			Class c = Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
			// With no arguments, a name not starting with get or load is read as a field, so any
			// other no-argument method cannot be called here.
			if (args.length == 0 && !method.startsWith("get") && !method.startsWith("load")) {
				return c.getField(method).get(null);
			}
			for (java.lang.reflect.Method m : c.getMethods()) {
				// Methods are matched by name and argument count only, and the first match wins.
				// Primitive results come back boxed.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(className + "." + method);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** presses a key on the phone's keypad for a tenth of a second (soft keys -6 left and -7 right) */
	public static void press(int keyCode) {
		hold(keyCode, 100);
	}

	/** holds a key down for the time given */
	public static void hold(int keyCode, int ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		pause(ms);
		display.keyReleased(keyCode);
		// The pause after release lets the game handle the key before the next press.
		pause(200);
	}

	/** chooses the shown screen's command of the type (Command.OK, Command.BACK, ...) */
	public static void command(int type) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) ui).getCommand();
			if (c.getCommandType() == type) {
				display.commandAction(c, display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command of type " + type);
	}

	/** whether the screen shows the colour anywhere, to the precision of the phone's display */
	public static boolean showsColour(int rgb) {
		Image image = screen.getDisplayImage();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int p : pixels) {
			// A pixel matches when each channel is within 7 of the target.
			if (Math.abs((p >> 16 & 0xFF) - (rgb >> 16 & 0xFF)) < 8 && Math.abs((p >> 8 & 0xFF) - (rgb >> 8 & 0xFF)) < 8
					&& Math.abs((p & 0xFF) - (rgb & 0xFF)) < 8) {
				return true;
			}
		}
		return false;
	}

	/** the lines of text the screen shows: the bands of rows that hold dark pixels */
	public static int textLines() {
		Image image = screen.getDisplayImage();
		int[] row = new int[image.getWidth()];
		int lines = 0;
		boolean inLine = false;
		for (int y = 0; y < image.getHeight(); y++) {
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			boolean dark = false;
			for (int x = 0; x < row.length && !dark; x++) {
				// A pixel is dark when its channels sum below 0x120. Mid-grey 0x606060 sums to
				// exactly 0x120, so it is not dark.
				dark = (row[x] >> 16 & 0xFF) + (row[x] >> 8 & 0xFF) + (row[x] & 0xFF) < 0x120;
			}
			// A band of dark rows counts once, at its top row.
			if (dark && !inLine) {
				lines++;
			}
			inLine = dark;
		}
		return lines;
	}

	/** waits until the condition holds, failing after the time given */
	public static void waitUntil(String what, BooleanSupplier condition, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed check, so a wait can overrun by up to 20
			// ms.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	/** starts the game and answers the start-up screens as a player does, up to the main menu */
	public static void startGame() {
		start("unnamed.DCmDollars");
		toMenu();
	}

	/** answers the start-up screens, up to the main menu */
	public static void toMenu() {
		waitForNode(4);
		press(53);
		waitForNode(24);
		press(53);
		waitForNode(0);
	}

	/** the city's pause key, then the pause menu's "save and quit": to the main menu */
	public static void saveAndQuit() {
		// The right soft key pauses the city. Two steps down and fire choose the third pause
		// entry.
		press(-7);
		waitForNode(6);
		press(56);
		press(56);
		press(53);
		waitForNode(0);
	}

	/** waits until the flow script shows the node, and its 400 ms fade-in is over */
	public static void waitForNode(int node) {
		// The node is compared as an Integer, so a node boxed as another type never matches.
		// pendingNode must be -1, meaning no change is under way.
		waitUntil("node " + node, () -> call("unnamed.ScriptPlayer", "getCurrentNode").equals(node)
				&& call("unnamed.ScriptPlayer", "pendingNode").equals(-1), 30000);
		// 600 ms outlasts the 400 ms fade.
		pause(600);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** whether the community client is loading in the background (it shows its loading mark and takes no keys) */
	public static boolean clientLoading() {
		try {
			// The field is read from the test's own class. After restart() the MIDlet's copy of
			// the class is a different one.
			java.lang.reflect.Field busy = app.game.GameApp.class.getDeclaredField("busy");
			busy.setAccessible(true);
			return busy.getBoolean(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** points the JVM's HTTP proxy, and so the MIDlet's connections, at the gateway stand-in */
	public static void useGateway(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
