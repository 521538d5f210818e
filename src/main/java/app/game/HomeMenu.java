/*
 * Lays out nine buttons as a 3x3 grid inside a card centred on the screen, and moves the selection
 * with the arrow keys. Choosing an enabled button clears GameApp.screens[1], writes a target to
 * GameApp.instance.pendingIndex and resets the soft-key labels on screens[0]. Action 99, or a tap
 * on the bottom-left soft key, closes the menu the same way without a choice.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HomeMenu extends MenuScreen {
	private ItemList menuList;
	private int cardX;
	private int cardY;
	private int cardW;
	private int cardH;
	/**
	 * Nine labels, one per grid cell in row-major order; index i also reads
	 * GameApp.moduleEnabled[i], so that array needs at least nine entries.
	 */
	private static String[] buttonLabels = { "排行", "成就", "挑战", "好友", "动态",
			"消息", "逛逛", "设置", "分享" };
	private static Button[] menuItems;
	private int paddingTop = 12;
	private int paddingX = 4;
	private int contentHeight = 0;
	private static Image background = null;

	public HomeMenu() {
		final MenuScreen menu = (MenuScreen) GameApp.screens[0];
		// Replaces the host screen's soft-key labels while this menu is open; resetBackMenu puts a
		// two-label set back on every exit path.
		menu.menuLabels = new String[] { "返回", "" };

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		layout((byte) 5);
		innerX = x;
		innerY = y;
		innerWidth = width;
		innerHeight = height;

		// cardY is still zero here, so the first row starts at paddingTop (12) within the list.
		contentHeight = cardY + paddingTop;

		cardH = 115;
		// The card is five sixths of the width: width 240 gives 200, and the next line centres it
		// 20 px in from innerX.
		cardW = (width * 5) / (1 + 5);

		cardX = innerX + (width - cardW) / 2;
		cardY = innerY + (innerHeight - cardH) / 2;

		menuList = new ItemList();
		menuList.centered = false;

		menuItems = new Button[buttonLabels.length];
		Font f = (GameCanvas.width > 200) ? UiUtil.largeFont
				: UiUtil.smallFont;
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new Button(buttonLabels[i], f, f.stringWidth(buttonLabels[i]));
			menuItems[i].style = 2;
			menuItems[i].height = 21;
			menuItems[i].enabled = GameApp.moduleEnabled[i];
			menuList.appendItem(menuItems[i]);
		}
		// Width left for three columns after side padding, two 9 px margins and two 12 px gutters:
		// cardW 200 gives 150, so columns are 50 px and x runs 9, 71, 133.
		int space = cardW - (paddingX << 1) - 9 - 9 - 12 - 12;
		int columnWidth = space / 3;
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i].x = 9 + (i % 3) * (12 + columnWidth);
			menuItems[i].width = columnWidth;
			// 每三项换一行
			if (i % 3 == 0 && i > 0) {
				// Each row steps down by 4 px plus the previous button height, giving y 12, 37 and
				// 62 for the three rows.
				contentHeight += 4 + menuItems[i-1].height;
			}
			// 按钮高度是21
			menuItems[i].y = contentHeight;
		}
		// Adds the last row so contentHeight covers the whole grid (87 in the example).
		contentHeight += 4 + menuItems[2].height;

		menuList.setBounds(cardX + paddingX, cardY + paddingTop, cardW
				- (paddingX << 1), contentHeight);
		menuList.contentHeight = contentHeight;
		menuList.selectIndex(4);
		addItem(menuList);
	}

	public final void paintContent(Graphics g) {
		if (background == null) {
			background = UiUtil.createImage(0, 5000, width, height);
		}
		g.setClip(x, y, width, height);
		g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xc1d5e0);
		g.fillRect(cardX, cardY, cardW, cardH);
		UiUtil.drawPanel(g, 0x2e94d4, cardX, cardY, cardW, cardH);
		g.setColor(0);
	}

	private static void resetBackMenu() {
		final MenuScreen menu = (MenuScreen) GameApp.screens[0];
		if (GameApp.screens[0] instanceof DynamicPage) {
			menu.menuLabels = new String[] { "菜单", "返回游戏" };
		} else {
			menu.menuLabels = new String[] { "菜单", "上一级" };
		}
	}

	public final void update() {
		super.update();
		if (GameCanvas.pressedAction == 99) {
			GameApp.screens[1] = null;

			resetBackMenu();
			return;
		} else {
			// 3x3 网格内移动选中项
			switch (GameCanvas.pressedAction) {
			// Left and right stop at the column edges instead of wrapping to the next row; up and
			// down stay within the three rows.
			case Canvas.LEFT:
				if (menuList.selectedIndex != 0
						&& menuList.selectedIndex != 3
						&& menuList.selectedIndex != 6) {
					menuList.selectIndex(menuList.selectedIndex - 1);
				}
				break;
			case Canvas.RIGHT:
				if (menuList.selectedIndex != 2
						&& menuList.selectedIndex != 5
						&& menuList.selectedIndex != 8) {
					menuList.selectIndex(menuList.selectedIndex + 1);
				}
				break;
			case Canvas.UP:
				if (menuList.selectedIndex >= 3) {
					menuList.selectIndex(menuList.selectedIndex
							- 3);
				}
				break;
			case Canvas.DOWN:
				if (menuList.selectedIndex < 6) {
					menuList.selectIndex(menuList.selectedIndex
							+ 3);
				}
				break;
			case Canvas.FIRE:
				menuList.update();
				break;
			default:
				break;
			}
		}
	}

	public final void onItemEvent(Object source, int id) {
		if (source == menuList) {
			if (((Button) menuList.getSelectedItem()).enabled) {

				GameApp.screens[1] = null;

				// Maps the 1-based cell number to a pending screen index; cells 4, 5 and 9 map to
				// 5, 0 and 10, and the others map to their own number.
				switch (menuList.selectedIndex + 1) {
				case 1:
					GameApp.instance.pendingIndex = 1;
					break;
				case 2:
					GameApp.instance.pendingIndex = 2;
					break;
				case 3:
					GameApp.instance.pendingIndex = 3;
					break;
				case 4:
					GameApp.instance.pendingIndex = 5;
					break;
				case 5:
					GameApp.instance.pendingIndex = 0;
					break;
				case 6:
					GameApp.instance.pendingIndex = 6;
					break;
				case 7:
					GameApp.instance.pendingIndex = 7;
					break;
				case 8:
					GameApp.instance.pendingIndex = 8;
					break;
				case 9:
					GameApp.instance.pendingIndex = 10;
					break;
				}
				resetBackMenu();
			}
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	public final void onShow() {
		super.onShow();
	}

	public final void onPointerReleased() {
		super.onPointerReleased();
	}

	public final void handleSoftKeys() {
		// A tap in the bottom 25 px strip, from the left edge to the soft-key label width plus 20,
		// closes the menu.
		if (UiUtil.inRect(GameCanvas.lastX, GameCanvas.lastY, 0, GameCanvas.height
				- 25, UiUtil.softKeyFont
				.stringWidth("菜单") + 20, 25)) {
			GameApp.screens[1] = null;
			resetBackMenu();
		}
	}
}
