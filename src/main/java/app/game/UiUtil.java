package app.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** The community client's helpers: fonts, hit tests, drawing, images, text, rows, requests, the message store. */
public final class UiUtil {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font textFont = smallFont;
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font buttonFont = smallFont;
	public static final Font softKeyFont = font;
	/** the colours of the message views: [0] the text box */
	public static final int[] backgroundColors = { 0xF0F4F8 };
	/**
	 * Height in pixels of the soft-key strip along the bottom edge, used by both press tests.
	 */
	private static final int SOFT_KEY_STRIP = 25;
	private static final String MESSAGE_STORE = "cm_msgids";
	/**
	 * A stack of saved clip rectangles. Every restoreState must pair with an earlier saveState,
	 * since lastElement throws on an empty stack.
	 */
	private static Vector clips = new Vector();

	public static void log(String text) {
		System.out.println(text);
	}

	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		// Half-open: a point on the right or bottom edge is outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean inView(int y, int viewHeight) {
		// Inclusive at both ends, so y equal to viewHeight still counts as in view.
		return y >= 0 && y <= viewHeight;
	}

	public static boolean isRowVisible(int scrollY, int viewHeight, int itemY, int itemHeight) {
		// True when any part of the row overlaps the window. A row ending exactly at scrollY is
		// out.
		return itemY + itemHeight > scrollY && itemY < scrollY + viewHeight;
	}

	/** the pointer came up in the left (or right) half of the soft-key strip */
	public static boolean isLeftSoftPressed() {
		return inRect(GameCanvas.lastX, GameCanvas.lastY, 0, GameCanvas.height - SOFT_KEY_STRIP,
				GameCanvas.width / 2, SOFT_KEY_STRIP);
	}

	public static boolean isRightSoftPressed() {
		return inRect(GameCanvas.lastX, GameCanvas.lastY, GameCanvas.width / 2, GameCanvas.height - SOFT_KEY_STRIP,
				GameCanvas.width / 2, SOFT_KEY_STRIP);
	}

	public static void saveState(Graphics g) {
		clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	public static void restoreState(Graphics g) {
		int[] clip = (int[])clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public static void drawPanel(Graphics g, int colour, int x, int y, int w, int h) {
		g.setColor(colour);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xFFFFFF);
		// The outline is one pixel narrower and shorter, so it stays inside the filled area.
		g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
	}

	public static void fillHighlight(Graphics g, int colour, int x, int y, int w, int h) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	public static void fillBackground(Graphics g, int colour, int x, int y, int w, int h) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	public static void drawCentered(Graphics g, String text, int cx, int cy) {
		// The text is top-anchored half a font height above cy, which centres it vertically on cy.
		g.drawString(text, cx, cy - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** an image of the jar, or null when it is not there */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			log("no image " + name);
			return null;
		}
	}

	public static Image cropImage(Image image, int x, int y, int w, int h) {
		// A null image stays null, so a missing image from loadImage passes straight through.
		return image == null ? null : Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
	}

	/** the image scaled to w x h, nearest pixel; null stays null */
	public static Image scaleImage(Image image, int w, int h) {
		if (image == null) {
			return null;
		}
		int sw = image.getWidth(), sh = image.getHeight();
		int[] src = new int[sw * sh];
		image.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Nearest pixel: target (x, y) samples source (x*sw/w, y*sh/h). Scaling 100 wide
				// to 50 takes every second column.
				dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
			}
		}
		return Image.createRGBImage(dst, w, h, true);
	}

	/** a w x h image of one colour, its alpha from 0 (clear) to 10000 (opaque) */
	public static Image createImage(int colour, int alpha, int w, int h) {
		int[] pixels = new int[w * h];
		// Alpha is scaled to a byte, so 5000 gives 5000*255/10000 = 127. The colour's own top byte
		// is dropped.
		int argb = ((alpha * 255 / 10000) << 24) | (colour & 0xFFFFFF);
		for (int i = pixels.length; --i >= 0;) {
			pixels[i] = argb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** the text broken into lines no wider than maxWidth */
	public static String[] wrapText(String text, Font f, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			// A line starting at a newline is empty. Otherwise at least one character is taken,
			// even one wider than maxWidth, so the loop always advances.
			int end = text.charAt(start) == '\n' ? start : start + 1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& f.substringWidth(text, start, end + 1 - start) <= maxWidth) {
				end++;
			}
			lines.addElement(text.substring(start, end));
			// A newline that ends a line is consumed, not carried into the next one.
			start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
		}
		// Empty text still gives one empty line, so callers may always read [0].
		if (lines.size() == 0) {
			lines.addElement("");
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** appends the text to the list, wrapped to the width, in the colour */
	public static void appendWrappedText(ItemList list, String text, int width, int colour) {
		// Null text counts as empty. A list without a font falls back to the medium system font.
		String[] lines = wrapText(text == null ? "" : text, list.font == null ? font : list.font, width);
		for (int i = 0; i < lines.length; i++) {
			list.addTextWithAlign(lines[i], 0).color = colour;
		}
	}

	/** the text's first line, cut to the width with "..." */
	public static String previewLine(String text, int width, Font f) {
		String line = wrapText(text == null ? "" : text, f, width)[0];
		// Cut only when the first line is shorter than the whole text, meaning more follows it.
		if (line.length() < (text == null ? 0 : text.length())) {
			// Characters come off the end until line plus ellipsis fits. The result can shrink to
			// just "...".
			while (line.length() > 0 && f.stringWidth(line + "...") > width) {
				line = line.substring(0, line.length() - 1);
			}
			line += "...";
		}
		return line;
	}

	/** a date as the server sends it: seconds since 1970 are shown as yyyy-mm-dd hh:mm */
	public static String formatDate(String date) {
		if (date == null || date.length() == 0) {
			return "";
		}
		// Anything not made only of digits, including a sign, is returned as the server sent it.
		for (int i = 0; i < date.length(); i++) {
			if (date.charAt(i) < '0' || date.charAt(i) > '9') {
				return date;
			}
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Seconds become milliseconds. The fields below are read in the device's default zone. A
		// digit string too long for a long throws NumberFormatException.
		c.setTime(new java.util.Date(Long.parseLong(date) * 1000L));
		// Calendar months count from 0, hence the +1.
		return c.get(java.util.Calendar.YEAR) + "-" + twoDigits(c.get(java.util.Calendar.MONTH) + 1) + "-"
				+ twoDigits(c.get(java.util.Calendar.DAY_OF_MONTH)) + " " + twoDigits(c.get(java.util.Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(c.get(java.util.Calendar.MINUTE));
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** the length of a name, a Chinese character counting two */
	public static int charLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			// Every char from 0x80 up counts two, not only Chinese ones, so "ab中" gives 4.
			length += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/** whether the text holds anything but letters, digits, '_' and Chinese characters */
	public static boolean hasSpecialChars(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Chinese means the range U+4E00 to U+9FFF here. Spaces, punctuation and other scripts
			// all count as special.
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c >= 0x4E00 && c <= 0x9FFF)) {
				return true;
			}
		}
		return false;
	}

	/** whether a message holds what its request can't carry: the brackets of the server's XML, control characters */
	public static boolean containsSpecialChars(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Anything below space counts, including newline and tab.
			if (c == '<' || c == '>' || c < ' ') {
				return true;
			}
		}
		return false;
	}

	/** a message's text for a request: '&' and '=' become their full-width forms, which no query splits on */
	public static String encodeText(String text) {
		// Only '&' and '='. Other characters, such as spaces or '%', go through unchanged.
		return text.replace('&', '\uFF06').replace('=', '\uFF1D');
	}

	/** the row a list shows when it has nothing to show */
	public static TextAreaListItem createEmptyItem(int width, byte padding) {
		return buildEmptyRowWithText(width, padding, "暂无数据");
	}

	public static TextAreaListItem buildEmptyRowWithText(int width, byte padding, String text) {
		TextAreaListItem row = new TextAreaListItem();
		row.width = width;
		row.state = 2;
		// The text is narrowed by the padding on both sides plus 8 pixels.
		InnerList content = InnerList.createTextList(text, width - 2 * padding - 8, smallFont);
		row.attachContent(content);
		content.active = false;
		return row;
	}

	/** appends the pager row (state 1): 上一页 and 下一页 as far as there are pages before and after */
	public static void addPageControls(ItemList list, int screenWidth, int totalPages, int currentPage) {
		// A single page, or none, gets no pager row.
		if (totalPages <= 1) {
			return;
		}
		TextAreaListItem row = new TextAreaListItem();
		row.width = list.innerWidth;
		row.state = 1;
		InnerList buttons = new InnerList();
		buttons.font = smallFont;
		buttons.setWidth(list.innerWidth - 16);
		// Pages count from 1. Page 1 shows only 下一页 and the last page only 上一页.
		if (currentPage > 1) {
			buttons.visibleItems.addElement(buttons.addInline("上一页", 0, smallFont));
		}
		if (currentPage < totalPages) {
			buttons.visibleItems.addElement(buttons.addInline("下一页", 0, smallFont));
		}
		row.attachContent(buttons);
		buttons.active = false;
		list.addItem(row);
	}

	/**
	 * Empty pieces are kept: "a,,b" gives {"a", "", "b"} and "" gives {""}. The separator must not
	 * be empty, or indexOf matches at start forever.
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0, at;
		while ((at = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, at));
			start = at + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Insertion sort. It is stable, so items that compare equal keep their order.
	 */
	public static void sort(Object[] items, Comparator order) {
		for (int i = 1; i < items.length; i++) {
			Object item = items[i];
			int j = i;
			while (j > 0 && order.compare(items[j - 1], item) > 0) {
				items[j] = items[j - 1];
				j--;
			}
			items[j] = item;
		}
	}

	/** { host, path } of an http URL, or null */
	public static String[] parseUrl(String url) {
		if (url == null || !url.startsWith("http://")) {
			return null;
		}
		int slash = url.indexOf('/', 7);
		return slash < 0 ? new String[] { url.substring(7), "/" } : new String[] { url.substring(7, slash), url.substring(slash) };
	}

	/** HMAC-SHA1 of the data under the key */
	public static byte[] sign(String data, String key) {
		HMac mac = new HMac(new SHA1Digest());
		try {
			mac.init(new KeyParameter(key.getBytes("UTF-8")));
			byte[] bytes = data.getBytes("UTF-8");
			mac.update(bytes, 0, bytes.length);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
		// The output is 20 bytes, the SHA-1 size.
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	public static String toHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Each nibble is masked after the shift, so negative bytes still give two lowercase
			// digits: 0xAB gives "ab".
			hex.append("0123456789abcdef".charAt((bytes[i] >> 4) & 15)).append("0123456789abcdef".charAt(bytes[i] & 15));
		}
		return hex.toString();
	}

	public static void openUrl(MIDlet midlet, String url) {
		try {
			// A failure is only logged, and the caller gets no sign of it.
			midlet.platformRequest(url);
		} catch (Exception e) {
			log("cannot open " + url);
		}
	}

	/** the ids of the messages already seen, each with its record's id */
	public static Hashtable loadMessageIds() {
		// A store that can't be opened gives an empty table.
		Hashtable ids = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore(MESSAGE_STORE, true);
			// Record ids start at 1. Ids of deleted records throw on getRecord and are skipped.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				try {
					// The same message id stored twice keeps the highest record id, since the
					// later put overwrites.
					ids.put(new String(store.getRecord(id), "UTF-8"), new Integer(id));
				} catch (Exception gone) {
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			log(e.toString());
		}
		return ids;
	}

	public static void writeRecord(String messageId) {
		try {
			RecordStore store = RecordStore.openRecordStore(MESSAGE_STORE, true);
			byte[] data = messageId.getBytes("UTF-8");
			// Each call adds a new record, even for an id already stored.
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			log(e.toString());
		}
	}

	public static void deleteRecord(int recordId) {
		try {
			RecordStore store = RecordStore.openRecordStore(MESSAGE_STORE, true);
			store.deleteRecord(recordId);
			store.closeRecordStore();
		} catch (Exception e) {
			log(e.toString());
		}
	}
}
