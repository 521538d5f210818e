/*
 * Builds, measures, animates and draws a menu of items that are plain choices (type 0), editable
 * text fields (type 3) or value selectors that cycle through texts or images (type 5). The items
 * are arranged either as equal-height rows with a moving selection (layoutType 0) or as
 * word-wrapped text that scrolls pixel by pixel (layoutType 1). setArrowSprites must run before
 * initItems, which clones its sprites, and setFonts supplies the default fonts that initItems
 * installs; the setItem family then fills parallel per-item arrays, and layout or setBounds
 * computes itemLayout, the viewport and the selection. update advances scrolling, marquee text,
 * sprites and timers and returns any result handleKey queued, while paint and drawFrame render
 * from the stored geometry. Only one result is queued at a time: handleKey ignores input until
 * update has returned it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu implements Painter {
  /**
   * Shared arrow sprite templates; initItems clones them into upArrow and downArrow, so
   * setArrowSprites must be called before the first initItems.
   */
  private static Image2 topArrowSet;
  private static Image2 bottomArrowSet;
  /**
   * Static copies made by initItems, so the most recent initItems call supplies the arrows that
   * every instance draws and animates.
   */
  private static Image2 upArrow;
  private static Image2 downArrow;
  /**
   * Tallest frame of each template plus 2 pixels; layoutItems reserves this much above and below
   * the viewport when arrows are shown.
   */
  private static int topArrowHeight;
  private static int bottomArrowHeight;
  /**
   * 0 = still, 1 = scrolling toward the end (offset grows), 2 = scrolling toward the start;
   * handleKey sets it non-zero only in layoutType 1.
   */
  private int scrollDirection;
  /**
   * Pixels of content hidden above the viewport; update clamps it to 0..contentHeight -
   * viewportHeight, and selectItem sets it in whole rows in layoutType 0.
   */
  private int scrollOffset;
  /**
   * Milliseconds of scrolling time not yet turned into whole pixels by update.
   */
  private int scrollTicks;
  /**
   * Bottom edge of the last item in content coordinates, set by layoutItems.
   */
  private int contentHeight;
  /**
   * Arrow centres relative to the menu's top-left corner, set in the second layout pass.
   */
  private int arrowX;
  private int topArrowY;
  private int bottomArrowY;
  private boolean arrowsVisible = true;
  /**
   * Handshake between key press and release: handleKey sets 0 on press, update sets 1 once it has
   * scrolled, and a release seen while still 0 sets 2 so update runs one more scroll step and then
   * stops.
   */
  private int scrollPhase;
  /**
   * Scratch registers for advanceBounce; callers copy the header's or the selected item's marquee
   * state in and out around each call.
   */
  private int bounceOffset;
  private int bounceDirection;
  private int bounceTimer;
  /**
   * Default fonts that initItems installs through setItemFonts.
   */
  private static FontRenderer regularFont;
  private static FontRenderer highlightFont;
  private static FontRenderer headingFont;
  /**
   * itemFont draws the header; optionFont draws wrapped layoutType 1 text and edit boxes;
   * fallbackFont draws layoutType 0 items that have no font of their own. Each height is cached
   * from lineHeight().
   */
  private FontRenderer itemFont;
  private int itemFontHeight;
  private FontRenderer optionFont;
  private int optionFontHeight;
  private FontRenderer fallbackFont;
  private int fallbackFontHeight;
  /**
   * Font wrapLines measures with; it is set just before each call and reset to null when wrapping
   * finishes.
   */
  private static FontRenderer measureFont;
  /**
   * Optional per-item fonts; getItemFont uses an entry when non-null, and layoutItems grows
   * rowHeight to fit each one.
   */
  private FontRenderer[] itemFonts;
  /**
   * Last style number passed to setStyle, returned by getStyle.
   */
  private int mode;
  /**
   * When true, drawFrame fills the item area background; setStyle sets it and clearLayoutPending
   * clears it.
   */
  private boolean layoutPending;
  private boolean titleMode = false;
  /**
   * Removes 4 pixels per side from the layout, draws a nested frame in that margin and drops
   * padding to 1.
   */
  private boolean bordered;
  /**
   * Places the header band at the screen's top-left across the full screen width and leaves it out
   * of getPreferredWidth.
   */
  private boolean compact;
  /**
   * When set, the header band gets its own gradient fill and the item background begins below it.
   */
  private boolean showsHeaderBeside;
  /**
   * textColor and selectedTextColor are the two ends of the background gradient (textColor also
   * colours one border line); shadowColor and highlightColor are the header gradient ends;
   * selectionColor fills the selected row.
   */
  private int textColor;
  private int selectedTextColor;
  private int shadowColor;
  private int highlightColor;
  private int selectionColor;
  /**
   * Lets layoutItems reserve arrow space even when content fits, provided the reduced viewport
   * still holds at least three rows or lines.
   */
  private boolean scrollable;
  /**
   * Margins between the menu edge and its content: 1 when bordered, otherwise 7 across and 5 down.
   */
  private int paddingX;
  private int paddingY;
  /**
   * Screen metrics captured by initItems; layout keeps content above the softkey bar.
   */
  private int screenWidth;
  private int screenHeight;
  private int softkeyHeight;
  private int layoutType;
  /**
   * Where paint draws the menu; set by setBounds.
   */
  private int originX;
  private int originY;
  /**
   * Menu size after the border, if any, has been subtracted.
   */
  private int menuWidth;
  private int menuHeight;
  private int itemCount;
  /**
   * Set by handleKey and cleared by update when it returns pendingResult; while set, handleKey
   * ignores input.
   */
  private boolean hasPendingResult;
  /**
   * [0] is 1 when an item is activated or changed, with [1] its result code; [0] is 0 for a
   * softkey press, with [1] the key code.
   */
  private final int[] pendingResult = new int[2];
  /**
   * Key codes registered per slot, -1 when unset: slot 0 activates the selected item, slot 1
   * produces a result of 0.
   */
  private final int[] softkeyCodes = new int[2];
  private boolean hasHeader;
  /**
   * Header marquee state, swapped into the bounce registers by update.
   */
  private int headerAlign;
  private int headerScroll;
  private int headerDirection;
  private int headerTimer;
  private String headerText;
  /**
   * Header text as a one-element array built from headerText at layout time; paintItemText draws
   * its first entry.
   */
  private String[] headerLines;
  private Image headerImage;
  private Image2 headerSprite;
  /**
   * Header geometry: headerX is the alignment offset, and both widths include a 10-pixel margin.
   */
  private int headerX;
  private int headerHeight;
  private int headerTextWidth;
  private int headerImageWidth;
  /**
   * Content geometry relative to the menu origin: left padding, top of the viewport, usable width
   * and visible height.
   */
  private int paddingLeft;
  private int contentTop;
  private int innerWidth;
  private int viewportHeight;
  /**
   * Bit flags: 1 centres horizontally, 4 right-aligns, 2 centres vertically and 8 bottom-aligns
   * when content is shorter than the viewport.
   */
  private int alignment;
  /**
   * Per-item type, -1 for an empty slot.
   */
  private int[] itemTypes;
  /**
   * Four ints per item at idx << 2: x offset within innerWidth, y offset within the content, width
   * and height.
   */
  private int[] itemLayout;
  /**
   * layoutType 1 only: how many wrapped lines sit beside the item's image and are narrowed by its
   * width.
   */
  private int[] itemRows;
  /**
   * Width of each item's text column plus a 10-pixel margin.
   */
  private int[] itemTextWidths;
  /**
   * Width of each item's image column plus a 10-pixel margin.
   */
  private int[] itemLabelWidths;
  private Image[][] itemImages;
  private Image2[] itemSprites;
  private String[] itemLabels;
  /**
   * Wrapped lines per item, filled by layoutItems; null for items with no text.
   */
  private String[][] itemTextLines;
  private int[] itemLineCounts;
  private int selectedIndex;
  /**
   * Per-item state: 1 blocks activation and the confirm softkey; in layoutType 0 any non-zero
   * value draws image frame 2.
   */
  private int[] itemStates;
  /**
   * Code reported in pendingResult[1] when the item is activated.
   */
  private int[] itemResults;
  /**
   * Number of whole rows of rowHeight that fit the viewport in layoutType 0.
   */
  private int visibleRows;
  /**
   * Uniform row height in layoutType 0: tallest image cell or font line plus 8, plus checkOffset
   * when any item is editable.
   */
  private int rowHeight;
  /**
   * Marquee state of the selected item, reset whenever the selection changes.
   */
  private int savedBounceOffset;
  private int savedBounceDirection;
  private int savedBounceTimer;
  /**
   * Value-item columns: widest value text and widest value image, each with a 10-pixel margin.
   */
  private int[] valueTextWidths;
  private int[] valueImageWidths;
  /**
   * Current choice per value item; it indexes valueLabels, valueImages and valueSprites frames, so
   * it must stay below valueCounts.
   */
  private int[] valueIndex;
  /**
   * Number of choices per value item: the longest of its text list, image list or sprite frame
   * count.
   */
  private int[] valueCounts;
  private String[][] valueLabels;
  private Image[][] valueImages;
  private Image2[] valueSprites;
  /**
   * Extra row height below an editable item's label that holds its text box.
   */
  private int checkOffset;
  /**
   * Per-item edit kind after the mapping in setEditableItem; kind 3 draws a '+' before the text.
   */
  private int[] checkTypes;
  private StringBuffer[] editBuffers;
  /**
   * Scratch buffer shared by all edit fields, grown to the largest maxLength; paintItem copies a
   * buffer into it before drawing.
   */
  private char[] editChars;
  /**
   * Caret index in the selected edit buffer, from 0 to its length.
   */
  private int caretPosition;
  private boolean editing;
  /**
   * The caret stays hidden while this is positive; update counts it down, but only from its second
   * call on.
   */
  private int caretBlinkTimer;
  private boolean timerStarted;
  /**
   * Running milliseconds; the caret is shown during the second half of each 1000 ms.
   */
  private int elapsedTime;
  /**
   * Per-item lists of alternating durations; paintItem skips an item during its odd-numbered
   * segments.
   */
  private int[][] flashPatterns;
  /**
   * Milliseconds driving flashPatterns, masked to 28 bits in update so it stays non-negative.
   */
  private int flashPhase;

  /**
   * Returns the scroll position to the top and drops any partial scroll time.
   */
  public final void resetScroll() {
    scrollTicks = 0;
    scrollOffset = 0;
  }

  /**
   * Turns off the background fill that drawFrame performs.
   */
  @Override
  public final void clearLayoutPending(boolean flag) {
    layoutPending = false;
  }

  /**
   * Sets the default fonts that initItems hands to setItemFonts; call it before initItems.
   */
  public static void setFonts(FontRenderer regular, FontRenderer highlight, FontRenderer heading) {
    regularFont = regular;
    highlightFont = highlight;
    headingFont = heading;
  }

  /**
   * Stores the arrow templates and measures the tallest frame of each plus 2 pixels. Each frame is
   * selected with setAnimation before getHeight, so the height read is that frame's.
   */
  public static void setArrowSprites(Image2 top, Image2 bottom) {
    topArrowSet = top;
    bottomArrowSet = bottom;
    topArrowHeight = 0;
    for (int index = 0; index < top.getCount(); index++) {
      top.setAnimation(index, -1, true);
      topArrowHeight = Math.max(topArrowHeight, top.getHeight() + 2);
    }
    bottomArrowHeight = 0;
    for (int index = 0; index < bottom.getCount(); index++) {
      bottom.setAnimation(index, -1, true);
      bottomArrowHeight = Math.max(bottomArrowHeight, bottom.getHeight() + 2);
    }
  }

  /**
   * Resets the menu for count empty items. Types start at -1 so setItem knows a slot is empty,
   * selection is -1 until layout picks one, value and edit arrays are dropped to be reallocated on
   * first use, and style 2 and the default fonts are applied. Must follow setArrowSprites, whose
   * templates are cloned here.
   */
  public final void initItems(int layout, int count, int alignment) {
    layoutType = layout;
    selectedIndex = -1;
    scrollOffset = 0;
    scrollDirection = 0;
    this.alignment = alignment;
    this.scrollTicks = 0;
    headerAlign = alignment;
    editing = false;
    itemTypes = new int[count];
    for (int idx = 0; idx < count; idx++) {
      itemTypes[idx] = -1;
    }
    itemLabels = new String[count];
    itemTextLines = new String[count][];
    itemLineCounts = new int[count];
    itemResults = new int[count];
    itemStates = new int[count];
    itemImages = new Image[count][];
    itemSprites = new Image2[count];
    valueIndex = null;
    valueLabels = null;
    valueImages = null;
    valueSprites = null;
    checkTypes = null;
    upArrow = topArrowSet.clone();
    downArrow = bottomArrowSet.clone();
    itemCount = count;
    headerDirection = 1;
    hasHeader = false;
    savedBounceDirection = 1;
    softkeyCodes[0] = -1;
    softkeyCodes[1] = -1;
    setItemFonts(regularFont, highlightFont, headingFont);
    setStyle(2);
    screenWidth = Screen.getWidth();
    screenHeight = Screen.getHeight();
    softkeyHeight = Screen.getSoftKeyHeight();
  }

  /**
   * slot must be 0 or 1.
   */
  @Override
  public final void setSoftkeyCode(int code, int slot) {
    softkeyCodes[slot] = code;
  }

  /**
   * Applies one of five presets; any other number keeps the current colours and flags but still
   * resets padding and is recorded as mode.
   */
  public final void setStyle(int style) {
    switch (style) {
      case 1:
        layoutPending = true;
        textColor = 16777215;
        selectedTextColor = 16777215;
        compact = false;
        showsHeaderBeside = false;
        selectionColor = 9486550;
        bordered = false;
        scrollable = true;
        break;
      case 2:
        titleMode = true;
        layoutPending = true;
        textColor = 10667237;
        selectedTextColor = 7770795;
        compact = false;
        showsHeaderBeside = false;
        selectionColor = 16776960;
        bordered = false;
        scrollable = true;
        break;
      case 3:
        layoutPending = true;
        textColor = 10667237;
        selectedTextColor = 7770795;
        compact = false;
        showsHeaderBeside = true;
        shadowColor = 13421823;
        highlightColor = 10066431;
        selectionColor = 16776960;
        bordered = false;
        scrollable = true;
        break;
      case 4:
        layoutPending = true;
        textColor = 10667237;
        selectedTextColor = 7770795;
        compact = true;
        showsHeaderBeside = true;
        shadowColor = 13421823;
        highlightColor = 10066431;
        selectionColor = 16776960;
        bordered = true;
        scrollable = false;
        break;
      case 5:
        layoutPending = true;
        textColor = 10667237;
        selectedTextColor = 7770795;
        compact = false;
        showsHeaderBeside = true;
        selectionColor = 16776960;
        bordered = true;
        scrollable = false;
        break;
    }
    // The border takes a 4-pixel band, so inner padding is small.
    if (bordered) {
      paddingX = 1;
      paddingY = 1;
    } else {
      paddingX = 7;
      paddingY = 5;
    }
    mode = style;
  }

  public final int getStyle() {
    return mode;
  }

  /**
   * A header exists when either text or an image is given; headerLines is cleared so the next
   * layout rebuilds it from the new text.
   */
  public final void setHeader(String text, Image image, int align) {
    hasHeader = text != null || image != null;
    this.headerText = text;
    this.headerLines = null;
    this.headerImage = image;
    this.headerAlign = align;
  }

  /**
   * Passing a null image through setHeader means the sprite replaces any earlier header image.
   */
  public final void setHeaderSprite(String text, Image2 sprite, int align) {
    setHeader(text, (Image) null, align);
    hasHeader = hasHeader || sprite != null;
    this.headerSprite = sprite;
  }

  /**
   * Replacing an occupied slot first goes through clearItem, which releases its sprites and moves
   * the selection off it if needed.
   */
  @Override
  public final void setItem(int index, int type, String label, Image[] images, int result) {
    if (itemTypes[index] != -1) {
      clearItem(index);
    }
    itemTypes[index] = type;
    itemResults[index] = result;
    itemImages[index] = images;
    itemLabels[index] = label;
  }

  /**
   * setItem releases any previous sprite before the new one is stored.
   */
  public final void setItemSprite(int index, int type, String label, Image2 sprite, int result) {
    setItem(index, type, label, (Image[]) null, result);
    itemSprites[index] = sprite;
  }

  /**
   * Makes an editable text item. The check-type and buffer arrays are allocated on first use with
   * itemCount entries. Each buffer's capacity is maxLength, at least 2, and editChars grows to the
   * largest capacity seen so paintItem can copy any buffer into it. Edit types 2 and 3 swap
   * numbers in checkTypes; an unknown type leaves the slot's previous entry, 0 in a new array.
   */
  public final void setEditableItem(int index, int editType, String initialText, String label, Image[] images, int maxLength, int result) {
    setItem(index, 3, label, images, result);
    if (checkTypes == null) {
      checkTypes = new int[itemCount];
      editBuffers = new StringBuffer[itemCount];
    }
    int max = Math.max(2, maxLength);
    if (editChars == null || max > editChars.length) {
      editChars = new char[max];
    }
    editBuffers[index] = new StringBuffer(max);
    switch (editType) {
      case 0:
        checkTypes[index] = 0;
        break;
      case 1:
        checkTypes[index] = 1;
        break;
      case 2:
        checkTypes[index] = 3;
        break;
      case 3:
        checkTypes[index] = 2;
        break;
    }
    // Initial text longer than maxLength still goes in, because a StringBuffer grows past its
    // initial capacity.
    if (initialText != null) {
      editBuffers[index].append(initialText);
    }
  }

  public final void setEditableItemSprite(int index, int editType, String initialText, String label, Image2 sprite, int maxLength, int result) {
    setEditableItem(index, editType, initialText, label, (Image[]) null, maxLength, result);
    itemSprites[index] = sprite;
  }

  /**
   * Makes a value item whose choice count is the longer of texts and imgs, starting at choice 0. A
   * count of zero makes the modulo in handleKey throw ArithmeticException, so at least one choice
   * is needed. valueSprites is created here so the sprite variant and layoutItems can index it.
   */
  public final void setValueItem(int index, String label, Image[] images, String[] texts, Image[] imgs, int result) {
    setItem(index, 5, label, images, result);
    if (valueIndex == null) {
      valueIndex = new int[itemCount];
      valueCounts = new int[itemCount];
    }
    valueIndex[index] = 0;
    valueCounts[index] = texts != null ? texts.length : 0;
    if (valueLabels == null) {
      valueLabels = new String[itemCount][];
    }
    valueLabels[index] = texts;
    valueCounts[index] = Math.max(valueCounts[index], imgs != null ? imgs.length : 0);
    if (valueImages == null) {
      valueImages = new Image[itemCount][];
    }
    valueImages[index] = imgs;
    if (valueSprites == null) {
      valueSprites = new Image2[itemCount];
    }
  }

  /**
   * The sprite's frame count can raise the choice count above the text count.
   */
  public final void setValueItemSprite(int index, String label, Image2 sprite, String[] texts, Image2 valueSprite, int result) {
    setValueItem(index, label, (Image[]) null, texts, (Image[]) null, result);
    valueCounts[index] = Math.max(valueCounts[index], valueSprite != null ? valueSprite.getCount() : 0);
    itemSprites[index] = sprite;
    valueSprites[index] = valueSprite;
  }

  /**
   * Empties a slot and releases its sprites. If the slot was selected, selection moves to the next
   * selectable item; when that search wrapped to a lower index, the nearest selectable item before
   * the slot is taken instead. Example: selectable items 1 and 3 of 5, clearing 3: the forward
   * search wraps to 1, so the backward search from 3 runs and also gives 1. The slot still has its
   * old type during the search, so a slot that is the only selectable item stays selected.
   */
  private void clearItem(int index) {
    int type;
    if ((type = itemTypes[index]) != -1 && selectedIndex == index) {
      selectedIndex = findNextSelectable(index);
      if (selectedIndex < index) {
        selectedIndex = findPreviousSelectable(index);
      }
    }
    if (itemImages != null) {
      itemImages[index] = null;
    }
    if (valueImages != null) {
      valueImages[index] = null;
    }
    if (itemSprites != null && itemSprites[index] != null) {
      itemSprites[index].release();
      itemSprites[index] = null;
    }
    if (valueSprites != null && valueSprites[index] != null) {
      valueSprites[index].release();
      valueSprites[index] = null;
    }
    itemLabels[index] = null;
    itemTextLines[index] = null;
    itemTypes[index] = -1;
    if (valueLabels != null) {
      valueLabels[index] = null;
    }
  }

  /**
   * Null arguments leave the matching font and cached height unchanged.
   */
  public final void setItemFonts(FontRenderer item, FontRenderer option, FontRenderer fallback) {
    if (item != null) {
      itemFont = item;
      itemFontHeight = item.lineHeight();
    }
    if (option != null) {
      this.optionFont = option;
      optionFontHeight = option.lineHeight();
    }
    if (fallback != null) {
      this.fallbackFont = fallback;
      fallbackFontHeight = fallback.lineHeight();
    }
  }

  /**
   * Measures without committing: layoutItems runs with keepText true and unlimited height. The
   * result is the widest item plus both side paddings, or the header width when wider, plus 8 when
   * bordered to restore the border layoutItems removed. Example: width 200, paddingX 7, widest
   * item 120: innerWidth is 186, so 200 - (186 - 120) = 134.
   */
  public final int getPreferredWidth(int width) {
    layoutItems(width, Integer.MAX_VALUE, true);
    int headerWidth = 0;
    // A compact header spans the screen, so it does not affect the menu width.
    if (!compact) {
      headerWidth = Math.max(0, headerTextWidth + headerImageWidth);
    }
    int maxItemWidth = 0;
    for (int index = 0; index < itemCount; index++) {
      maxItemWidth = Math.max(maxItemWidth, itemLayout[(index << 2) + 2]);
    }
    int result = Math.max(headerWidth, menuWidth - (innerWidth - maxItemWidth));
    if (bordered) {
      result += 8;
    }
    return result;
  }

  /**
   * Measures the height that shows the content without a partial line: the smaller of viewport and
   * content height, rounded up to whole text lines in layoutType 1 or down to whole rows in
   * layoutType 0, plus the fixed space around the viewport. Example: viewport 100, content 70,
   * optionFontHeight 11: the step is 12, 70 rounds up to 72, and the result is menuHeight - 28.
   */
  public final int getPreferredHeight(int width, int height) {
    layoutItems(width, height, true);
    int min = Math.min(viewportHeight, contentHeight);
    if (layoutType == 1) {
      int hasText = 0;
      int idx = itemCount;
      // The flag becomes 1 as soon as any item has wrapped lines.
      while (--idx >= 0) {
        hasText = hasText == 0 && itemTextLines[idx] == null ? 0 : 1;
      }
      if (hasText != 0) {
        int step = optionFontHeight + 1;
        int rounded;
        if ((rounded = min / step * step) < min) {
          rounded += step;
        }
        min = rounded;
      }
    } else if (layoutType == 0) {
      int rowHeight = this.rowHeight;
      // Example: rowHeight 20 and a height of 70 give 60.
      min = min / rowHeight * rowHeight;
    }
    int preferred = menuHeight - (viewportHeight - min);
    if (bordered) {
      preferred += 8;
    }
    return preferred;
  }

  /**
   * Final layout: unlike the preferred-size calls, it consumes labels and header text and picks
   * the selection.
   */
  public final void layout(int width, int height) {
    layoutItems(width, height, false);
  }

  /**
   * Computes all geometry. With keepText true it is a measuring pass: labels and header text are
   * kept and it returns before choosing rows or selection. With keepText false only the wrapped
   * lines survive, so later layouts reuse them. Steps: header size, the viewport with and without
   * arrows, per-item width and height, horizontal alignment, vertical stacking (repeated once with
   * arrow space when needed), then selection.
   */
  private void layoutItems(int width, int height, boolean keepText) {
    if (bordered) {
      width -= 8;
      height -= 8;
    }
    menuWidth = width;
    menuHeight = height;
    paddingLeft = paddingX;
    innerWidth = width - (paddingX << 1);
    boolean keep = keepText;
    if (hasHeader) {
      int headerImgWidth = 0;
      int headerImgHeight = 0;
      if (this.headerImage != null) {
        headerImgWidth = this.headerImage.getWidth() + 10;
        headerImgHeight = this.headerImage.getHeight();
      }
      // A header sprite overrides a header image's size when both are set.
      if (this.headerSprite != null) {
        headerImgWidth = this.headerSprite.getWidth() + 10;
        headerImgHeight = this.headerSprite.getHeight();
      }
      this.headerImageWidth = headerImgWidth;
      // The band is 8 pixels taller than the taller of the font line and the header image.
      this.headerHeight = Math.max(this.itemFontHeight, headerImgHeight) + 8;
      int textSpace = headerImgWidth;
      // A compact header is positioned within the screen width rather than the menu width.
      int availWidth = this.compact ? this.screenWidth : this.menuWidth;
      if (this.headerText != null) {
        // The header is one unwrapped line.
        this.headerLines = new String[]{this.headerText};
      }
      int maxTextWidth = 0;
      int hasLines = 0;
      if (this.headerLines != null) {
        for (int line = 0; line < this.headerLines.length; line++) {
          maxTextWidth = Math.max(maxTextWidth, this.itemFont.textWidth(this.headerLines[line]));
        }
        hasLines = 1;
        // On a final layout the raw text is dropped; headerLines keeps it for later layouts.
        if (!keep) {
          this.headerText = null;
        }
      }
      if (hasLines != 0) {
        // The text column is capped to the space left beside the image, then gets a 10-pixel
        // margin. Example: availWidth 176, image column 40, text 150 wide: min(150, 126) + 10 =
        // 136.
        this.headerTextWidth = Math.min(maxTextWidth, availWidth - textSpace - 10) + 10;
        textSpace += this.headerTextWidth;
      } else {
        this.headerTextWidth = 0;
      }
      this.headerX = 0;
      // Bit 1 centres the header, bit 4 right-aligns it, otherwise it stays at 0.
      if ((this.headerAlign & 1) != 0) {
        this.headerX = availWidth - textSpace >> 1;
      } else if ((this.headerAlign & 4) != 0) {
        this.headerX = availWidth - textSpace;
      }
    } else {
      this.headerHeight = 0;
    }
    int contentTopValue;
    if (hasHeader) {
      contentTopValue = this.headerHeight;
      // Only compact style adds paddingY below the header; otherwise items start right under it.
      if (this.compact) {
        contentTopValue += this.paddingY;
      }
    } else {
      contentTopValue = this.paddingY;
    }
    this.contentTop = contentTopValue;
    // Content must end above the softkey bar.
    int bottomLimit = 0 + this.screenHeight - this.softkeyHeight;
    int menuHeightValue;
    // Viewport height without arrows, limited by both the menu's bottom padding and the softkey
    // bar.
    int minHeight = Math.min((menuHeightValue = this.menuHeight) - this.contentTop - this.paddingY, bottomLimit - this.contentTop);
    // Viewport height with arrows, between the two arrow bands. Example: menuHeight 200, paddingY
    // 5, arrows 10 each, contentTop 5, bottomLimit 300: min(185, 300) - 5 - 10 = 170.
    int viewHeight = Math.min(menuHeightValue - this.paddingY - bottomArrowHeight, bottomLimit) - this.contentTop - topArrowHeight;
    int maxImgWidth = 0;
    int maxImgHeight = 0;
    int allEditable = 0;
    int allValue = 0;
    // In layoutType 0 every row shares one image cell sized to the largest item image, sprite
    // frame or value image (plus 10 across, 8 down). The two flags become 1 once any item is
    // editable or a value item, and stay 1.
    if (this.layoutType == 0) {
      for (int idx = 0; idx < this.itemCount; idx++) {
        Image[] images;
        if ((images = this.itemImages[idx]) != null) {
          for (int frame = 0; frame < images.length; frame++) {
            if (images[frame] != null) {
              maxImgWidth = Math.max(maxImgWidth, images[frame].getWidth() + 10);
              maxImgHeight = Math.max(maxImgHeight, images[frame].getHeight() + 8);
            }
          }
        }
        Image2 sprite;
        if ((sprite = this.itemSprites[idx]) != null) {
          for (int frame = 0; frame < sprite.getCount(); frame++) {
            sprite.setAnimation(frame, -2, true);
            maxImgWidth = Math.max(maxImgWidth, sprite.getWidth() + 10);
            maxImgHeight = Math.max(maxImgHeight, sprite.getHeight() + 8);
          }
        }
        allEditable = allEditable == 0 && this.itemTypes[idx] != 3 ? 0 : 1;
        allValue = allValue == 0 && this.itemTypes[idx] != 5 ? 0 : 1;
        if (this.itemTypes[idx] == 5) {
          Image[] valueImgs;
          if ((valueImgs = this.valueImages[idx]) != null) {
            for (int frame = 0; frame < valueImgs.length; frame++) {
              if (valueImgs[frame] != null) {
                maxImgHeight = Math.max(maxImgHeight, valueImgs[frame].getHeight() + 8);
              }
            }
          }
          Image2 valueSprite;
          if ((valueSprite = this.valueSprites[idx]) != null) {
            for (int frame = 0; frame < valueSprite.getCount(); frame++) {
              valueSprite.setAnimation(frame, -2, true);
              maxImgHeight = Math.max(maxImgHeight, valueSprite.getHeight() + 8);
            }
          }
        }
      }
    }
    // Fresh arrays each time, so offsets left unset stay 0.
    this.itemLayout = new int[this.itemCount << 2];
    this.itemLabelWidths = new int[this.itemCount];
    this.itemTextWidths = new int[this.itemCount];
    if (this.layoutType == 1) {
      this.itemRows = new int[this.itemCount];
    }
    if (allValue != 0) {
      this.valueImageWidths = new int[this.itemCount];
      this.valueTextWidths = new int[this.itemCount];
    }
    if (this.layoutType == 0) {
      // Example: fallbackFontHeight 12 with smaller images gives 20; with an editable item and
      // optionFontHeight 12, checkOffset is 21 and rows become 41.
      this.rowHeight = Math.max(maxImgHeight, this.fallbackFontHeight + 8);
      if (this.itemFonts != null) {
        for (int idx = 0; idx < this.itemCount; idx++) {
          if (this.itemFonts[idx] != null) {
            this.rowHeight = Math.max(this.rowHeight, this.itemFonts[idx].lineHeight() + 8);
          }
        }
      }
      if (allEditable != 0) {
        this.checkOffset = this.optionFontHeight + 4 + 5;
        this.rowHeight += this.checkOffset;
      }
    }
    int maxItemImgHeight = maxImgHeight;
    int maxItemImgWidth = maxImgWidth;
    for (int idx = 0; idx < this.itemCount; idx++) {
      FontRenderer itemFontHere = this.getItemFont(idx);
      int lineH = itemFontHere.lineHeight();
      int labelWidth = 0;
      int rowH = 0;
      // layoutType 0 uses the shared cell; layoutType 1 uses the item's own first image or its
      // sprite.
      if (this.layoutType == 0) {
        labelWidth = maxItemImgWidth;
        rowH = maxItemImgHeight;
      } else if (this.itemImages[idx] != null) {
        labelWidth = this.itemImages[idx][0].getWidth() + 10;
        rowH = this.itemImages[idx][0].getHeight();
      } else if (this.itemSprites[idx] != null) {
        labelWidth = this.itemSprites[idx].getWidth() + 10;
        rowH = this.itemSprites[idx].getHeight();
      }
      this.itemLabelWidths[idx] = labelWidth;
      int extra = 0;
      int itemH = rowH;
      // A value item's width starts with its widest value image and widest value text, each with a
      // 10-pixel margin; the text margin is added only when there are texts.
      if (this.itemTypes[idx] == 5) {
        int valueImgW = 0;
        Image[] valueImgs;
        if ((valueImgs = this.valueImages[idx]) != null) {
          for (int frame = 0; frame < valueImgs.length; frame++) {
            if (valueImgs[frame] != null) {
              valueImgW = Math.max(valueImgW, valueImgs[frame].getWidth() + 10);
            }
          }
        }
        Image2 valueSprite;
        if ((valueSprite = this.valueSprites[idx]) != null) {
          for (int frame = 0; frame < valueSprite.getCount(); frame++) {
            valueSprite.setAnimation(frame, -2, true);
            valueImgW = Math.max(valueImgW, valueSprite.getWidth() + 10);
          }
        }
        this.valueImageWidths[idx] = valueImgW;
        int valueTextW = 0;
        if (this.valueLabels[idx] != null) {
          for (int line = 0; line < this.valueLabels[idx].length; line++) {
            String valueText;
            if ((valueText = this.valueLabels[idx][line]) != null) {
              valueTextW = Math.max(valueTextW, itemFontHere.textWidth(valueText));
            }
          }
          valueTextW += 10;
        }
        this.valueTextWidths[idx] = valueTextW;
        extra = 0 + (valueImgW + valueTextW);
      }
      // Width of the item image and the number of text lines indented beside it.
      int rowsNeeded = 0;
      int heightNeeded = 0;
      if (this.layoutType == 1) {
        if (this.itemImages[idx] != null) {
          rowsNeeded = this.itemImages[idx][0].getWidth() + 10;
          int frameHeight;
          // Lines beside the image are its height divided by the line step, rounded up. Example:
          // 30-pixel image with optionFontHeight 11: 29 / 12 + 1 = 3 lines.
          heightNeeded = ((frameHeight = this.itemImages[idx][0].getHeight()) - 1) / (this.optionFontHeight + 1) + 1;
        } else if (this.itemSprites[idx] != null) {
          rowsNeeded = this.itemSprites[idx].getWidth() + 10;
          int spriteHeight;
          heightNeeded = ((spriteHeight = this.itemSprites[idx].getHeight()) - 1) / (this.optionFontHeight + 1) + 1;
        }
        this.itemRows[idx] = heightNeeded;
      } else if (this.layoutType == 0) {
        extra += labelWidth;
      }
      String[] lines = this.itemTextLines[idx];
      String label;
      // In layoutType 0 the label is one unwrapped line; in layoutType 1 it is wrapped to the
      // space left after value columns, with the first heightNeeded lines narrowed by the image
      // width.
      if ((label = this.itemLabels[idx]) != null) {
        if (this.layoutType == 0) {
          lines = new String[]{label};
        } else {
          measureFont = this.layoutType == 0 ? itemFontHere : this.optionFont;
          lines = wrapLines(label, this.innerWidth - 10 - extra, rowsNeeded, heightNeeded);
        }
      }
      if (lines != null) {
        this.itemLineCounts[idx] = lines.length;
        Object placeholder = null;
        FontRenderer textFont = this.optionFont;
        if (this.layoutType == 0) {
          textFont = itemFontHere;
        }
        int maxLineW = 0;
        // Lines beside the image count its width, so the widest line includes the indent.
        for (int line = 0; line < lines.length; line++) {
          int lineWidth = textFont.textWidth(lines[line]);
          if (line < heightNeeded) {
            lineWidth += rowsNeeded;
          }
          maxLineW = Math.max(maxLineW, lineWidth);
        }
        // The text column is capped to the room left, then given its 10-pixel margin; extra
        // becomes the item's total width.
        int fittedW = Math.min(maxLineW, this.innerWidth - extra - 10);
        this.itemTextWidths[idx] = fittedW + 10;
        extra += this.itemTextWidths[idx];
        int textH;
        // A layoutType 0 text row is one line plus 8; layoutType 1 text takes one line step per
        // line.
        if (this.layoutType == 0) {
          textH = lineH + 8;
        } else {
          textH = this.optionFontHeight * lines.length + 1 * lines.length;
        }
        itemH = Math.max(itemH, textH);
        // After a final layout only itemTextLines remains, so a later layout reuses these lines
        // without wrapping again.
        if (!keepText) {
          this.itemLabels[idx] = null;
        }
        this.itemTextLines[idx] = lines;
      } else if (this.itemImages[idx] == null && this.itemSprites[idx] == null) {
        itemH = 0;
      }
      if (this.layoutType == 1 && lines == null) {
        extra += labelWidth;
      }
      // On a final layout a value item spans the whole inner width so paintItem puts its value at
      // the right edge.
      if (!keepText && this.itemTypes[idx] == 5) {
        extra = this.innerWidth;
      }
      // All non-empty rows take the common row height.
      if (this.layoutType == 0 && itemH > 0) {
        itemH = this.rowHeight;
      }
      this.itemLayout[(idx << 2) + 2] = extra;
      this.itemLayout[(idx << 2) + 3] = itemH;
    }
    // Left alignment leaves the offset at 0; bit 1 centres and bit 4 right-aligns each item within
    // innerWidth.
    for (int idx = 0; idx < this.itemCount; idx++) {
      if ((this.alignment & 1) != 0) {
        this.itemLayout[idx << 2] = this.innerWidth - this.itemLayout[(idx << 2) + 2] >> 1;
      } else {
        if ((this.alignment & 4) != 0) {
          this.itemLayout[idx << 2] = this.innerWidth - this.itemLayout[(idx << 2) + 2];
        }
      }
    }
    // A second pass reserves room for the scroll arrows.
    int pass = 0;
    // Pass 0 tries the viewport without arrows. Pass 1 moves contentTop below the top arrow band,
    // switches to the arrowed viewport and centres each arrow in its band.
    do {
      if (pass != 0) {
        this.contentTop = contentTopValue + topArrowHeight;
        this.viewportHeight = viewHeight;
        this.arrowX = this.menuWidth >> 1;
        this.topArrowY = this.contentTop - topArrowHeight + (topArrowHeight >> 1);
        this.bottomArrowY = this.contentTop + this.viewportHeight + (bottomArrowHeight >> 1);
      } else {
        this.viewportHeight = minHeight;
      }
      if (this.layoutType == 1) {
        // layoutType 1 insets text 4 pixels top and bottom; on a final layout with text the
        // viewport is cut to whole line steps and half the leftover goes above. Example: viewport
        // 100, step 12: 96 visible, contentTop moves down 2.
        this.contentTop += 4;
        this.viewportHeight -= 8;
        if (!keepText) {
          int hasText2 = 0;
          int idx = this.itemCount;
          while (--idx >= 0) {
            hasText2 = hasText2 == 0 && this.itemTextLines[idx] == null ? 0 : 1;
          }
          if (hasText2 != 0) {
            int step = this.optionFontHeight + 1;
            this.contentTop += this.viewportHeight % step >> 1;
            this.viewportHeight = this.viewportHeight / step * step;
          }
        }
      }
      // Items are stacked; in layoutType 1 each next start is rounded up to a line step so items
      // begin on line boundaries. Example: step 12, running total 25 becomes 36.
      int runningTop = 0;
      for (int idx = 0; idx < this.itemCount; idx++) {
        this.itemLayout[(idx << 2) + 1] = runningTop;
        runningTop += this.itemLayout[(idx << 2) + 3];
        if (this.layoutType == 1 && runningTop != 0) {
          runningTop = ((runningTop - 1) / (this.optionFontHeight + 1) + 1) * (this.optionFontHeight + 1);
        }
      }
      // With no items contentHeight keeps its earlier value.
      if (this.itemCount > 0) {
        this.contentHeight = this.itemLayout[(this.itemCount - 1 << 2) + 1] + this.itemLayout[(this.itemCount - 1 << 2) + 3];
      }
      // Pass 1 runs at most once: when content overflows, or when scrollable and the arrowed
      // viewport still fits three rows or lines.
      if (pass != 0) {
        pass = 0;
      } else if (this.contentHeight > this.viewportHeight) {
        pass = 1;
      } else if (this.scrollable) {
        if (this.layoutType == 0 && viewHeight / this.rowHeight >= 3) {
          pass = 1;
        } else if (this.layoutType == 1 && viewHeight / (this.optionFontHeight + 1) >= 3) {
          pass = 1;
        }
      }
    } while (pass != 0);
    // Measuring calls stop here, leaving selection and scroll position alone.
    if (keepText) {
      return;
    }
    if (layoutType == 0) {
      visibleRows = viewportHeight / rowHeight;
      // When content overflows, the part of the viewport below the last whole row is split above
      // and below. Example: viewport 170, rowHeight 24: 7 rows use 168, and contentTop moves down
      // 1.
      if (viewportHeight < contentHeight) {
        contentTop += viewportHeight - visibleRows * rowHeight >> 1;
      }
    }
    // A selectable current item stays selected: the forward search finds the next selectable item
    // and the backward search from there returns to the current one. With no selectable items
    // selectedIndex becomes -1 and no scrolling is done.
    if (selectedIndex == -1) {
      selectedIndex = 0;
    }
    selectedIndex = findNextSelectable(selectedIndex);
    if (selectedIndex != -1) {
      selectedIndex = findPreviousSelectable(selectedIndex);
    }
    // selectItem then scrolls the selection into view.
    scrollOffset = 0;
    if (selectedIndex != -1) {
      selectItem(selectedIndex);
    }
  }

  /**
   * Lays out with the origin at 0,0, then stores the position that paint draws at.
   */
  public final void setBounds(int x, int y, int width, int height) {
    originX = 0;
    originY = 0;
    int heightArg = height;
    int widthArg = width;
    layoutItems(widthArg, heightArg, false);
    originX = x;
    originY = y;
  }

  @Override
  public final int getMenuWidth() {
    return menuWidth;
  }

  @Override
  public final int getMenuHeight() {
    return menuHeight;
  }

  /**
   * Prepares for display: restores softkeys for the selection, stops scrolling, resets flashing
   * and arrows, and delays the header marquee 2000 ms before it first moves.
   */
  @Override
  public final void flush() {
    updateSoftkeys();
    scrollDirection = 0;
    headerTimer = 2000;
    headerScroll = 0;
    flashPhase = 0;
    upArrow.setAnimation(0, -1, true);
    downArrow.setAnimation(0, -1, true);
  }

  /**
   * Advances all time-based state by elapsed milliseconds and returns the queued result once, or
   * null. Call once per frame; the returned array is reused for later results.
   */
  public final int[] update(int elapsed) {
    flashPhase += elapsed;
    flashPhase &= 0xFFFFFFF;
    if (timerStarted && caretBlinkTimer > 0) {
      caretBlinkTimer -= elapsed;
    }
    elapsedTime += elapsed;
    timerStarted = true;
    if (scrollDirection != 0 && contentHeight > viewportHeight) {
      // One line step (optionFontHeight + 1 pixels) per 300 ms; time not yet worth a pixel stays
      // in scrollTicks. Example: optionFontHeight 11 and 50 ms: 50 * 12 / 300 = 2 pixels, which
      // use 2 * 300 / 12 = 50 ms, so nothing carries over.
      scrollTicks += elapsed;
      int steps = scrollTicks * (optionFontHeight + 1) / 300;
      scrollTicks -= steps * 300 / (optionFontHeight + 1);
      if (scrollDirection == 2) {
        scrollOffset -= steps;
      } else if (scrollDirection == 1) {
        scrollOffset += steps;
      }
      // If the key was already released (phase 2), this step is the last one.
      if (scrollPhase == 2) {
        scrollDirection = 0;
      } else {
        scrollPhase = 1;
      }
      scrollOffset = Math.max(scrollOffset, 0);
      scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
    }
    if (hasHeader) {
      int stepElapsed = elapsed;
      if (headerSprite != null) {
        this.headerSprite.update(stepElapsed);
      }
      String[] headerTexts = null;
      if (this.headerLines != null) {
        headerTexts = this.headerLines;
      }
      // The header and the selected item share the bounce registers, so each copies its own state
      // in and out around advanceBounce. The visible width excludes the 10-pixel margin.
      if (headerTexts != null) {
        this.bounceTimer = this.headerTimer;
        this.bounceOffset = this.headerScroll;
        this.bounceDirection = this.headerDirection;
        this.advanceBounce(stepElapsed, this.itemFont.textWidth(headerTexts[0]), this.headerTextWidth - 10);
        this.headerScroll = this.bounceOffset;
        this.headerDirection = this.bounceDirection;
        this.headerTimer = this.bounceTimer;
      }
    }
    for (int idx = 0; idx < itemCount; idx++) {
      int stepElapsed = elapsed;
      int index = idx;
      if (itemSprites[index] != null) {
        this.itemSprites[index].update(stepElapsed);
      }
      if (this.valueSprites != null && this.valueSprites[index] != null) {
        this.valueSprites[index].update(stepElapsed);
      }
      // Only the selected item's text scrolls.
      if (index == this.selectedIndex && this.itemTextLines[index] != null) {
        this.bounceTimer = this.savedBounceTimer;
        String[] texts;
        if ((texts = this.itemTextLines[index]) != null) {
          this.bounceOffset = this.savedBounceOffset;
          this.bounceDirection = this.savedBounceDirection;
          this.advanceBounce(stepElapsed, this.getItemFont(index).textWidth(texts[0]), this.itemTextWidths[index] - 10);
          this.savedBounceOffset = this.bounceOffset;
          this.savedBounceDirection = this.bounceDirection;
        }
        this.savedBounceTimer = this.bounceTimer;
      }
    }
    upArrow.update(elapsed);
    downArrow.update(elapsed);
    // In layoutType 1 the arrow pointing in the scroll direction shows frame 2 and the other frame
    // 0; in layoutType 0 a running arrow animation is put back to frame 0.
    if (layoutType == 1) {
      int upState;
      if ((upState = scrollDirection == 2 ? 2 : 0) != upArrow.getFrame()) {
        upArrow.setAnimation(upState, -1, true);
      }
      int downState;
      if ((downState = scrollDirection == 1 ? 2 : 0) != downArrow.getFrame()) {
        downArrow.setAnimation(downState, -1, true);
      }
    } else {
      if (upArrow.isAnimating()) {
        upArrow.setAnimation(0, -1, true);
      }
      if (downArrow.isAnimating()) {
        downArrow.setAnimation(0, -1, true);
      }
    }
    if (hasPendingResult) {
      hasPendingResult = false;
      return pendingResult;
    }
    return null;
  }

  /**
   * Shown only while content overflows: when the view is scrolled down from the top, or while the
   * arrow is on frame 1, which handleKey sets when the selection moves up.
   */
  private boolean hasUpArrow() {
    if (contentHeight > viewportHeight) {
      int flag;
      boolean result;
      return result = (flag = scrollOffset > 0 ? 1 : 0) != 0 || upArrow.getFrame() == 1;
    }
    return false;
  }

  /**
   * Shown only while content overflows: when content remains below the viewport, or while the
   * arrow is on frame 1.
   */
  private boolean hasDownArrow() {
    if (contentHeight > viewportHeight) {
      int flag;
      boolean result;
      return result = (flag = scrollOffset + viewportHeight < contentHeight ? 1 : 0) != 0 || downArrow.getFrame() == 1;
    }
    return false;
  }

  /**
   * Draws the whole menu with its top-left at x, y: header band, background, border, header
   * content, items clipped to the viewport, then arrows. The caller's clip is saved first and
   * restored at the end, since each stage replaces the clip.
   */
  public final void drawFrame(Graphics graphics, int x, int y) {
    if (bordered) {
      x += 4;
      y += 4;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int headerDrawX = 0;
    int headerDrawY = 0;
    int headerDrawW = 0;
    int headerDrawH = 0;
    int areaLeft = x;
    int areaTop = y;
    int areaWidth = menuWidth;
    int areaHeight = menuHeight;
    // A compact header spans the screen width at the screen origin; otherwise it sits at the
    // menu's top-left.
    if (hasHeader) {
      if (compact) {
        headerDrawX = 0;
        headerDrawY = 0;
        headerDrawW = screenWidth;
      } else {
        headerDrawX = x;
        headerDrawY = y;
        headerDrawW = menuWidth;
      }
      headerDrawH = headerHeight;
    }
    if (hasHeader && showsHeaderBeside) {
      if (clipIfVisible(headerDrawX, headerDrawY, headerDrawW, headerDrawH, graphics)) {
        int h1 = headerDrawH;
        int w1 = headerDrawW;
        int y1 = headerDrawY;
        int x1 = headerDrawX;
        Graphics gfx = graphics;
        fillGradient(gfx, x1, y1, w1, h1, this.shadowColor, this.highlightColor, 2);
      }
      areaTop += headerDrawH;
      areaHeight -= headerDrawH;
    }
    // When layoutPending is set, the background is a vertical gradient over the item area while
    // GameFlow.isActive(), otherwise a flat fill of the whole screen; it is skipped while
    // GameFlow.screenState is 10, 11 or 13.
    if (layoutPending && clipIfVisible(areaLeft, areaTop, areaWidth, areaHeight, graphics)) {
      int h1 = areaHeight;
      int w1 = areaWidth;
      int y1 = areaTop;
      int x1 = areaLeft;
      Graphics gfx = graphics;
      if (GameFlow.screenState != 11 && GameFlow.screenState != 10 && GameFlow.screenState != 13) {
        if (GameFlow.isActive()) {
          fillGradient(gfx, x1, y1, w1, h1, this.textColor, this.selectedTextColor, 1);
        } else {
          gfx.setColor(16777215);
          gfx.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        }
      }
    }
    // When the header band was cut from the area above, the border takes it back in unless
    // compact. Four nested one-pixel rectangles fill the 4-pixel margin; the third from outside
    // uses textColor.
    if (bordered) {
      if (!compact && showsHeaderBeside) {
        areaTop -= headerDrawH;
        areaHeight += headerDrawH;
      }
      int frameX = areaLeft - 4;
      int frameY = areaTop - 4;
      int frameW = areaWidth + 8;
      int frameH = areaHeight + 8;
      int clipLeft = frameX;
      int clipTop = frameY;
      int clipW = frameW;
      Graphics gfx = graphics;
      int clipX1 = gfx.getClipX();
      int clipY1 = gfx.getClipY();
      int clipWidth1 = gfx.getClipWidth();
      int clipHeight1 = gfx.getClipHeight();
      gfx.setClip(clipLeft, clipTop, clipW, frameH);
      gfx.setColor(255);
      gfx.drawRect(clipLeft, clipTop, clipW - 1, frameH - 1);
      gfx.drawRect(clipLeft + 1, clipTop + 1, clipW - 3, frameH - 3);
      gfx.drawRect(clipLeft + 3, clipTop + 3, clipW - 7, frameH - 7);
      gfx.setColor(this.textColor);
      gfx.drawRect(clipLeft + 2, clipTop + 2, clipW - 5, frameH - 5);
      gfx.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
    }
    int drawY = y;
    // Header: image column at headerX, then the text column beside it.
    if (hasHeader) {
      int headerX2 = headerDrawX + this.headerX;
      if (clipIfVisible(headerX2, headerDrawY, headerDrawW, headerHeight, graphics)) {
        int hh = headerDrawH;
        int hy = headerDrawY;
        int hx = headerX2;
        Graphics gfx = graphics;
        int textWidth = this.headerTextWidth;
        int imageWidth = this.headerImageWidth;
        this.paintItemImages(gfx, -2, hx, hy, imageWidth, hh);
        this.paintItemText(gfx, -2, hx + imageWidth, hy, textWidth, hh);
      }
      drawY += headerHeight;
    }
    graphics.setClip(x, drawY, menuWidth, menuHeight - headerHeight);
    // Content shorter than the viewport is moved down: bit 2 centres it, bit 8 puts it at the
    // bottom. Example: viewport 100, content 60, bit 2: 20 pixels lower.
    if (contentHeight < viewportHeight) {
      if ((alignment & 2) != 0) {
        y += viewportHeight - contentHeight >> 1;
      } else if ((alignment & 8) != 0) {
        y += viewportHeight - contentHeight;
      }
    }
    // layoutType 0 draws only rows wholly inside the viewport; partly visible rows are skipped.
    if (layoutType == 0) {
      for (int idx = 0; idx < itemCount; idx++) {
        int itemX = x + paddingLeft + itemLayout[idx << 2];
        int itemY = itemLayout[(idx << 2) + 1] - scrollOffset;
        int itemW = itemLayout[(idx << 2) + 2];
        int itemH = itemLayout[(idx << 2) + 3];
        if (itemY >= 0 && itemY + itemH <= viewportHeight) {
          int drawItemY = itemY + (y + contentTop);
          if (clipIfVisible(x + paddingLeft, y + contentTop, innerWidth, viewportHeight, graphics)) {
            paintItem(graphics, idx, itemX, drawItemY, itemW, itemH, x);
          }
        }
      }
    } else if (layoutType == 1) {
      // layoutType 1 draws any item overlapping the viewport and lets the clip cut its edges.
      for (int idx = 0; idx < itemCount; idx++) {
        int itemX = paddingLeft + itemLayout[idx << 2];
        int itemY = contentTop + itemLayout[(idx << 2) + 1] - scrollOffset;
        int itemW = itemLayout[(idx << 2) + 2];
        int itemH = itemLayout[(idx << 2) + 3];
        if (itemY + itemH >= contentTop && itemY < contentTop + viewportHeight && clipIfVisible(x + paddingLeft, y + contentTop, innerWidth, viewportHeight, graphics)) {
          paintItem(graphics, idx, x + itemX, y + itemY, itemW, itemH, x);
        }
      }
    }
    // Arrows sit outside the viewport, so the caller's clip is put back before each is drawn.
    if (arrowsVisible) {
      if (hasUpArrow()) {
        int arrowCX = x + arrowX;
        int arrowCY = y + topArrowY;
        int arrowDrawX = arrowCX - (upArrow.getWidth() >> 1);
        int arrowDrawY = arrowCY - (upArrow.getHeight() >> 1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        upArrow.draw(graphics, arrowDrawX + upArrow.getOriginX(), arrowDrawY + upArrow.getOriginY());
      }
      if (hasDownArrow()) {
        int arrowCX = x + arrowX;
        int arrowCY = y + bottomArrowY;
        int arrowDrawX = arrowCX - (downArrow.getWidth() >> 1);
        int arrowDrawY = arrowCY - (downArrow.getHeight() >> 1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        downArrow.draw(graphics, arrowDrawX + downArrow.getOriginX(), arrowDrawY + downArrow.getOriginY());
      }
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws at the position stored by setBounds.
   */
  @Override
  public final void paint(Graphics graphics) {
    drawFrame(graphics, originX, originY);
  }

  /**
   * Handles key events: action 0 is a press, 1 a release, and 3 treats key as a softkey code;
   * other actions do nothing. A press is mapped through Screen.getKeyChar, and the recognised
   * codes edit text, step value items, activate, or move the selection or scroll. Any result is
   * queued in pendingResult for update to return.
   */
  public final void handleKey(int key, int action) {
    int result = -1;
    if (!hasPendingResult) {
      switch (action) {
        case 0:
          {
            int softKey = Screen.getKeyChar(key);
            // While editing, 52 and 54 move the caret back and forward within the buffer, 53
            // leaves editing, and key -8 deletes the character before the caret; other keys are
            // ignored and nothing is queued.
            if (editing) {
              if (softKey == 52) {
                caretPosition = Math.max(caretPosition - 1, 0);
                break;
              }
              if (softKey == 54) {
                caretPosition = Math.min(caretPosition + 1, editBuffers[selectedIndex].length());
                break;
              }
              if (softKey == 53) {
                setEditing(!editing);
                break;
              }
              if (key == -8 && caretPosition > 0) {
                editBuffers[selectedIndex].deleteCharAt(--caretPosition);
              }
              break;
            }
            // Value items in layoutType 0 step their choice with 52 and 54, wrapping both ways; a
            // change queues the item's result. Example: 3 choices at 0, stepping back: (-1 + 3) %
            // 3 = 2.
            if (layoutType == 0 && selectedIndex != -1 && itemTypes[selectedIndex] == 5 && itemStates[selectedIndex] != 1) {
              int prevValue = valueIndex[selectedIndex];
              if (softKey == 52) {
                valueIndex[selectedIndex]--;
              } else if (softKey == 54) {
                valueIndex[selectedIndex]++;
              }
              valueIndex[selectedIndex] = (valueIndex[selectedIndex] + valueCounts[selectedIndex]) % valueCounts[selectedIndex];
              if (valueIndex[selectedIndex] != prevValue) {
                result = 1;
              }
            }
            // In layoutType 0, 53 activates plain items, advances value items, and puts editable
            // items into editing (this branch runs only when not editing); disabled items (state
            // 1) ignore it. In layoutType 1 it reports the slot 0 softkey code as result 0.
            if (softKey == 53) {
              if (layoutType == 0) {
                if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
                  if (itemTypes[selectedIndex] == 0) {
                    result = 1;
                    break;
                  }
                  if (itemTypes[selectedIndex] == 5) {
                    valueIndex[selectedIndex] = (valueIndex[selectedIndex] + 1) % valueCounts[selectedIndex];
                    result = 1;
                    break;
                  }
                  if (itemTypes[selectedIndex] == 3) {
                    setEditing(!editing);
                    if (!editing) {
                      result = 1;
                    }
                  }
                }
                break;
              }
              if (softkeyCodes[0] != -1) {
                result = 0;
                key = softkeyCodes[0];
              }
              break;
            }
            // 50 and 56 move the selection to the previous or next selectable item in layoutType
            // 0, switching the arrow on that side to frame 1 when it is shown; in layoutType 1
            // they start continuous scrolling.
            if (softKey == 50) {
              if (layoutType == 0) {
                int previousIndex;
                if ((previousIndex = findPreviousSelectable(selectedIndex)) != -1) {
                  selectItem(previousIndex);
                  if (hasUpArrow()) {
                    upArrow.setAnimation(1, 1, true);
                  }
                  updateSoftkeys();
                }
                break;
              }
              if (layoutType == 1) {
                scrollDirection = 2;
                scrollPhase = 0;
              }
              break;
            }
            if (softKey == 56) {
              if (layoutType == 0) {
                int nextIndex;
                if ((nextIndex = findNextSelectable(selectedIndex)) != -1) {
                  selectItem(nextIndex);
                  if (hasDownArrow()) {
                    downArrow.setAnimation(1, 1, true);
                  }
                  updateSoftkeys();
                }
                break;
              }
              if (layoutType == 1) {
                scrollDirection = 1;
                scrollPhase = 0;
              }
            }
            break;
          }
        // Release: stop at once if update has already scrolled, otherwise let update run one more
        // step before stopping.
        case 1:
          if (scrollPhase == 1) {
            scrollDirection = 0;
            break;
          }
          scrollPhase = 2;
          break;
        // In layoutType 0 the slot 1 code queues result 0, and for an enabled selected item code 3
        // starts editing, 1 and 8 leave editing or delete (the softkeys setEditing installs), and
        // the slot 0 code activates the item, advancing a value item first. The slot 0 result
        // replaces a slot 1 result when both match. In layoutType 1 any such key queues result 0.
        case 3:
          if (layoutType == 0) {
            if (key == softkeyCodes[1]) {
              result = 0;
            }
            if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
              if (key == 3 && itemTypes[selectedIndex] == 3) {
                setEditing(true);
              } else if (key == 1 && editing) {
                setEditing(false);
              } else if (key == 8 && editing && caretPosition > 0) {
                editBuffers[selectedIndex].deleteCharAt(--caretPosition);
              }
              if (key == softkeyCodes[0]) {
                if (itemTypes[selectedIndex] == 5) {
                  valueIndex[selectedIndex] = (valueIndex[selectedIndex] + 1) % valueCounts[selectedIndex];
                }
                result = 1;
              }
            }
            break;
          }
          result = 0;
          break;
      }
    }
    // Result 1 reports the selected item's code; result 0 reports the key, which for 53 in
    // layoutType 1 has become the slot 0 code.
    if (result != -1) {
      hasPendingResult = true;
      pendingResult[0] = result;
      if (result == 1) {
        pendingResult[1] = itemResults[selectedIndex];
        return;
      }
      pendingResult[1] = key;
    }
  }

  /**
   * Selects index if selectable, else the next selectable item after it, and resets the marquee so
   * the new text starts unscrolled. When content overflows, the scroll is set in whole rows so the
   * item's row sits mid-viewport, clamped to the first and last positions; with an even row count
   * the current offset is kept when it is one of the two middle positions. Example: 5 visible
   * rows, 12 rows of content, item in row 7: 7 - 2 = 5 rows; an item in row 1 gives 0.
   */
  public final void selectItem(int index) {
    selectedIndex = findNextSelectable(index - 1);
    if (selectedIndex == -1) {
      return;
    }
    savedBounceTimer = 0;
    savedBounceOffset = 0;
    savedBounceDirection = 0;
    if (contentHeight > viewportHeight) {
      int firstRow = scrollOffset / rowHeight;
      int lastRow = contentHeight / rowHeight;
      int itemRow = itemLayout[(index << 2) + 1] / rowHeight;
      int top;
      int bottom;
      int clamped;
      scrollOffset = Math.min(clamped = Math.max(bottom = Math.min(top = Math.max(firstRow, itemRow - (visibleRows >> 1)), itemRow - (visibleRows - 1 >> 1)), 0), lastRow - visibleRows) * rowHeight;
    } else {
      scrollOffset = 0;
    }
    savedBounceDirection = 0;
    savedBounceOffset = 0;
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * value must be below that item's choice count, since drawing indexes the value arrays with it.
   */
  public final void setValueIndex(int index, int value) {
    valueIndex[index] = value;
  }

  public final int getValueIndex(int index) {
    return valueIndex[index];
  }

  /**
   * Fills a vertical gradient in bands of step rows, each channel interpolated linearly from
   * fromColor at the top row to toColor at row height - 1; the last band is trimmed to fit. Equal
   * colours give one flat fill. With different colours height must be at least 2, since each
   * channel divides by height - 1. Example: height 5, step 2, red 0 to 100: bands at rows 0, 2 and
   * 4 get 0, 50 and 100, the last one row tall.
   */
  public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step) {
    if (fromColor != toColor) {
      int red1 = fromColor >> 16 & 255;
      int green1 = fromColor >> 8 & 255;
      int blue1 = fromColor & 255;
      int redDelta = (toColor >> 16 & 255) - red1;
      int greenDelta = (toColor >> 8 & 255) - green1;
      int blueDelta = (toColor & 255) - blue1;
      for (int offset = 0; offset < height; offset += step) {
        if (offset + step > height) {
          step = height - offset;
        }
        graphics.setColor(red1 + offset * redDelta / (height - 1), green1 + offset * greenDelta / (height - 1), blue1 + offset * blueDelta / (height - 1));
        graphics.fillRect(x, y + offset, width, step);
      }
      return;
    }
    graphics.setColor(fromColor);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Wraps text to width with the given font and no image indent.
   */
  public static String[] wrapText(String text, FontRenderer font, int width) {
    measureFont = font;
    return wrapLines(text, width, 0, 0);
  }

  /**
   * Per-item font when one is set, otherwise fallbackFont.
   */
  private FontRenderer getItemFont(int index) {
    if (itemFonts != null && itemFonts[index] != null) {
      return itemFonts[index];
    }
    return fallbackFont;
  }

  /**
   * Moves the marquee one pixel per 40 ms, bouncing between -25 and (total - visible) + 25, and
   * holds it at 0 when the text fits. paintItemText clamps the shift to 0..total - visible, so the
   * 25-step overshoot out and back holds the text still for 50 × 40 = 2000 ms at each end.
   * Example: text 150, visible 120: range 30, turning points -25 and 55.
   */
  private void advanceBounce(int elapsed, int total, int visible) {
    int range;
    if ((range = total - visible) <= 0) {
      bounceOffset = 0;
      return;
    }
    range += 25;
    bounceTimer -= elapsed;
    while (bounceTimer < 0) {
      if (bounceDirection == 1) {
        bounceOffset++;
      } else {
        bounceOffset--;
      }
      if (bounceOffset > range) {
        bounceOffset = range;
        bounceDirection = 0;
      } else if (bounceOffset < -25) {
        bounceOffset = -25;
        bounceDirection = 1;
      }
      bounceTimer += 40;
    }
  }

  /**
   * Draws one item at x, y with the given size; baseX is drawFrame's left edge, used for the
   * full-width selection bar and the edit box.
   */
  private void paintItem(Graphics graphics, int index, int x, int y, int width, int height, int baseX) {
    int itemTextWidth = itemTextWidths[index];
    int labelWidth = itemLabelWidths[index];
    // In layoutType 1 wrapped text already carries the image indent, so the text starts at x.
    if (layoutType == 1 && itemTextWidth > 0) {
      labelWidth = 0;
    } else if (layoutType == 0 && index == selectedIndex) {
      graphics.setColor(selectionColor);
      graphics.fillRect(baseX + paddingLeft, y, innerWidth, height);
    }
    // Items with a flash pattern stay hidden during its odd-numbered phases.
    int skipDraw;
    // Example: pattern {300, 200} with flashPhase 1350: 1350 % 500 = 350 falls in segment 1, so
    // the item is not drawn.
    flash: {
      int[] pattern;
      if (flashPatterns != null && (pattern = this.flashPatterns[index]) != null) {
        int patternTotal = 0;
        for (int part = 0; part < pattern.length; part++) {
          patternTotal += pattern[part];
        }
        int phase = this.flashPhase % patternTotal;
        int partSum = 0;
        for (int part = 0; part < pattern.length; part++) {
          partSum += pattern[part];
          if (phase < partSum) {
            skipDraw = (part & 1) == 1 ? 1 : 0;
            break flash;
          }
        }
      }
      skipDraw = 0;
    }
    if (skipDraw != 0) {
      return;
    }
    // An editable item's label and image use the row minus the box area beneath them.
    if (itemTypes[index] == 3) {
      height -= checkOffset;
    }
    int imageX = x;
    int textX = x + labelWidth;
    // With bit 4, layoutType 0 puts text then image against the right edge, and layoutType 1 moves
    // the image right with text at x.
    if ((alignment & 4) != 0) {
      if (layoutType == 0) {
        imageX = (textX = x + width - itemTextWidth - labelWidth) + itemTextWidth;
      } else {
        textX = x;
        imageX = x + width - itemLabelWidths[index];
      }
    }
    paintItemImages(graphics, index, imageX, y, itemLabelWidths[index], height);
    paintItemText(graphics, index, textX, y, itemTextWidth, height);
    // The value is drawn against the item's right edge, or its left edge when right-aligned: image
    // or sprite frame for the current choice centred in its column, then the text 5 pixels after
    // it, both vertically centred.
    if (itemTypes[index] == 5) {
      int valueH = height;
      int valueW = width;
      int valueY = y;
      int valueBaseX = x;
      int valueIdx = index;
      Graphics gfx = graphics;
      int valueTextWidth = valueTextWidths[valueIdx];
      int valueImageWidth = this.valueImageWidths[valueIdx];
      int valueX = valueBaseX + valueW - valueTextWidth - valueImageWidth;
      if ((this.alignment & 4) != 0) {
        valueX = valueBaseX;
      }
      int valueSel = this.valueIndex[valueIdx];
      if (this.valueImages[valueIdx] != null) {
        Image image;
        if ((image = this.valueImages[valueIdx][valueSel]) != null) {
          // Anchor 3 (HCENTER | VCENTER) centres the image on the point.
          gfx.drawImage(image, valueX + (valueImageWidth >> 1), valueY + (valueH >> 1), 3);
        }
      } else if (this.valueSprites[valueIdx] != null) {
        Image2 valueSprite = this.valueSprites[valueIdx];
        if (valueSel != valueSprite.getFrame()) {
          valueSprite.setAnimation(valueSel, -2, true);
        }
        valueSprite.draw(gfx, valueX + valueSprite.getOriginX() + (valueImageWidth - valueSprite.getWidth() >> 1), valueY + valueSprite.getOriginY() + (valueH - valueSprite.getHeight() >> 1));
      }
      if (this.valueLabels[valueIdx] != null) {
        FontRenderer valueFont = this.getItemFont(valueIdx);
        int fontH = valueFont.lineHeight();
        String valueString;
        if ((valueString = this.valueLabels[valueIdx][valueSel]) != null) {
          valueFont.drawString(gfx, valueString, valueX + valueImageWidth + 5, valueY + (valueH - fontH >> 1), 20);
        }
      }
      return;
    }
    // Edit box below the label: inset 5 pixels, innerWidth - 10 wide, checkOffset - 4 tall, with
    // two frame lines and a fill whose colours change while this field is being edited.
    if (itemTypes[index] == 3) {
      int boxX = baseX + paddingLeft;
      int boxY = y + height;
      int boxW = innerWidth - 10;
      int boxH = checkOffset - 4;
      int innerBoxW = boxW;
      int innerBoxY = boxY;
      int innerBoxX = boxX;
      Graphics gfx = graphics;
      innerBoxX += 5;
      int outerColor;
      int midColor;
      int fillColor;
      if (this.editing && this.selectedIndex == index) {
        outerColor = 10485760;
        midColor = 16748544;
        fillColor = 16777215;
      } else {
        outerColor = 16777215;
        midColor = 3355443;
        fillColor = 11579568;
      }
      gfx.setColor(outerColor);
      gfx.drawRect(innerBoxX, innerBoxY, innerBoxW - 1, boxH - 1);
      gfx.setColor(midColor);
      gfx.drawRect(innerBoxX + 1, innerBoxY + 1, innerBoxW - 3, boxH - 3);
      gfx.setColor(fillColor);
      gfx.fillRect(innerBoxX + 2, innerBoxY + 2, innerBoxW - 4, boxH - 4);
      // The caret is visible during the second half of each second.
      int blink = this.elapsedTime % 1000 > 500 ? 1 : 0;
      int textDrawX = innerBoxX + 4;
      int textDrawY = innerBoxY + 3;
      int maxTextW = innerBoxW - 8 - this.optionFont.shadowSize();
      int length;
      // The buffer is copied into the shared editChars before measuring and drawing.
      if ((length = this.editBuffers[index].length()) == 0) {
        this.editChars[0] = '\0';
      } else {
        this.editBuffers[index].getChars(0, length, this.editChars, 0);
      }
      // totalW becomes the text width including any '+' prefix, and cursorX the width up to the
      // caret.
      int totalW = 0;
      int cursorX = 0;
      if (this.checkTypes[index] == 3) {
        totalW = 0 + this.optionFont.charWidth('+');
      }
      for (int ch = 0; ch < length; ch++) {
        totalW += this.optionFont.charWidth(this.editChars[ch]);
        if (ch == this.caretPosition - 1) {
          cursorX = totalW;
        }
      }
      if (this.editing && index == this.selectedIndex) {
        totalW += 2;
      }
      int fits = totalW <= maxTextW ? 1 : 0;
      int clipX = gfx.getClipX();
      int clipY = gfx.getClipY();
      int clipWidth = gfx.getClipWidth();
      int clipHeight = gfx.getClipHeight();
      // Text wider than the box is clipped to it; while editing it slides left so the caret sits
      // near the middle, never past either end. Example: box 100, text 180, caret at 150: shift
      // min(150 - 50, 80) = 80.
      if (fits == 0) {
        int clipLeft;
        int clipMaxX = Math.max(clipLeft = Math.max(clipX, textDrawX), Math.min(clipX + clipWidth, textDrawX + maxTextW)) - clipLeft;
        gfx.setClip(clipLeft, clipY, clipMaxX, clipHeight);
        if (this.editing && index == this.selectedIndex) {
          int scrollShift;
          textDrawX -= Math.max(Math.min(scrollShift = cursorX + (maxTextW >> 1) - maxTextW, totalW - maxTextW), 0);
        }
      }
      if (this.checkTypes[index] == 3) {
        this.optionFont.drawChar(gfx, '+', textDrawX, textDrawY, 20);
        textDrawX += this.optionFont.charWidth('+');
      }
      int penX = textDrawX;
      for (int ch = 0; ch < length; ch++) {
        this.optionFont.drawChar(gfx, this.editChars[ch], penX, textDrawY, 20);
        penX += this.optionFont.charWidth(this.editChars[ch]);
      }
      // The caret is a 2-pixel bar in the font colour, shown only when the blink phase is on,
      // caretBlinkTimer has run out and the caret is below the buffer capacity.
      if (this.editing && index == this.selectedIndex && blink != 0 && this.caretBlinkTimer <= 0 && this.caretPosition < this.editBuffers[index].capacity()) {
        for (int ch = 0; ch < this.caretPosition; ch++) {
          textDrawX += this.optionFont.charWidth(this.editChars[ch]);
        }
        gfx.setColor(this.optionFont.getColor());
        gfx.fillRect(textDrawX, textDrawY, 2, boxH - 6);
      }
      gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Draws the image or sprite for an item, or for the header when index is -2, centred across
   * width. For the header the clip is opened to the whole screen and restored afterwards.
   */
  private void paintItemImages(Graphics graphics, int index, int x, int y, int width, int height) {
    boolean isHeader = index == -2;
    int savedClipX = 0;
    int savedClipY = 0;
    int savedClipW = 0;
    int savedClipH = 0;
    if (isHeader) {
      savedClipX = graphics.getClipX();
      savedClipY = graphics.getClipY();
      savedClipW = graphics.getClipWidth();
      savedClipH = graphics.getClipHeight();
      graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
    }
    int frame;
    // Items in layoutType 0 pick frame 1 when selected, 0 otherwise, 2 when their state is
    // non-zero, and 3 for a value item on choice 0; image arrays must hold every frame that can be
    // picked. The header and layoutType 1 use frame 0.
    if (!isHeader && layoutType != 1) {
      if (itemStates[index] == 0) {
        frame = selectedIndex == index ? 1 : 0;
      } else {
        frame = 2;
      }
      if (itemTypes[index] == 5 && valueIndex[index] == 0) {
        frame = 3;
      }
    } else {
      frame = 0;
    }
    Image image = null;
    if (isHeader) {
      image = headerImage;
    } else if (itemImages[index] != null) {
      image = itemImages[index][frame];
    }
    if (image != null) {
      int imageDrawX = x + (width - image.getWidth() >> 1);
      int imageDrawY = y;
      // In layoutType 1 an image with more text lines than lines beside it is centred on those
      // lines; otherwise it stays at the top. Elsewhere it is centred in the height. Example: 3
      // lines beside, step 12, image 30: limit 35, drawn 2 pixels down.
      if (!isHeader && layoutType != 0) {
        if (itemTextLines[index] != null && itemTextLines[index].length > itemRows[index]) {
          int rowLimit = itemRows[index] * (optionFontHeight + 1) - 1;
          if (image.getHeight() > rowLimit) {
            rowLimit++;
          }
          imageDrawY = y + (rowLimit - image.getHeight() >> 1);
        }
      } else {
        imageDrawY = y + (height - image.getHeight() >> 1);
      }
      graphics.drawImage(image, imageDrawX, imageDrawY, 20);
    }
    Image2 sprite;
    if (isHeader) {
      sprite = headerSprite;
    } else {
      sprite = itemSprites[index];
    }
    // Sprites follow the same frame and placement rules; the frame is set only when it differs
    // from the current one.
    if (sprite != null) {
      if (frame != sprite.getFrame()) {
        sprite.setAnimation(frame, -2, true);
      }
      int spriteDrawX = x + (width - sprite.getWidth() >> 1);
      int spriteDrawY = y;
      if (!isHeader && layoutType != 0) {
        if (itemTextLines[index] != null && itemTextLines[index].length > itemRows[index]) {
          int rowLimit = itemRows[index] * (optionFontHeight + 1) - 1;
          if (sprite.getHeight() > rowLimit) {
            rowLimit++;
          }
          spriteDrawY = y + (rowLimit - sprite.getHeight() >> 1);
        }
      } else {
        spriteDrawY = y + (height - sprite.getHeight() >> 1);
      }
      sprite.draw(graphics, spriteDrawX + sprite.getOriginX(), spriteDrawY + sprite.getOriginY());
    }
    if (isHeader) {
      graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
  }

  /**
   * Draws an item's text, or the header's when index is -2. layoutType 1 items draw each wrapped
   * line inside the clip; the header and layoutType 0 draw only the first line, vertically
   * centred, with marquee scrolling when it is too wide.
   */
  private void paintItemText(Graphics graphics, int index, int x, int y, int width, int height) {
    String[] lines;
    if (index == -2) {
      lines = headerLines;
    } else {
      lines = itemTextLines[index];
    }
    if (lines != null) {
      int textX = x + 5;
      int fontHeight = optionFontHeight;
      FontRenderer font = optionFont;
      if (index == -2) {
        fontHeight = itemFontHeight;
        font = itemFont;
      } else if (layoutType == 0) {
        fontHeight = (font = getItemFont(index)).lineHeight();
      }
      // Only lines that meet the clip are drawn. Example: item at y 40, clip from 70 for 50
      // pixels, step 12: firstLine is 30 / 12 = 2 and 56 pixels remain, so up to 5 lines, 2 to 6,
      // are drawn.
      if (index != -2 && layoutType == 1) {
        int lineStep = fontHeight + 1;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int firstLine = 0;
        if (y < clipY) {
          firstLine = (clipY - y) / lineStep;
        }
        int remainH;
        int lastLine = Math.min(firstLine + ((remainH = clipY + clipHeight - (y + firstLine * lineStep)) == 0 ? 0 : (remainH - 1) / lineStep + 1), itemTextLines[index].length);
        int labelShift = 0;
        int rowCount = 0;
        if (layoutType == 1) {
          labelShift = itemLabelWidths[index];
          rowCount = itemRows[index];
        }
        int align = alignment;
        for (int ln = firstLine; ln < lastLine; ln++) {
          String lineText = itemTextLines[index][ln];
          int lineX = textX;
          int lineY = y + lineStep * ln;
          // Lines beside the image are moved past it, or right-aligned to leave its column free;
          // other lines follow the alignment bits.
          if (ln < rowCount) {
            if ((align & 4) != 0) {
              lineX = textX + (width - font.textWidth(lineText) - 5 - labelShift);
            } else {
              lineX = textX + labelShift;
            }
          } else if ((align & 1) != 0) {
            lineX = textX + ((width - font.textWidth(lineText) >> 1) - 5);
          } else if ((align & 4) != 0) {
            lineX = textX + (width - font.textWidth(lineText) - 5);
          }
          font.drawString(graphics, lineText, lineX, lineY, 20);
        }
        return;
      }
      int textY = y + (height - fontHeight >> 1);
      int firstWidth;
      // An overlong first line is clipped to the text column and shifted left by the marquee
      // offset, capped so its end stops at the column edge; negative offsets leave it in place.
      int fits = (firstWidth = font.textWidth(lines[0])) <= width - 10 ? 1 : 0;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (fits == 0) {
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        int clipLeft = Math.max(clipX, textX);
        int clipTop = Math.max(clipY, y);
        graphics.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(clipRight, textX + (width - 10))) - clipLeft, Math.max(clipTop, Math.min(clipBottom, y + height)) - clipTop);
        if (index == -2) {
          if (headerScroll >= 0) {
            textX -= Math.min(firstWidth - (headerTextWidth - 10), headerScroll);
          }
        } else if (index == selectedIndex && savedBounceOffset >= 0) {
          textX -= Math.min(firstWidth - (itemTextWidths[index] - 10), savedBounceOffset);
        }
      }
      font.drawString(graphics, lines[0], textX, textY, 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Installs the softkeys for the current selection: code 3 for an editable item, else the slot 0
   * code unless the item is disabled, plus the slot 1 code. Also returns a layoutType 1 menu to
   * the top and resets the selected item's marquee timer.
   */
  private void updateSoftkeys() {
    Screen.clearSoftKeys();
    int itemType = -1;
    if (itemTypes != null && selectedIndex < itemTypes.length && selectedIndex != -1) {
      itemType = itemTypes[selectedIndex];
    }
    if (itemType == 3) {
      Screen.setSoftKey(3, 0);
    } else {
      int itemState = 0;
      if (itemStates != null && selectedIndex < itemStates.length && selectedIndex != -1) {
        itemState = itemStates[selectedIndex];
      }
      if (softkeyCodes[0] != -1 && itemState != 1) {
        Screen.setSoftKey(softkeyCodes[0], 0);
      }
    }
    if (softkeyCodes[1] != -1) {
      Screen.setSoftKey(softkeyCodes[1], 0);
    }
    if (layoutType == 1) {
      scrollOffset = 0;
    }
    savedBounceTimer = 0;
  }

  /**
   * Searches forward from the item after index, wrapping, over itemCount candidates with index
   * itself last; -1 when none is selectable. An index of -1 starts at item 0.
   */
  private int findNextSelectable(int index) {
    if (itemCount == 0) {
      return -1;
    }
    int remaining = itemCount;
    do {
      index = (index + 1) % itemCount;
      int current = remaining;
      remaining = current - 1;
      if (current <= 0) {
        return -1;
      }
    } while (!isSelectable(index));
    return index;
  }

  /**
   * Searches backward from the item before index, wrapping, with index itself last; -1 is treated
   * as 0, so that search starts at the last item.
   */
  private int findPreviousSelectable(int index) {
    if (itemCount == 0) {
      return -1;
    }
    if (index == -1) {
      index = 0;
    }
    int remaining = itemCount;
    do {
      index = (index + itemCount - 1) % itemCount;
      int current = remaining;
      remaining = current - 1;
      if (current <= 0) {
        return -1;
      }
    } while (!isSelectable(index));
    return index;
  }

  /**
   * Entering editing replaces the softkeys with codes 1 and 8, which handleKey treats as leave and
   * delete, and puts the caret at the end of the text. Leaving re-selects the item to restore its
   * scroll position and softkeys.
   */
  private void setEditing(boolean enable) {
    if (enable) {
      editing = true;
      Screen.clearSoftKeys();
      Screen.setSoftKey(1, 0);
      Screen.setSoftKey(8, 0);
      caretPosition = editBuffers[selectedIndex].length();
      return;
    }
    editing = false;
    selectItem(selectedIndex);
    updateSoftkeys();
  }

  /**
   * Types 0, 3 and 5 can be selected; empty slots (-1) and other types cannot.
   */
  private boolean isSelectable(int index) {
    if (itemTypes[index] != 0 && itemTypes[index] != 3 && itemTypes[index] != 5) {
      return false;
    }
    return true;
  }

  /**
   * Splits text into lines no wider than width minus the font's shadow, measured with the static
   * measureFont, which callers must set first and which is cleared on return. The first
   * indentLines lines are narrowed by indent. Breaks fall at the last space, else after the last
   * '.' or '/', else mid-word; empty text gives one empty line.
   */
  private static String[] wrapLines(String text, int width, int indent, int indentLines) {
    char[] breakChars = {'.', '/'};
    int maxWidth = width - measureFont.shadowSize();
    int start = 0;
    int lineEnd = 0;
    int length = text.length();
    Vector vector = new Vector<>();
    int lineCount = 0;
    if (text.length() == 0) {
      vector.addElement(text);
    }
    while (lineEnd < length) {
      // Forced line breaks are the two-character sequence backslash-n.
      if ((lineEnd = text.indexOf("\\n", start)) == -1) {
        lineEnd = length;
      }
      // Each pass of this loop emits one line of the current segment until the segment is used up.
      int lineDone = 0;
      while (lineDone == 0) {
        int pos = start;
        int widthSoFar = 0;
        int lastSpace = -1;
        int limit = maxWidth;
        if (lineCount < indentLines) {
          limit = maxWidth - indent;
        }
        // Example: 6-pixel characters, limit 20, text "ab cd": "ab c" reaches 24 with the last
        // space ending at 3, so the line is "ab" and the next starts at "cd" after the space is
        // skipped.
        while (widthSoFar <= limit && pos < lineEnd) {
          char charAt = text.charAt(pos);
          widthSoFar += measureFont.charWidth(charAt);
          pos++;
          if (charAt == ' ') {
            lastSpace = pos;
          }
        }
        // The rest of the segment fits, so it becomes the last line of this segment.
        if (pos == lineEnd && widthSoFar <= limit) {
          lineDone = 1;
        } else if (lastSpace != -1) {
          // Break just before the space; the space itself is skipped below.
          pos = lastSpace - 1;
        } else {
          // The character that overflowed is dropped from the line, then the scan backs up to a
          // '.' or '/' after the line start.
          pos--;
          int foundBreak = 0;
          for (int scan = pos; scan > start && foundBreak == 0; scan--) {
            char charAt = text.charAt(scan);
            int breakIdx = breakChars.length;
            while (--breakIdx >= 0 && foundBreak == 0) {
              if (charAt == breakChars[breakIdx]) {
                pos = scan + 1;
                foundBreak = 1;
              }
            }
          }
        }
        vector.addElement(text.substring(start, pos));
        lineCount++;
        // A finished segment that ended before the end of the text stopped at a two-character
        // break marker, which is skipped.
        if (lineDone != 0 && pos < length) {
          pos += 2;
        } else if (lastSpace != -1) {
          pos++;
        }
        start = pos;
      }
    }
    String[] result = new String[vector.size()];
    for (int idx = 0; idx < result.length; idx++) {
      result[idx] = (String) vector.elementAt(idx);
    }
    measureFont = null;
    return result;
  }

  /**
   * Clears every item, releasing its sprites, then releases the header sprite.
   */
  @Override
  public final void release() {
    if (itemTypes != null) {
      for (int idx = 0; idx < itemCount; idx++) {
        clearItem(idx);
      }
    }
    if (headerSprite != null) {
      headerSprite.release();
    }
  }

  public final void stopScroll() {
    scrollDirection = 0;
  }

  /**
   * Replaces the clip with the rectangle only when it overlaps the screen, and tells the caller
   * whether to draw; callers rely on the clip it sets.
   */
  private boolean clipIfVisible(int x, int y, int w, int h, Graphics graphics) {
    if (x < 0 + screenWidth && x + w > 0 && y < 0 + screenHeight && y + h > 0) {
      graphics.setClip(x, y, w, h);
      return true;
    }
    return false;
  }
}
