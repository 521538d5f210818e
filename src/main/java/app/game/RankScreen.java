/*
 * leaderboard screen with two tabs, overall and friend ranking. The constructor fetches the first
 * overall page synchronously and builds a scroll form of rows, each an InnerList with rank, name,
 * date, score and, for other players, a challenge button. Picking a tab rebuilds that tab's form;
 * paging buttons start a loader thread that refetches and rebuilds. update moves focus between the
 * tab bar and the active form, and choosing a challenge fills NewChallengeScreen's statics and
 * requests screen 0x20.
 */
package app.game;

import java.util.Vector;

public final class RankScreen extends MenuScreen {
	/**
	 * scrollX and scrollY are not offsets: loadFriendData stores the friend list's total page
	 * count and current page in them for the paging controls.
	 */
	private int pageIndex = 1, pageSize = 10, scrollX, scrollY;
	/**
	 * the overall page number is static, shared by every RankScreen, and loadRankData replaces it
	 * with the page GameApp reports.
	 */
	public static int pageStart = 1;
	private static int defaultPageSize = 10;
	/**
	 * totalCount takes GameApp.totalPages and friendCount GameApp.currentPage for the overall
	 * list; both feed its paging controls.
	 */
	public static int totalCount, friendCount;
	public static String boardId;
	public Vector friends;
	public static Vector rankList;
	public ItemList rankWidget, friendWidget;
	private ItemList tabWidget;
	public static String subtitle;
	/**
	 * listTop starts at the screen's y and moves down by listGap (25) past the tab bar, so both
	 * forms begin below the tabs.
	 */
	private int listTop = 0, listGap = 25;

	public RankScreen() {
		title = subtitle;
		layoutMode = 3;
		innerY = y;
		loadRankData();

		font = UiUtil.font;

		listTop = y;

		tabWidget = createMenuPanel("总排名", "好友排名", x, listTop, width, listGap, 0);
		tabWidget.listener = this;
		tabWidget.active = true;
		tabWidget.selectFirst();
		listTop += listGap;

		buildRankPage();
		addItem(this.rankWidget);
		rankWidget.listener = this;
		rankWidget.active = false;
	}

	private void buildFriendPage() {
		friendWidget = new ScrollForm();
		friendWidget.setWidth(innerWidth);
		friendWidget.closeOnEmpty = true;
		friendWidget.active = false;
		friendWidget.listener = this;
		// form height leaves room for the tab bar plus 28 px: e.g. height 300 gives 300 - 25 - 25
		// - 3 = 247.
		friendWidget.setBounds(innerX, listTop, innerWidth, height - listGap - 25 - 3);

		int size = friends.size();
		for (int i = 0; i < size; i++) {
			UserInfo user = (UserInfo) friends.elementAt(i);
			TextAreaListItem wrap = new TextAreaListItem();

			UiUtil.log("++++++++++++============" + friends.size());
			wrap.width = rankWidget.innerWidth;

			InnerList inner = new InnerList();

			inner.padRight = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.font;
			inner.clipEnabled = false;

			wrap.attachContent(inner);

			// a missing or empty name is replaced in the shared UserInfo itself, so the change
			// outlives this form.
			if (user.userName == null || user.userName.length() == 0) {
				user.userName = "游客";
			}

			inner.addTextWithAlign(user.rank + "." + user.userName, 0);
			inner.addRightAligned(UiUtil.formatDate(user.achieveText), 0);
			inner.addTextWithAlign("  分数:" + user.score, 0);

			// no challenge button on the player's own entry
			if (!user.userId.equals(GameApp.currentUser.userId)) {
				// the challenge button is appended to visibleItems so the row can select it;
				// onItemEvent starts a challenge only when index 0 is selected.
				inner.addIfFits("发起挑战", 0x0059A9DE);
				inner.visibleItems.addElement(inner.itemList.lastElement());
			}

			wrap.attachContent(inner);
			friendWidget.addItem(wrap);
			wrap.attachContent(inner);
		}

		// an empty page gets a placeholder; otherwise the paging controls receive the friend
		// list's total and current page.
		if (size == 0) {
			friendWidget.addItem(UiUtil.createEmptyItem(friendWidget.innerWidth, (byte) (width / 40)));
		} else {
			UiUtil.addPageControls(friendWidget, width, scrollX, scrollY);
		}
	}

