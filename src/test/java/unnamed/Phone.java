package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The test phone: MicroEmulator's default device, headless, with a record
 * store in memory. MIDP code (lcdui Image and Graphics, fonts, RMS) runs once
 * boot() has been called; start() runs a MIDlet as the emulator starts it.
 */
public final class Phone {
	private static Common emulator;

	public static synchronized void boot() {
		if (emulator != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		emulator = new Common(new EmulatorContext() {
			private DisplayComponent display = new NoUiDisplayComponent();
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
				return false;
			}
		});
		init(null);
	}

	private static void init(String midletClass) {
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		// the MIDlet's classes are the test's classes, so a test reads the state they keep
		params.add("--appclassloader");
		params.add("system");
		if (midletClass != null) {
			params.add(midletClass);
		}
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** starts the MIDlet class as the phone does, and returns it */
	public static MIDlet start(String midletClass) {
		boot();
		init(midletClass);
		emulator.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** presses and releases a key on the phone's keypad (soft keys -6 left and -7 right) */
	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		pause(150);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** points the JVM's HTTP proxy, and so the MIDlet's connections, at the gateway stand-in */
	public static void useGateway(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
