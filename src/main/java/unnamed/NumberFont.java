/*
 * Draws numbers with a bitmap sheet whose frames 0-9 are digits and whose later frames are
 * symbols. Each layout method fills a token list least significant part first, with signs emitted
 * last, ends it with the end marker and hands it to drawTokens, which measures the width, applies
 * the anchor and draws from the right edge leftward. splitDigits shortens a number into a shared
 * static buffer that layoutDigitBuffer draws. drawCountLabel instead builds plain text for a
 * FontRenderer from suffixes set by initUnitStrings. The static measureOnly flag, shared by every
 * instance, turns drawing into width measurement only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberFont {

	// Symbol frames are stored encoded so they can be told apart from plain digits
	private static int minusToken = encodeToken(0);
	private static int plusToken = encodeToken(1);
	private static int hourSeparatorToken = encodeToken(4);
	private static int spacerToken = encodeToken(5);
	private static int prefixToken = encodeToken(7);
	private static int englishPluralToken = encodeToken(8);
	private static int otherPluralToken = encodeToken(9);
	private static int negativeWordToken = encodeToken(12);
	private static int thousandsToken = encodeToken(17);
	private static int millionsToken = encodeToken(18);
	private static int billionsToken = encodeToken(19);
	/**
	 * Suffixes built by initUnitStrings from text ids 255-262; drawCountLabel needs them, and
	 * textBuffer, to be set first.
	 */
	private static String unitSuffixSingular;
	private static String unitSuffixPlural;
	private static String secondUnitSingular;
	private static String secondUnitPlural;
	private static String thirdUnitSingular;
	private static String thirdUnitPlural;
	private static String secondsSuffix;
	private static String wordSpacer;
	private static StringBuffer textBuffer;
	private Image2 digitSheet;
	private int[] digitWidths;
	private int digitHeight;
	private int totalWidth;
	/**
	 * Per-instance token list of 64 entries, ended by 268435456.
	 */
	private int[] tokenBuffer;
	private int tokenCount;
	/**
	 * Static and shared by every instance; filled by splitDigits.
	 */
	private static int[] digitBuffer = new int[64];
	private static int digitCount;
	private static boolean measureOnly;
	/**
	 * -1 for up to 3 digits, 0 for 4-6 digits, 1 for 7-9 digits, 2 for 10 digits.
	 */
	private static int magnitudeLevel;

	public static void initUnitStrings() {
		unitSuffixSingular = new StringBuffer().append(" ").append(TextAccess.getText(255)).toString();
		unitSuffixPlural = new StringBuffer().append(" ").append(TextAccess.getText(256)).toString();
		secondUnitSingular = new StringBuffer().append(" ").append(TextAccess.getText(257)).toString();
		secondUnitPlural = new StringBuffer().append(" ").append(TextAccess.getText(258)).toString();
		thirdUnitSingular = new StringBuffer().append(" ").append(TextAccess.getText(259)).toString();
		thirdUnitPlural = new StringBuffer().append(" ").append(TextAccess.getText(260)).toString();
		secondsSuffix = new StringBuffer().append(" ").append(TextAccess.getText(262)).toString();
		wordSpacer = "  ";
		textBuffer = new StringBuffer();
	}

	/**
	 * Maps symbol index i to frame i+10 in encoded form, ((i+10) XOR 0x00FFFFFF) + 0x0FFFFFFF. For
	 * example, 0 gives 0x10FFFFF4, which is above the 0x0FFFFFFF limit for plain values and above
	 * both markers.
	 */
	private static int encodeToken(int i) {
		int mask = 0x00FFFFFF;
		int data = i + 10;
		int masked = mask ^ data;
		return masked + 0x0FFFFFFF;
	}

	/**
	 * Reverses encodeToken: 0x10FFFFF4 minus 0x0FFFFFFF is 0xFFFFF5, and XOR with the mask gives
	 * frame 10.
	 */
	private static int decodeToken(int i) {
		int lastRawValue = i;
		int token = lastRawValue - 0x0FFFFFFF;
		int mask = 0x00FFFFFF;
		int decoded = token ^ mask;
		return decoded;
	}

	public static void setMeasureOnly(boolean measureOnly) {
		NumberFont.measureOnly = measureOnly;
	}

	/**
	 * Frame 0's info gives the row height. Each frame's width comes from its first FrameInfo,
	 * falling back to the whole image size.
	 */
	public NumberFont(int resId, boolean reverseWrapping) {
		tokenBuffer = new int[64];
		this.digitSheet = FontRenderer.loadImage(resId, true);
		this.digitSheet.setFrame(0);
		FrameInfo fi;
		if ((fi = this.digitSheet.getFrameInfo(0)) != null) {
			this.digitHeight = fi.getHeight();
		} else {
			this.digitHeight = this.digitSheet.getHeight();
		}
		this.digitWidths = new int[this.digitSheet.getFrameCount()];
		for (int frame = 0; frame < this.digitWidths.length; ++frame) {
			this.digitSheet.setFrame(frame);
			FrameInfo[] frames;
			if ((frames = this.digitSheet.getFrames()) != null && frames.length > 0) {
				this.digitWidths[frame] = frames[0].getWidth();
			} else {
				this.digitWidths[frame] = this.digitSheet.getWidth();
			}
		}
	}

	/**
	 * Emits all digits with no grouping; the minus is emitted last, so it is drawn leftmost.
	 */
	public final int layoutSigned(int num, int screenX, int screenY, int position) {
		int justified = position;
		int y = screenY;
		int x = screenX;
		int value;
		this.tokenCount = 0;
		this.writeValue(value = num);
		if (value < 0) {
			this.emitToken(minusToken);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, x, y, justified);
	}

	/**
	 * Splits the number into groups of three, separated by englishPluralToken for "en", the
	 * 3-pixel gap for "fr", and otherPluralToken otherwise. 1234567 emits 7,6,5,sep,4,3,2,sep,1
	 * and reads 1,sep,234,sep,567. Then comes the spacer, then a minus, or a plus for non-negative
	 * values when unitFlag is set.
	 */
	public final int layoutCountLocalized(int num, int screenX, int screenY, int position, boolean unitFlag) {
		this.tokenCount = 0;
		boolean negative = num < 0;
		int count = num;
		int offset = emitDigits(count, 1, 3);
		for (; offset > 0; offset = emitDigits(offset, 1, 3)) {
			String lang;
			if ((lang = Screen.getLanguage()).equals("en")) {
				this.emitToken(englishPluralToken);
			} else if (lang.equals("fr")) {
				this.emitToken(268435457);
			} else {
				this.emitToken(otherPluralToken);
			}
		}
		this.emitToken(spacerToken);
		if (negative) {
			this.emitToken(minusToken);
		} else if (unitFlag) {
			this.emitToken(plusToken);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, screenX, screenY, position);
	}

	// Fills the shared digit buffer with a shortened number and its magnitude symbol
	public final void splitDigits(int num) {
		int n = num < 0 ? -num : num;
		int l = n, digits = 0;
		while (l > 0) {
			l /= 10;
			++digits;
		}

		if (digits > 9) {
			magnitudeLevel = 2;
		} else if (digits > 6) {
			magnitudeLevel = 1;
		} else if (digits > 3) {
			magnitudeLevel = 0;
		} else {
			magnitudeLevel = -1;
		}
		digitCount = 0;
		
		boolean negative = num < 0;
		// leading collects the top digits down to the thousands, plus the hundreds for 5 digits
		// and the hundreds and tens for 4. The division below keeps three digits: 1234567 gives
		// 1234000, then 123.
		if (digits > 3) {
			int leading = 0;
			int part;
			if (digits > 9) {
				part = n / 1000000000;
				leading += part * 1000000000;
				n -= part * 1000000000;
			}
			if (digits > 8) {
				part = n / 100000000;
				leading += part * 100000000;
				n -= part * 100000000;
			}
			if (digits > 7) {
				part = n / 10000000;
				leading += part * 10000000;
				n -= part * 10000000;
			}
			if (digits > 6) {
				part = n / 1000000;
				leading += part * 1000000;
				n -= part * 1000000;
			}
			if (digits > 5) {
				part = n / 100000;
				leading += part * 100000;
				n -= part * 100000;
			}
			if (digits > 4) {
				part = n / 10000;
				leading += part * 10000;
				n -= part * 10000;
			}
			if (digits > 3) {
				part = n / 1000;
				leading += part * 1000;
				n -= part * 1000;
			}
			if (digits == 5) {
				part = n / 100;
				leading += part * 100;
				n -= part * 100;
			}
			if (digits == 4) {
				part = n / 100;
				leading += part * 100;
				int tens = (n - part * 100) / 10;
				leading += tens * 10;
			}
			if (digits == 10)
				leading /= 10000000;
			else if (digits == 9)
				leading /= 1000000;
			else if (digits == 8)
				leading /= 100000;
			else if (digits == 7)
				leading /= 10000;
			else if (digits == 6)
				leading /= 1000;
			else if (digits == 5)
				leading /= 100;
			else if (digits == 4)
				leading /= 10;
			n = leading;
			
		// Tokens are stored least significant first, so the magnitude symbol is drawn rightmost.
		switch (magnitudeLevel) {
		case 0:
			emitBufferToken(thousandsToken);
			break;
		case 1:
			emitBufferToken(millionsToken);
			break;
		case 2:
			emitBufferToken(billionsToken);
			break;
		default:
			break;
		}
		// 6- and 9-digit values show three whole digits. Other lengths put otherPluralToken before
		// the last one or two digits. 12345678 trims to 123 and emits 3, sep, 2, 1, which reads
		// 12, sep, 3, then the millions symbol.
		if (digits == 6 || digits == 9) {
			n = emitDigitsToBuffer(n, 1, 3);
		} else if (digits == 5 || digits == 8) {
			n = emitDigitsToBuffer(n, 1, 1);
		} else if (digits == 4 || digits == 7 || digits == 10) {
			n = emitDigitsToBuffer(n, 1, 2);
		}
		if (!(digits == 6 || digits == 9)) {
			emitBufferToken(otherPluralToken);
			n = emitDigitsToBuffer(n, 1, 3);
		}
	} else {
		n = emitDigitsToBuffer(n, 1, 3);
	}
		emitBufferToken(spacerToken);
	if(negative) {
		emitBufferToken(minusToken);
	}
	// Ends the shared buffer; layoutDigitBuffer draws up to this marker.
	digitBuffer[digitCount] = 268435456;}

	/**
	 * Draws the buffer from the latest splitDigits call on any instance, using this instance's
	 * glyph widths.
	 */
	public final int layoutDigitBuffer(int x, int y, int justified) {
		return this.drawTokens(digitBuffer, x, y, justified);
	}

	/**
	 * Drops the last digit, then emits two padded digits, a separator and up to three whole
	 * digits. 12345 becomes 1234, which reads 12, sep, 34.
	 */
	public final int layoutNumberParts(int num, int x, int y, int anchor) {
		this.tokenCount = 0;
		int scaled = num / 10;
		int whole = scaled / 100;
		this.emitDigits(scaled % 100, 2, 2);
		this.emitToken(otherPluralToken);
		this.emitDigits(whole, 1, 3);
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, x, y, anchor);
	}

	public final int layoutCount(int num, int screenX, int screenY, int position) {
		return this.layoutCountLocalized(num, screenX, screenY, position, false);
	}

	/**
	 * Always uses anchor 33 (centred on x, bottom at y) whatever position is passed.
	 * negativeWordToken sits rightmost, and a plus is shown for zero and positive values.
	 */
	public final int layoutNegativeWord(int num, int screenX, int screenY, int position) {
		this.tokenCount = 0;
		this.emitToken(negativeWordToken);
		boolean negative = num < 0;
		int rest = num;
		while ((rest = this.emitDigits(rest, 1, 3)) > 0) {
			this.emitToken(otherPluralToken);
		}
		if (negative) {
			this.emitToken(minusToken);
		} else {
			this.emitToken(plusToken);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, screenX, screenY, 33);
	}

	/**
	 * Only the lowest three digits are emitted, and zero gets no sign.
	 */
	public final int layoutSignedValue(int num, int screenX, int screenY, int position) {
		this.tokenCount = 0;
		this.emitDigits(num, 1, 3);
		if (num > 0) {
			this.emitToken(plusToken);
		} else if (num < 0) {
			this.emitToken(minusToken);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, screenX, screenY, position);
	}

	public final int layoutWithUnit(int num, int screenX, int screenY, int position) {
		this.tokenCount = 0;
		// Emitted first, so prefixToken is drawn to the right of the number.
		this.emitToken(prefixToken);
		this.emitDigits(num, 1, 3);
		if (num > 0) {
			this.emitToken(plusToken);
		} else if (num < 0) {
			this.emitToken(minusToken);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, screenX, screenY, position);
	}

	/**
	 * Builds text instead of tokens. With unitType -1, value is in seconds and only the two
	 * largest units are shown, always with plural suffixes: 90061 shows 1 day and 1 hour. Types
	 * 0-2 use the singular suffix only when value is 1, and any other type draws an empty string.
	 * The text is centred vertically on y, and its width is returned.
	 */
	public static int drawCountLabel(Graphics g, int value, int unitType, int x, int y, int color, FontRenderer font) {
		FontRenderer renderer = font == null ? (DCmDollars.useSecondaryFont() ? DCmDollars.getMenuFont() : DCmDollars.getTextFont()) : font;
		textBuffer.setLength(0);
		if (unitType == -1) {
			int seconds = value % 60;
			int totalMinutes = value / 60;
			int minutes = totalMinutes % 60;
			int totalHours = totalMinutes / 60;
			int hours = totalHours % 24;
			int days = totalHours / 24;
			if (days > 0) {
				textBuffer.append(days).append(unitSuffixPlural).append(wordSpacer).append(hours).append(secondUnitPlural);
			} else if (hours > 0) {
				textBuffer.append(hours).append(secondUnitPlural).append(wordSpacer).append(minutes).append(thirdUnitPlural);
			} else if (minutes > 0) {
				textBuffer.append(minutes).append(thirdUnitPlural).append(wordSpacer).append(seconds).append(secondsSuffix);
			} else {
				textBuffer.append(seconds).append(secondsSuffix);
			}
		} else if (unitType == 0) {
			if (value == 1) {
				textBuffer.append(value).append(unitSuffixSingular);
			} else {
				textBuffer.append(value).append(unitSuffixPlural);
			}
		} else if (unitType == 1) {
			if (value == 1) {
				textBuffer.append(value).append(secondUnitSingular);
			} else {
				textBuffer.append(value).append(secondUnitPlural);
			}
		} else if (unitType == 2) {
			if (value == 1) {
				textBuffer.append(value).append(thirdUnitSingular);
			} else {
				textBuffer.append(value).append(thirdUnitPlural);
			}
		}
		String text = textBuffer.toString();
		int width = renderer.textWidth(text);
		renderer.drawString(g, text, x, y - renderer.lineHeight() / 2, color);
		System.gc();
		return width;
	}

	/**
	 * Emits seconds first. Once minutes or hours exist, seconds (and minutes when there are hours)
	 * are padded to two digits. 3725 reads 1,sep,02,sep,05 and 125 reads 2,sep,05, while under a
	 * minute only the seconds show.
	 */
	public final int layoutTime(int totalSeconds, int x, int y, int justify) {
		int totalMinutes = totalSeconds / 60;
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		int seconds = totalSeconds % 60;
		this.tokenCount = 0;
		if (minutes == 0 && hours == 0) {
			this.writeValue(seconds);
		} else {
			this.emitDigits(seconds, 2, 2);
		}
		if (minutes > 0 || hours > 0) {
			this.emitToken(hourSeparatorToken);
			if (hours == 0) {
				this.writeValue(minutes);
			} else {
				this.emitDigits(minutes, 2, 2);
			}
		}
		if (hours > 0) {
			this.emitToken(hourSeparatorToken);
			this.writeValue(hours);
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, x, y, justify);
	}

	/**
	 * Reads tokens from the last entry to the first, so the array is in reading order. Values up
	 * to 0x0FFFFFFF are written as numbers, with a minus when negative. The end marker discards
	 * everything emitted so far, and other values go through emitToken.
	 */
	public final int layoutTokenArray(int[] tokens, int x, int y, int align) {
		this.tokenCount = 0;
		for (int i = tokens.length - 1; 0 <= i; --i) {
			int key;
			if ((key = tokens[i]) <= 268435455) {
				this.writeValue(key);
				if (key < 0) {
					this.emitToken(minusToken);
				}
			} else if (key == 268435456) {
				this.tokenCount = 0;
			} else {
				this.emitToken(key);
			}
		}
		this.emitEnd();
		return this.drawTokens(this.tokenBuffer, x, y, align);
	}

	public final int layoutCountTokensAlt(int x, int y, int position) {
		// Redraws tokenBuffer as left by the previous layout, centred on both axes with anchor 3,
		// whatever position is passed.
		return this.drawTokens(this.tokenBuffer, x, y, 3);
	}

	// Tokens are stored least significant first and drawn from right to left;
	// 268435456 ends the list and 268435457 is a narrow gap
	private int drawTokens(int[] tokens, int x, int y, int justify) {
		this.totalWidth = 0;
		int count = 0;
		int i = 0;
		while (i < tokens.length) {
			int token;
			if ((token = tokens[i]) == 268435456) {
				break;
			}
			if (token == 268435457) {
				this.totalWidth += 3;
			} else {
				this.totalWidth += this.tokenWidth(token);
			}
			++count;
			++i;
		}
		// Anchor bits: 8 puts the right edge at x, 1 centres on x, and otherwise x is the left
		// edge. 64 or 32 put the bottom at y, and 2 centres on y.
		if (!measureOnly) {
			if ((justify & 8) != 0) {
				x -= this.totalWidth;
			} else if ((justify & 1) != 0) {
				x -= this.totalWidth >> 1;
			}
			if ((justify & 64 | justify & 32) != 0) {
				y -= this.digitHeight;
			} else if ((justify & 2) != 0) {
				y -= this.digitHeight >> 1;
			}
			// Drawing starts at the right edge, so tokens[0] lands rightmost.
			int cx = x + this.totalWidth;
			int idx = 0;
			while (idx < count) {
				int token;
				if ((token = tokens[idx]) == 268435457) {
					cx -= 3;
					
				} else {
					cx -= this.tokenWidth(token);
					this.digitSheet.setFrame(token);
					this.digitSheet.draw(cx, y);
				}
				++idx;
			}
		}
		return this.totalWidth;
	}

	private int tokenWidth(int token) {
		// Buffered tokens are already frame indices; encoded values are decoded first.
		return token > 268435455 ? this.digitWidths[decodeToken(token)] : this.digitWidths[token];
	}

	private int writeValue(int num) {
		return this.emitDigits(num, 1, 0x40);
	}

	/**
	 * Writes the least significant digit first, pads with zeros up to minDigits and stops after
	 * maxDigits, returning the digits not written. emitDigits(12345,1,3) writes 5,4,3 and returns
	 * 12. Negative values are written by magnitude.
	 */
	private int emitDigits(int value, int minDigits, int maxDigits) {
		if (value < 0) {
			value = -value;
		}
		for (int i = 0; i < maxDigits; i++) {
			int actualDigit;
			if (value == 0) {
				actualDigit = 0;
			} else {
				actualDigit = value % 10;
				value /= 10;
			}
			this.tokenBuffer[this.tokenCount] = actualDigit;
			++this.tokenCount;
			if (value == 0 && i >= minDigits - 1) {
				break;
			}
		}
		return value;
	}

	/**
	 * Works like emitDigits but writes into the static buffer, and it stops as soon as the value
	 * reaches zero, so minDigits never pads.
	 */
	private static int emitDigitsToBuffer(int value, int minDigits, int maxDigits) {
		if (value < 0) {
			value =-value;
		}
		for (int i = 0; i < maxDigits; i++) {
			int digit;
			if (value == 0) {
				digit = 0;
			} else {
				digit = value % 10;
				value /= 10;
			}
			digitBuffer[digitCount] = digit;
			digitCount++;
			if (value == 0 && i >= 0)
				break;
		}
		return value;
	}

	/**
	 * Decodes values above 9 to frame indices and clamps out-of-range frames to the last frame.
	 * The gap marker is stored unchanged for drawTokens.
	 */
	private void emitToken(int token) {
		if (token != 268435457) {
			if (token > 9) {
				token = decodeToken(token);
			}
			if (token >= this.digitSheet.getFrameCount()) {
				token = this.digitSheet.getFrameCount() - 1;
			}
		}
		this.tokenBuffer[this.tokenCount] = token ;
		++this.tokenCount;
	}

	private void emitBufferToken(int token) {
		if (token != 268435457) {
			if (token > 9) {
				token = decodeToken(token);
			}
			if (token >= this.digitSheet.getFrameCount()) {
				token = this.digitSheet.getFrameCount() - 1;
			}
		}
		digitBuffer[digitCount] = token;
		++digitCount;
	}

	private void emitEnd() {
		// Marks the end without advancing tokenCount, so the next emit overwrites it.
		this.tokenBuffer[this.tokenCount] = 268435456;
	}

	public final int getDigitHeight() {
		return this.digitHeight;
	}

	
}