	private void buildRankPage() {
		rankWidget = new ScrollForm();
		rankWidget.setWidth(innerWidth);
		rankWidget.closeOnEmpty = true;
		rankWidget.active = false;
		rankWidget.listener = this;
		rankWidget.setBounds(innerX, listTop, innerWidth, height - listGap - 25 - 3);

		int size = rankList.size();

		for (int i = 0; i < size; i++) {
			UserInfo user = (UserInfo) rankList.elementAt(i);
			TextAreaListItem wrap = new TextAreaListItem();

			wrap.width = rankWidget.innerWidth;

			InnerList inner = new InnerList();

			inner.padRight = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.font;
			inner.clipEnabled = false;

			wrap.attachContent(inner);

			if (user.userName == null || user.userName.length() == 0) {
				user.userName = "游客";
			}

			inner.addTextWithAlign(user.rank + "." + user.userName, 0);
			inner.addRightAligned(UiUtil.formatDate(user.achieveText), 0);
			inner.addTextWithAlign("  分数:" + user.score, 0);

			// no challenge button on the player's own entry
			if (!user.userId.equals(GameApp.currentUser.userId)) {
				inner.addIfFits("发起挑战", 0x0059A9DE);
				inner.visibleItems.addElement(inner.itemList.lastElement());
			}

			wrap.attachContent(inner);
			rankWidget.addItem(wrap);
			wrap.attachContent(inner);
		}

		if (size == 0) {
			rankWidget.addItem(UiUtil.createEmptyItem(rankWidget.innerWidth, (byte) (width / 40)));
		} else {
			UiUtil.addPageControls(rankWidget, width, totalCount, friendCount);
		}
	}

	/**
	 * fetches defaultPageSize (10) rows starting at pageStart, then copies GameApp's total and
	 * current page, so pageStart follows the page actually returned.
	 */
	private static void loadRankData() {
		rankList = GameApp.getHighScores(pageStart, defaultPageSize);

		totalCount = GameApp.totalPages;
		friendCount = GameApp.currentPage;
		pageStart = GameApp.currentPage;

		UiUtil.log("TOP>SIZE+++++++" + rankList.size());
	}

