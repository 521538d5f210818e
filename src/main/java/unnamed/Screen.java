package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platform API of the game: screen size and soft keys, resources (one
 * file a resource id under /res/), texts (/texts.txt, "id=text" lines),
 * music, the record store and the shared renderer.
 */
public final class Screen {
	private static SpriteRenderer canvas = new SpriteRenderer();
	private static Hashtable texts;
	// soft-key id -> { label text id, type (0 OK, 2 BACK) }
	private static Hashtable softKeyTable;
	// soft-key ids by position: 1 left, 3 right
	private static int[] softKeys = { -1, -1, -1, -1 };
	private static Hashtable music = new Hashtable();
	private static Player playing;
	private static int soundLevel = 3;
	private static Preferences preferences = new Preferences();

	public static int getWidth() {
		return Game.getCanvas().getWidth();
	}

	public static int getHeight() {
		return Game.getCanvas().getHeight();
	}

	/** the height of the soft-key bar at the bottom of the screen */
	public static int getSoftKeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	/** shows a soft key at a position; position 0 places it by its type, OK left and BACK right */
	public static void setSoftKey(int softKeyId, int position) {
		if (position == 0) {
			// An id missing from the table has kind -1, so it goes to the left position.
			position = getSoftKeyKind(softKeyId) == 2 ? 3 : 1;
		}
		// The position must be 0 to 3.
		softKeys[position] = softKeyId;
	}

	public static void clearSoftKeys() {
		for (int i = softKeys.length; --i >= 0;) {
			softKeys[i] = -1;
		}
	}

	/** the soft-key id shown at a position, -1 for none */
	public static int getSoftKey(int position) {
		return softKeys[position];
	}

	/** the type of a soft key: 0 OK, 2 BACK */
	public static int getSoftKeyKind(int softKeyId) {
		int[] entry = (int[])softKeyTable.get(new Integer(softKeyId));
		return entry == null ? -1 : entry[1];
	}

	/** the label of a soft key */
	public static String getSoftKeyLabel(int softKeyId) {
		int[] entry = (int[])softKeyTable.get(new Integer(softKeyId));
		return entry == null ? "" : getText(entry[0]);
	}

	/** the numeric key's char code for a key code, the fire and arrow keys as 5, 4, 6, 2 and 8 */
	public static int getKeyChar(int keyCode) {
		// The digit keys' codes already equal their char codes ('0' to '9', 48 to 57), so they
		// pass through unchanged.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		int action = 0;
		try {
			// getGameAction throws for a code that has no game action. action then stays 0 and the
			// code is returned as it is.
			action = Game.getCanvas().getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case Canvas.FIRE:
				return Canvas.KEY_NUM5;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
		}
		return keyCode;
	}

	public static Renderer getCanvas() {
		return canvas;
	}

