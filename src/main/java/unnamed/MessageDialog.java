/*
 * Shows a centered panel whose layout metrics, labels and images are static and filled once by
 * loadResources. That call must come before any constructor, because the constructor wraps text to
 * a width derived from panelWidth and bodyTop. Each instance resolves its message string, wraps it
 * into lines, and builds a subtitle chosen by its count and by whether a name id is given. paint
 * picks the background from state (1 to 3), draws the lines, footer and close button, then adds a
 * progress bar with an 'n/total' counter in state 1 or a confirm button in state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 信息片段管理
 */
public final class MessageDialog {
	private int itemId;
    private int iconId;
	/**
	 * state selects frames[state - 1] in paint, so it must stay within 1..3; it starts at 2, the
	 * confirm-button layout.
	 */
	private int totalPages, maxLines, state = 2,
			pageCount, nameId, currentPage;

    private static int panelWidth;

    private static int panelHeight;

	private static int bodyTop;
	private static int lineOffset;

    private static int bottomOffset;

	private static String actionLabel, buttonLabel, footerLabel;

    private String text;

    private String[] lines;

	private String subtitle;
	private String counterText;
	private static int buttonWidth;
	/** 气泡框背景图片 */
	private static Image2[] frames;

	private static Image2 closeButton;
	private static Image2 confirmButton;

	private TextItem scroller;

    public static void loadResources() {

        // Inner margin, text offset and bottom edge are all taken from frame info of the first
        // background image, so the layout follows that art.
        bodyTop = HudLayout.getImage(65673).getFrameInfo(
                        4).getHeight();
        lineOffset = HudLayout.getImage(65673)
                        .getFrameInfo(3).getY();
        bottomOffset = HudLayout.getImage(
                        65673).getFrameInfo(2)
                        .getBottom();
        panelWidth = 120;
        panelHeight = HudLayout.getImage(65673)
                        .getHeight();
        actionLabel = HudLayout.getString(211);
        buttonLabel = HudLayout.getString(264);
        footerLabel = HudLayout.getString(210);

		// The confirm button is the label width plus 16 pixels of padding, e.g. a 40-pixel label
		// gives a 56-pixel button.
		buttonWidth = DCmDollars.getTextFont().textWidth(buttonLabel) + 16;
        frames = new Image2[3];

        for (int n = 0; n < 3; n++) {
            switch (n+1) {
                case 1:
                    frames[0] = HudLayout.getImage(65673);
                    break;
                case 2:
                    frames[1] = (HudLayout.getImage(65606));
                    break;
                default:
                    frames[2] = (HudLayout.getImage(65748));
                    break;
            }

        }
        closeButton = (HudLayout.getImage(65751));
        // confirmButton is its own Image2 filled by copyTo, rather than the shared image returned
        // by HudLayout.
        confirmButton = new Image2();
        (HudLayout.getImage(65596))
                        .copyTo(confirmButton);
    }

	/**
	 * Instantiates a new alert frame.
	 */
    public MessageDialog(int dialogId, int messageText, int nameIndex,
                         int maxLines, int isEvent, int minimumValue, int maximumCount,
                         int nameId) {
        this.itemId = dialogId;
        this.iconId = nameIndex;
		this.maxLines = maxLines;
		this.currentPage = 0;
		this.totalPages = minimumValue;
		this.pageCount = maximumCount;
		this.nameId = nameId;
		this.text = HudLayout.getString(messageText);
		// Lines are wrapped to the panel width minus the inner margin on both sides, e.g. 120 -
		// 2*8 = 104 pixels if bodyTop is 8.
		lines = OptionMenu.wrapText(text, DCmDollars.getTextFont(),
				panelWidth - 2*bodyTop);
		// The counter starts as '0/total' until setCurrentPage changes it.
		counterText = "" + currentPage + "/" + totalPages;
		// A count above 1 uses a template holding the count, combined with the name when nameId is
		// not -1. Otherwise the subtitle is the name template, or empty when there is no name.
		if (pageCount > 1) {

			if (nameId != -1) {
				String[] objs = { HudLayout.getString(MissionManager.getIconId(nameId)),
							"" + pageCount };
				this.subtitle = HudLayout.formatString(
						HudLayout.getString(132),
						objs);
			}
			else {
				this.subtitle = HudLayout.replacePlaceholderInt(
					HudLayout.getString(131),
					pageCount);

			}
		}
		else {
			if (nameId != -1) {
				this.subtitle = HudLayout.replacePlaceholder(
					HudLayout.getString(130),
					HudLayout.getString(MissionManager.getIconId(nameId)));
			}
			else {
				this.subtitle = "";
			}
		}

		scroller = new TextItem(maxLines, 1);
		scroller.setAlign(3);
	}