	public final void onItemEvent(Object item, int event) {
		super.onItemEvent(item, event);

		// tab 0 swaps in a freshly built overall form; tab 1 swaps in a friend form, or only
		// starts the friend loader while friends is still null.
		if (item == tabWidget) {
			if (tabWidget.selectedIndex == 0) {
				if (rankList == null) {
					reloadRankPage();
				}

				children.removeElement(friendWidget);
				children.removeElement(rankWidget);

				buildRankPage();
				children.addElement(rankWidget);

				if (friendWidget != null) {
					friendWidget.active = false;
				}

				rankWidget.active = false;
				rankWidget.selectIndex(-1);
			} else {
				if (tabWidget.selectedIndex == 1) {
					if (friends == null) {
						reloadFriendPage();
					} else {
						children.removeElement(rankWidget);
						children.removeElement(friendWidget);

						buildFriendPage();
						children.addElement(friendWidget);

						friendWidget.active = false;

						if (rankWidget != null) {
							rankWidget.active = false;
						}

						friendWidget.selectIndex(-1);
					}
				}
			}
		} else {
			if (item == friendWidget) {
				MenuItem selected = friendWidget.getSelectedItem();
				// in state 1 the selected button's text picks the direction: 上一页 pages back and
				// any other label pages forward.
				switch (selected.state) {
					case 0:
						if (!(selected instanceof TextAreaListItem)) {
							break;
						}
						TextAreaListItem area = (TextAreaListItem) selected;
						// a challenge needs a selectable entry with index 0 chosen; the friend is
						// found by the form's selected index, since rows were added in list order.
						if (!(area.content.visibleItems.size() == 0 || area.content.selectedIndex != 0)) {
							UserInfo target = (UserInfo) friends.elementAt(friendWidget.selectedIndex);
							NewChallengeScreen.returnState = 0xc;
							NewChallengeScreen.titleText = target.userId;
							NewChallengeScreen.selectedId = boardId;
							GameApp.instance.pendingIndex = 0x20;
						}
						break;
					case 1:
						if (!(selected instanceof TextAreaListItem)) {
							break;
						}
						TextAreaListItem pager = (TextAreaListItem) selected;
						if (pager.content.selectedIndex != -1) {
							String btn = ((MenuItem) pager.content.visibleItems.elementAt(pager.content.selectedIndex)).text;
							if (btn.equals("上一页")) {
								// friend paging moves the instance pageIndex, read by
								// loadFriendData on the loader thread; overall paging moves the
								// static pageStart.
								pageIndex--;
								reloadFriendPage();
							} else {
								pageIndex++;
								reloadFriendPage();
							}
						}
						break;
				}
			} else if (item == rankWidget) {
				MenuItem selected = rankWidget.getSelectedItem();
				switch (selected.state) {
					case 0:
						if (!(selected instanceof TextAreaListItem)) {
							break;
						}
						TextAreaListItem area = (TextAreaListItem) selected;
						UiUtil.log("##################:" + area.content.selectedIndex);
						if (!(area.content.visibleItems.size() == 0 || area.content.selectedIndex != 0)) {
							UserInfo target = (UserInfo) rankList.elementAt(rankWidget.selectedIndex);
							NewChallengeScreen.returnState = 0xc;
							NewChallengeScreen.titleText = target.userId;
							NewChallengeScreen.selectedId = boardId;
							GameApp.instance.pendingIndex = 0x20;
						}
						break;
					case 1:
						if (selected instanceof TextAreaListItem) {
							TextAreaListItem pager = (TextAreaListItem) selected;
							if (pager.content.selectedIndex != -1) {
								String btn = ((MenuItem) pager.content.visibleItems.elementAt(pager.content.selectedIndex)).text;
								if (btn.equals("上一页")) {
									pageStart--;
									reloadRankPage();
								} else {
									pageStart++;
									reloadRankPage();
								}
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * both reloads set the busy state and return at once, leaving fetch and rebuild to the loader
	 * thread.
	 */
	private void reloadRankPage() {
		GameApp.beginBusy();
		new RankPageLoader(this).start();
	}

	private void reloadFriendPage() {
		GameApp.beginBusy();
		new FriendRankLoader(this).start();
	}

	public final void update() {
		super.update();

		if (tabWidget.active) {
			tabWidget.update();
			// after the tab bar has handled the key, action 6 hands focus to the selected tab's
			// form and selects its first row.
			switch (GameCanvas.actionCode) {
				case 6:
					if (tabWidget.selectedIndex == 0) {
						tabWidget.active = false;
						rankWidget.active = true;
						rankWidget.selectFirst();
					} else if (tabWidget.selectedIndex == 1) {
						tabWidget.active = false;
						friendWidget.active = true;
						friendWidget.selectFirst();
					}
			}
		} else {
			if (rankWidget != null && rankWidget.active) {
				switch (GameCanvas.actionCode) {
					case 1:
						// moving up from the first row returns focus to the tabs
						if (rankWidget.selectedIndex == 0) {
							if (rankWidget.getSelectedItem() instanceof TextAreaListItem) {
								TextAreaListItem area = (TextAreaListItem) rankWidget.getSelectedItem();
								area.content.active = false;
								area.content.selectIndex(-1);
							}
							tabWidget.active = true;
							rankWidget.active = false;
							rankWidget.selectIndex(-1);
							// returning skips the form's own update, so this key is not also
							// handled as a move inside the form.
							return;
						}
				}
				rankWidget.update();
			} else if (friendWidget != null && friendWidget.active) {
				switch (GameCanvas.actionCode) {
					case 1:
						if (friendWidget.selectedIndex == 0) {
							if (friendWidget.getSelectedItem() instanceof TextAreaListItem) {
								TextAreaListItem area = (TextAreaListItem) friendWidget.getSelectedItem();
								area.content.active = false;
								area.content.selectIndex(-1);
							}
							tabWidget.active = true;
							friendWidget.active = false;
							friendWidget.selectIndex(-1);
							return;
						}
				}
				friendWidget.update();
			}
		}
	}

	public final void onShow() {
		super.onShow();
	}

	public final void onPointerReleased() {
		super.onPointerReleased();
	}

	public final void onBack() {
		if (GameApp.showLeaderboards) {
			GameApp.instance.pendingIndex = 1;
		} else {
			GameApp.instance.pendingIndex = 0;
		}
	}

	/**
	 * package-level hooks that let the loader threads run this class's private load and build
	 * steps.
	 */
	static void reloadData() {
		loadRankData();
	}

	static void rebuildRankPage(RankScreen screen) {
		screen.buildRankPage();
	}

	/**
	 * fetches friend scores for pageIndex and pageSize, stores total and current page in scrollX
	 * and scrollY, and moves pageIndex to the reported page.
	 */
	static void loadFriendData(RankScreen screen) {
		screen.friends = GameApp.getFriendsScores(screen.pageIndex, screen.pageSize);
		screen.scrollX = GameApp.totalPages;
		screen.scrollY = GameApp.currentPage;
		screen.pageIndex = screen.scrollY;
	}

	static void rebuildFriendPage(RankScreen screen) {
		screen.buildFriendPage();
	}
}