	/** the bytes of a resource, or null when there is none */
	public static byte[] loadData(int id) {
		// There is one file per id, named by the decimal id, e.g. /res/17.
		InputStream in = Screen.class.getResourceAsStream("/res/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end. The > 0 test also stops on a zero-length read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * openStream and loadImage need an existing resource, because both take data.length of what
	 * loadData returns.
	 */
	public static DataStream openStream(int id) {
		byte[] data = loadData(id);
		return DataStream.wrap(data, 0, data.length);
	}

	/** a PNG resource */
	public static Image loadImage(int id) {
		byte[] data = loadData(id);
		return Image.createImage(data, 0, data.length);
	}

	/** an application property, named by its number, or null when it is not set */
	public static String getResource(int property) {
		return GameMidlet.getInstance().getAppProperty(String.valueOf(property));
	}

	/** loads the texts and the soft-key table */
	static void loadTexts() {
		texts = readTable("/texts.txt");
		Hashtable table = readTable("/softkeys.txt");
		softKeyTable = new Hashtable();
		for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
			Object id = e.nextElement();
			String value = (String)table.get(id);
			int comma = value.indexOf(',');
			// Each softkeys value is "textId, type" and must hold a comma. The two numbers may
			// have spaces around them.
			softKeyTable.put(id, new int[] { Integer.parseInt(value.substring(0, comma).trim()),
					Integer.parseInt(value.substring(comma + 1).trim()) });
		}
	}

	// "id=value" lines of a UTF-8 file
	private static Hashtable readTable(String name) {
		Hashtable table = new Hashtable();
		try {
			InputStream in = Screen.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			// The whole file is decoded at once, so a multi-byte UTF-8 character is never split
			// between reads.
			String all = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				// Lines end at '\n'. Only the key is trimmed; the value keeps everything after the
				// first '='.
				String line = all.substring(start, end);
				int eq = line.indexOf('=');
				// eq > 0 skips lines with no '=' and lines that start with it; a leading '#' marks
				// a comment. A key that is not a number throws NumberFormatException, which the
				// IOException catch does not take.
				if (eq > 0 && !line.startsWith("#")) {
					table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/** the text of an id; an empty string when it has none */
	public static String getText(int id) {
		String text = (String)texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	/** puts the values in place of the text's %U marks, in their order */
	public static String formatString(String text, String[] values) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		// Extra values are dropped, and marks beyond the values stay as "%U". For example, "%U of
		// %U" with { "3", "5" } gives "3 of 5".
		for (int i = 0; i < values.length; i++) {
			int mark = text.indexOf("%U", start);
			if (mark < 0) {
				break;
			}
			out.append(text.substring(start, mark)).append(values[i]);
			start = mark + 2;
		}
		return out.append(text.substring(start)).toString();
	}

	public static String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		// Takes the first two letters of the locale, so "en-US" gives "en". It gives "zh" when the
		// property is missing or shorter than two characters.
		return locale == null || locale.length() < 2 ? "zh" : locale.substring(0, 2);
	}

	public static void loadMusic(int id) {
		byte[] data = loadData(id);
		if (data == null) {
			return;
		}
		try {
			// A failure leaves the id out of the table, so playMusic on that id does nothing.
			Player player = Manager.createPlayer(new java.io.ByteArrayInputStream(data), "audio/midi");
			player.realize();
			music.put(new Integer(id), player);
		} catch (Exception e) {
			// no sound on this device: the game goes on silent
		}
	}

	/** plays a loaded music, loops -1 for ever */
	public static void playMusic(int id, int loops) {
		// The current music stops even when the new one is missing or the sound is off.
		stopMusic();
		Player player = (Player)music.get(new Integer(id));
		if (player == null || soundLevel == 0) {
			return;
		}
		try {
			// setLoopCount is allowed only before start.
			player.setLoopCount(loops);
			player.start();
			playing = player;
		} catch (Exception e) {
		}
	}

	public static void stopMusic() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Exception e) {
			}
			// Cleared even when stop failed, so isMusicPlaying turns false.
			playing = null;
		}
	}

	public static boolean isMusicPlaying() {
		// A player that has finished its loops is no longer STARTED and counts as stopped.
		return playing != null && playing.getState() == Player.STARTED;
	}

	/** 0 is off, 3 on */
	public static void setSoundLevel(int level) {
		soundLevel = level;
		if (level == 0) {
			stopMusic();
		}
	}

	public static int getSoundSetting() {
		return soundLevel;
	}

	/** the record, or null when it is not there */
	public static DataStream loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// A store holds one record. In RMS the first record added gets id 1.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data == null ? null : DataStream.wrap(data, 0, data.length);
		} catch (Exception e) {
			// Opening a missing store without create throws, and that case gives null here.
			return null;
		}
	}

	/** writes the stream as the record; a null stream erases it */
	public static void saveRecord(String name, DataStream stream, int force) {
		RecordStore store = null;
		try {
			if (stream == null) {
				// Deleting a store that does not exist throws, so the store is looked up first. A
				// store that exists but has no record is left in place.
				if (loadRecord(name) != null) {
					RecordStore.deleteRecordStore(name);
				}
				return;
			}
			byte[] data = stream.toByteArray();
			store = RecordStore.openRecordStore(name, true);
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The store is closed on failure as well.
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closed) {
			}
		}
	}

	public static Preferences getPreferences() {
		return preferences;
	}

	/** the city has started: its loading time is not a frame's time */
	public static void notifyGameStarted() {
		GameMidlet.requestSkipTiming();
	}

	/** frees the cached resources nothing uses */
	public static void clearCache() {
		ResourceCache.purgeUnused();
		ImageCache.evictUnused();
	}
}
