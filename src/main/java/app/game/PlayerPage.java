/*
 * Shows another user's profile: a header with nickname, signature and an add-friend link, a
 * two-tab strip, and below it a scroll list rebuilt from paged server data for the chosen tab,
 * either activity entries or games. The static session and pageKey must be set first, because the
 * header reads session and back navigation reads pageKey. update checks the header label, tab
 * strip, friend list and game list in that order and sends input only to the first active one.
 * Paging starts FriendPageLoader and GamePageLoader threads after beginBusy, and the static
 * reloadFriends and loadGames give package classes access to the loading steps.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PlayerPage extends MenuScreen {
	/**
	 * Activity paging: pageNo is overwritten with the server's current page after each load, and
	 * scrollMin and scrollMax feed the page controls.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	private int scrollMin;
	private int scrollMax;

	/**
	 * Same bookkeeping for the games tab.
	 */
	private int gamePageNo = 1;
	private int gamePageSize = 10;
	private int gameScrollMin;
	private int gameScrollMax;

	public static UserInfo session;
	public static String pageKey;
	public ItemList friendMenu;
	private Vector friends;
	private Vector games;
	public ItemList gameMenu;
	private IconItem headerPanel;
	private ItemList tabMenu;
	private int contentTop;

	/**
	 * Image for the first game row, fetched once by loadGames and reused for later pages.
	 */
	private Image avatarImage = null;

	public PlayerPage() {
		layoutMode = 1;
		contentTop = innerY;

		initHeader();
		addItem(headerPanel);
		// Layout runs downward: header bottom + 1, a 2-pixel gap, the 25-high tab strip, then the
		// list. For example, a header at 20 with height 50 puts the tabs at 73 and the lists at
		// 98.
		contentTop = headerPanel.y + headerPanel.height + 1;

		font = UiUtil.defaultFont;
		contentTop += 2;
		tabMenu = createMenuPanel("TA的动态", "TA的游戏", innerX, contentTop, innerWidth, 25, 6);

		tabMenu.active = true;
		tabMenu.selectFirst();

		contentTop += 25;
		loadFriends();
		buildFriendMenu();
		addItem(friendMenu);
		friendMenu.active = false;
	}

	private void initHeader() {
		headerPanel = new IconItem(innerY, innerWidth);
		headerPanel.setIcon(GameApp.iconStar);

		InnerList name = new InnerList();
		name.font = UiUtil.font;
		// The label gets the header width left over after the icon, its x offset, the label offset
		// and the gap.
		name.width = headerPanel.width - headerPanel.icon.getWidth() - headerPanel.iconX
				- headerPanel.labelX - headerPanel.labelGap;
		name.padBottom = 5;
		name.addTextWithAlign(session.nickname, 0x59A9DE);

		UiUtil.log("++++" + session.signature);
		name.addTextWithAlign(session.signature, 0);

		name.appendInline(new MenuItem(0xFF8F00, "加好友", name.font));
		// Registers the add-friend link as selectable in the header label; any event from that
		// label is handled as a friend request.
		name.visibleItems.addElement(name.itemList.lastElement());
		name.active = false;

		headerPanel.setLabel(name);
		headerPanel.label.listener = this;
	}

	private void loadFriends() {
		friends = GameApp.getUserMovementList(session.userId, pageNo, pageSize);
		// scrollMin takes the total page count and scrollMax the current page. pageNo then follows
		// the server, so asking for page 3 when the server answers 2 leaves pageNo at 2.
		scrollMin = GameApp.totalPages;
		scrollMax = GameApp.currentPage;
		pageNo = scrollMax;
	}

	public final void update() {
		super.update();
		if (headerPanel.label.active) {
			switch (GameCanvas.pressedAction) {
			// Action 6 hands focus back to the tabs and rebuilds the header from session, leaving
			// the new label inactive.
			case 6:
				tabMenu.active = true;
				children.removeElement(headerPanel);
				headerPanel = null;
				initHeader();
				addItem(headerPanel);
				headerPanel.label.active = false;
				break;
			case 8:
				headerPanel.label.update();
				break;
			}
		} else if (tabMenu.active) {
			tabMenu.update();
			switch (GameCanvas.actionCode) {
			// Action 1 on the tabs moves focus up into the header label.
			case 1:
				headerPanel.label.active = true;
				headerPanel.label.selectFirst();
				tabMenu.active = false;
				break;
			case 6:
				if (tabMenu.selectedIndex == 0) {
					tabMenu.active = false;
					friendMenu.active = true;
					friendMenu.selectFirst();
				} else if (tabMenu.selectedIndex == 1) {
					tabMenu.active = false;
					gameMenu.active = true;
					gameMenu.selectFirst();
				}
				break;
			}
		} else if (friendMenu != null && friendMenu.active) {
			// Action 1 on the first row returns to the tabs and clears the selection with -1;
			// otherwise the list handles the key.
			if (GameCanvas.actionCode == 1
					&& friendMenu.selectedIndex == 0) {
				tabMenu.active = true;
				friendMenu.active = false;
				friendMenu.selectIndex(-1);
			} else {
				friendMenu.update();
			}
		} else if (gameMenu != null && gameMenu.active) {
			// Leaves the game list from its first row or when it has no selectable rows. The
			// selected row is cast to IconItem, the type built for the first game, and its label
			// is deactivated before the selection is reset and clamped.
			if (GameCanvas.actionCode == 1
					&& (gameMenu.selectedIndex == 0 || gameMenu.visibleItems.size() == 0)) {
				tabMenu.active = true;
				gameMenu.active = false;
				((IconItem) gameMenu.getSelectedItem()).label.active = false;
				gameMenu.selectedIndex = -1;
				gameMenu.clampSelection();
			} else {
				gameMenu.update();
			}
		}
	}

	public final void onItemEvent(Object item, int type) {
		super.onItemEvent(item, type);
		// Any event from the header label sends a friend request for the shown user.
		if (item == headerPanel.label) {
			UiUtil.log("addFriendButton press");
			GameApp.addFriend(session.userId);
			UiUtil.log("addFriendButton press");
		} else if (item == tabMenu) {
			// Tab 0 rebuilds the activity list from the cached friends without reloading and swaps
			// it in, inactive.
			if (tabMenu.selectedIndex == 0) {
				children.removeElement(gameMenu);
				children.removeElement(friendMenu);
				buildFriendMenu();
				children.addElement(friendMenu);
				friendMenu.active = false;
				if (gameMenu != null) {
					gameMenu.active = false;
				}
			} else if (tabMenu.selectedIndex == 1) {
				// The first visit loads the current games page in the background; later visits
				// rebuild from the cached games and activate the list.
				if (games == null) {
					loadGamePage();
				} else {
					children.removeElement(friendMenu);
					children.removeElement(gameMenu);
					buildGameMenu();
					children.addElement(gameMenu);
					friendMenu.active = false;
					gameMenu.active = true;
				}
			}
		} else if (item == friendMenu) {
			MenuItem selected = friendMenu.getSelectedItem();
			// State 1 rows are treated as paging rows. The previous-page label decrements the page
			// number and any other label increments it, before the reload.
			switch (selected.state) {
			case 1: {
				TextAreaListItem row = (TextAreaListItem) selected;
				if (row.content.selectedIndex != -1) {
					MenuItem subSelected = (MenuItem) row.content.visibleItems
							.elementAt(row.content.selectedIndex);
					if (subSelected.text.equals("上一页")) {
						UiUtil.log("...prePage");
						pageNo--;
						loadFriendPage();
						return;
					}
					UiUtil.log("...nextPage");
					pageNo++;
					loadFriendPage();
				}
				break;
			}
			}
		} else if (item == gameMenu) {
			MenuItem selected = gameMenu.getSelectedItem();
			switch (selected.state) {
			// State 0 rows are game rows: row 0 is an IconItem and the rest are TextAreaListItem.
			// Inner index 0 opens the game's url, and the row index maps straight into games
			// because game rows are added first, in order.
			case 0:
				if (gameMenu.selectedIndex == 0) {
					if (((IconItem) gameMenu.getSelectedItem()).label.selectedIndex == 0) {
						String link = ((GameInfo) games.elementAt(gameMenu.selectedIndex)).url;
						UiUtil.openUrl(GameApp.midlet, link);
						return;
					}
				} else if (((TextAreaListItem) gameMenu.getSelectedItem()).content.selectedIndex == 0) {
					String link = ((GameInfo) games.elementAt(gameMenu.selectedIndex)).url;
					UiUtil.openUrl(GameApp.midlet, link);
				}
				break;
			case 1: {
				TextAreaListItem row = (TextAreaListItem) selected;
				if (row.content.selectedIndex != -1) {
					if (((MenuItem) row.content.visibleItems.elementAt(row.content.selectedIndex)).text.equals("上一页")) {
						UiUtil.log("...prePage");
						gamePageNo--;
						loadGamePage();
						return;
					}
					UiUtil.log("...nextPage");
					gamePageNo++;
					loadGamePage();
				}
				break;
			}
			}
		}
	}

	public final void buildFriendMenu() {
		MenuItem entry;
		InnerList children;

		// A new list is built on each call, and callers remove the old one from children.
		friendMenu = new ScrollForm();
		friendMenu.setWidth(innerWidth);
		friendMenu.closeOnEmpty = true;
		friendMenu.active = false;
		friendMenu.listener = this;

		for (int i = 0; i < friends.size(); ++i) {
			FriendEntry friend = (FriendEntry) friends.elementAt(i);

			entry = new TextAreaListItem();
			UiUtil.log("---------------" + friend.message);
			((TextAreaListItem) entry).width = friendMenu.innerWidth;

			children = new InnerList();
			children.padRight = 5;
			children.padTop = 2;
			children.padBottom = 2;
			children.font = UiUtil.defaultFont;
			children.clipEnabled = false;

			((TextAreaListItem) entry).attachContent(children);
			UiUtil.appendWrappedText(children, friend.message, children.innerWidth, 0);
			children.active = false;
			children.selectIndex(0);

			((TextAreaListItem) entry).attachContent(children);
			friendMenu.addItem(entry);
			((TextAreaListItem) entry).attachContent(children);
		}

		// An empty page gets a placeholder padded by width / 40 (240 gives 6) instead of page
		// controls.
		if (friends.size() == 0) {
			entry = UiUtil.createEmptyItem(friendMenu.innerWidth,
					(byte) (this.width / 40));
			friendMenu.addItem(entry);
		} else {
			UiUtil.addPageControls(friendMenu, this.width, scrollMin, scrollMax);
		}

		// Height runs from contentTop down to innerHeight + 25, e.g. 280 + 25 - 98 = 207.
		friendMenu.setBounds(innerX, contentTop, innerWidth,
				innerHeight + 25 - contentTop);
		friendMenu.active = false;
	}

	public final void buildGameMenu() {
		MenuItem entry;
		InnerList list;
		IconItem iconEntry;

		gameMenu = new ScrollForm();
		gameMenu.setWidth(innerWidth);
		gameMenu.closeOnEmpty = true;
		gameMenu.active = false;
		gameMenu.listener = this;

		for (int i = 0; i < games.size(); i++) {
			GameInfo game = (GameInfo) games.elementAt(i);

			UiUtil.log("this is listBind_TA_Game");

			// The first game row carries the avatar scaled to 35 by 35; loadGames sets avatarImage
			// whenever games is non-empty, so it is present here.
			if (i == 0) {
				entry = iconEntry = new IconItem();
				iconEntry.padding = 6;
				iconEntry.iconX = 0;
				iconEntry.labelX = 0;
				iconEntry.highlighted = false;
				iconEntry.labelGap = 0;
				iconEntry.setIcon(UiUtil.scaleImage(this.avatarImage, 35, 35));
				iconEntry.width = gameMenu.innerWidth;

				list = new InnerList();
				list.padLeft = 0;
				list.padRight = 5;
				list.padTop = 2;
				list.padBottom = 2;
				list.itemGap = 0;
				list.font = UiUtil.defaultFont;
				list.clipEnabled = false;

				iconEntry.setLabel(list);
			} else {
				entry = new TextAreaListItem();
				((TextAreaListItem) entry).gap = 6;
				((TextAreaListItem) entry).indent = 0;

				UiUtil.log("this is listBind_TA_Game");

				((TextAreaListItem) entry).width = gameMenu.innerWidth;

				list = new InnerList();

				list.padRight = 5;
				list.padTop = 6;
				list.padBottom = 6;
				list.itemGap = 0;
				list.font = UiUtil.defaultFont;
				list.clipEnabled = false;

				((TextAreaListItem) entry).attachContent(list);
			}

			// Each row holds the title wrapped in blue, an empty line, then the download link
			// appended inline and registered as selectable.
			UiUtil.appendWrappedText(list, game.title, list.innerWidth, 0x59A9DE);

			MenuItem downloadBtn = new MenuItem(0xFD0000, "下载", list.font);

			list.addText("");
			list.appendInline(downloadBtn);
			list.visibleItems.addElement(list.itemList.lastElement());
			list.active = false;
			list.selectIndex(0);
			if (i == 0) {
				((IconItem) entry).setLabel(list);
				gameMenu.addItem(entry);
				((IconItem) entry).setLabel(list);
			} else {
				((TextAreaListItem) entry).attachContent(list);
				gameMenu.addItem(entry);
				((TextAreaListItem) entry).attachContent(list);
			}
		}

		if (games.size() == 0) {
			entry = UiUtil.createEmptyItem(gameMenu.innerWidth,
					(byte) (this.width / 40));
			gameMenu.addItem(entry);
		} else {
			UiUtil.addPageControls(gameMenu, this.width, gameScrollMin,
					gameScrollMax);
		}

		gameMenu.setBounds(innerX, contentTop, innerWidth,
				innerHeight + 25 - contentTop);
		gameMenu.active = false;
	}

	private void loadFriendPage() {
		GameApp.beginBusy();
		new FriendPageLoader(this).start();
	}

	private void loadGamePage() {
		GameApp.beginBusy();
		new GamePageLoader(this).start();
	}

	public final void onBack() {
		// Returns to the screen that matches pageKey; any other key leaves pendingIndex unchanged.
		if (pageKey == "好友首页") {
			GameApp.instance.pendingIndex = 5;
		} else if (pageKey == "好友搜索结果") {
			GameApp.instance.pendingIndex = 53;
		} else if (pageKey == "成就排行") {
			GameApp.instance.pendingIndex = 2;
		}
	}

	/**
	 * Package hook for the activity loader; it refills friends and the page counters but does not
	 * rebuild the list.
	 */
	static void reloadFriends(PlayerPage tapage) {
		tapage.loadFriends();
	}

	static void loadGames(PlayerPage tapage) {
		// Fetches a games page and updates the counters as loadFriends does. The avatar is fetched
		// from the first game's url only while avatarImage is null, and an exception or a null
		// image falls back to panelBackground.
		tapage.games = GameApp.getUserGameList(session.userId,
				tapage.gamePageNo, tapage.gamePageSize);
		tapage.gameScrollMin = GameApp.totalPages;
		tapage.gameScrollMax = GameApp.currentPage;
		tapage.gamePageNo = tapage.gameScrollMax;
		Image avatarLoaded;
		UiUtil.log("!!!!" + tapage.games.size());

		if (tapage.games.size() > 0 && tapage.avatarImage == null) {
			String url = ((GameInfo) tapage.games.elementAt(0)).url;
			try {
				avatarLoaded = GameApp.loadImage(url);
			} catch (Exception e) {
				avatarLoaded = null;
			}
			if (avatarLoaded != null) {
				tapage.avatarImage = avatarLoaded;
			} else {
				tapage.avatarImage = GameApp.panelBackground;
			}
		}
	}
}