	/**
	 * 设置当前页数片段
	 * @param currentPageIndex the current page
	 */
	public final void setCurrentPage(int currentPageIndex) {
		// Ignored unless the progress layout (state 1) is shown and the total is positive, so the
		// counter never reads 'n/0'.
		if (state == 1 && totalPages > 0) {
			this.currentPage = currentPageIndex;
			counterText = "" + currentPage + "/" + totalPages;
		}
	}

	public final void paint(Renderer g) {

		final Graphics graphics = g.getGraphics();
        final int displayW = Screen.getWidth();
        final int displayH = Screen.getHeight();
        FontRenderer font = DCmDollars.getTextFont();
        // Integer division centers the panel; an odd leftover pixel goes to the right or bottom.
        final int originX = (displayW - panelWidth) / 2;
		final int originY = (displayH - panelHeight) / 2;
        HudLayout.paintNineSliceSlot(frames[state - 1], originX, originY,
				panelWidth);

		final int centerX = originX + panelWidth / 2;
		int textY = originY + lineOffset;

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {

            // Anchor 17 is HCENTER|TOP, so each line is centered on centerX with its top at textY.
            font.drawString(graphics, lines[lineIndex], centerX,
                            textY, 17);
            textY += font.lineHeight();
        }

            // The footer line and close button are centered together as one block around the
            // panel's vertical middle.
            int finishY = originY + panelHeight / 2 - (font.lineHeight()
                            + closeButton.getHeight()) / 2;

            font.drawString(graphics, footerLabel, centerX, finishY,
                            17);

            // buttonY is the button's vertical center: below the footer line by one line height
            // plus half the button height.
            int buttonY = finishY + font.lineHeight() + closeButton.getHeight()
				/ 2;
			closeButton.draw(graphics, centerX, buttonY);
			scroller.draw(centerX, buttonY);
            /*
             * Does the dialog show a progress bar?
             */
            if (state == 1) {
                Image2 statusFrame = HudLayout.getIconSprite();

                Image2 cursor_background = HudLayout.getBarSprite();

                // The caption sits one line height plus one icon height above the panel's bottom
                // offset, leaving room for the bar beneath it.
                int indicatorY = originY + bottomOffset
                                - HudLayout.getIconHeight() - font.lineHeight();

                font.drawString(graphics, actionLabel, centerX, indicatorY,
                                17);

                final int history = indicatorY + font.lineHeight();

                // The bar is inset by 2*bodyTop on each side, so its width is panelWidth -
                // 4*bodyTop, e.g. 120 - 32 = 88.
                final int frameLeft = originX + 2 * bodyTop;
                final int amount = panelWidth - 4 * bodyTop;
                HudLayout.paintNineSliceSlot(statusFrame, frameLeft,
                                history, amount);

                // The fill is drawn one pixel inside the slot on each side and gets currentPage
                // and totalPages to size its portion.
                HudLayout
                                .paintNineSlice(cursor_background, frameLeft + 1,
                                                history, amount - 2,
                                                currentPage, totalPages);

                int checkY = 0;
                // Both branches add half the height difference between text and slot, so the
                // counter is centered on the slot whichever is taller.
                if (font.lineHeight() > statusFrame.getHeight())
                    checkY = history + ((font.lineHeight() - statusFrame
                                    .getHeight()) / 2);
                else
                    checkY = history + ((statusFrame.getHeight() - font
                                    .lineHeight()) / 2);

                // A fixed 3-pixel upward adjustment after centering.
                checkY -= 3;
                font.drawString(graphics, counterText, centerX, checkY,
                                17);
            }

            if (state == 2) {
			final int width = buttonWidth;
			// The button height is the larger of the line height and the button image height.
			final int height = (font.lineHeight() > confirmButton
                            .getHeight()) ? font.lineHeight()
				: confirmButton.getHeight();

				final int leftX = originX + panelWidth / 2 - width / 2;
				int bottomY = originY + bottomOffset - height;

                HudLayout.paintNineSliceSlot(confirmButton,
                                leftX, bottomY, width);

                int textX = leftX + width / 2;
				// The label's top is set so its middle aligns with the middle of the button image.
				int textTmpY = bottomY + (confirmButton.getHeight() / 2 - font
						.lineHeight() / 2);
			font.drawString(graphics, buttonLabel, textX, textTmpY, 17);
		}
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return state;
	}

	public final int getItemId() {
		return itemId;
	}

	public final String getText() {
		return text;
	}

	/**
	 * Gets the icon name.
	 */
	public final String getIconLabel() {
		return HudLayout.getString(iconId);
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final int getMaxLines() {
		return maxLines;
	}

	public static int getPanelWidth() {
		return panelWidth;
	}
}
