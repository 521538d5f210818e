/*
 * Friends screen with an add-friend button, a two-tab header switching between the friend list and
 * pending requests, and a scroll form below showing the chosen tab's page. Focus is one of three
 * states held in flags: addButton.selected, tabMenu.active, or one list's active flag. update
 * routes key input to whichever has focus, and onItemEvent acts on selections. Page data comes
 * from GameApp, which also reports page numbers; reloads run on LoadFriendsTask or
 * LoadRequestsTask threads after GameApp.beginBusy. The static selected field carries the chosen
 * user to the confirm dialogs.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class FriendScreen extends MenuScreen {
	private ItemList tabMenu;
	public ItemList friendMenu;
	public ItemList requestMenu;
	private Button addButton;
	/**
	 * Requested page number and size per list; each index is overwritten with the page GameApp
	 * reports after a load.
	 */
	private int pageIndex,pageSize,requestPageIndex,requestPageSize;
	/**
	 * Hold GameApp.totalPages and currentPage from the last load of each list, passed on to
	 * addPageControls.
	 */
	private int startX,total,requestStart,requestTotal;
	public Vector friends;
	private Vector requests;
	/**
	 * Running layout y: content top plus 2, then pushed below the button and the 25-pixel tab bar;
	 * both lists start here.
	 */
	private int baseY;
	public FriendScreen() {
		title = "好友";
		layoutMode = 2;
		pageIndex=1;
		pageSize=10;
		requestPageIndex=1;
		requestPageSize=10;
		// Friend data must exist before buildFriendMenu below, which builds rows from friends.
		loadFriendPage();
		font = UiUtil.defaultFont;
		baseY = innerY;
		baseY += 2;
		addButton = new Button("添加好友", UiUtil.buttonFont,
				UiUtil.buttonFont.stringWidth("添加好友"));
		// Centers the button horizontally in the content area.
		addButton.x = innerX + (innerWidth - addButton.width) / 2;
		addButton.y = baseY;
		addButton.height = 21;
		addButton.selected = false;
		addButton.style = 1;
		addButton.font = UiUtil.buttonFont;
		addItem(addButton);
		baseY += addButton.height;
		baseY += 2;

		// The tab bar is 25 pixels high, matching the baseY step below.
		tabMenu = createMenuPanel("好友列表", "好友请求", innerX, baseY,
				innerWidth, 25, 6);

		tabMenu.active = true;
		tabMenu.selectFirst();
		baseY += 25;
		buildFriendMenu();
		// Only the friend list is built now; requestMenu stays null until the request tab is first
		// chosen.
		addItem(friendMenu);
		friendMenu.active = false;

	}

	// Load the friend info in current page.
	private void loadFriendPage() {
		friends = GameApp.getFriendList(pageIndex, pageSize); // show no more
																// than
		// ten items.
		startX = GameApp.totalPages;
		total = GameApp.currentPage;
		pageIndex = total;

	}

	public static UserInfo selected = null; // the currently selected friend.

	public final void update() {
		super.update();

		// While the button has focus, DOWN hands focus back to the tabs and FIRE lets the button
		// handle the press.
		if (addButton.selected) {
			switch (GameCanvas.gameAction) {
			case Canvas.DOWN:
				addButton.selected = false;
				tabMenu.active = true;
				return;
			case Canvas.FIRE:
				addButton.update();
				return;
			}
		} else if (tabMenu.active) {
			tabMenu.update();
			// actionCode 1 hands focus to the button; 6 hands it to the list matching the selected
			// tab.
			switch (GameCanvas.actionCode) {
			case 1:
				addButton.selected = true;
				tabMenu.active = false;
				return;
			case 6:

				if (tabMenu.selectedIndex == 0) {
					addButton.selected = false;
					tabMenu.active = false;
					friendMenu.active = true;
					friendMenu.selectFirst();
				} else if (tabMenu.selectedIndex == 1) {
					addButton.selected = false;
					tabMenu.active = false;
					requestMenu.active = true;
					requestMenu.selectFirst();
				}
				return;
			}
		} else if (friendMenu != null && friendMenu.active) {

			// On actionCode 1 at the first row, or with no visible items, focus goes back to the
			// tabs and the selection is reset to -1 and then clamped.
			if (GameCanvas.actionCode == 1) {
				if (friendMenu.selectedIndex == 0
						|| friendMenu.visibleItems.size() == 0) {
					tabMenu.active = true;
					friendMenu.active = false;
					((TextAreaListItem) friendMenu.getSelectedItem()).content.active = false;
					friendMenu.selectedIndex = -1;
					friendMenu.clampSelection();
					return;
				}
			}

			// Any other input is handled by the list itself.
			friendMenu.update();
			return;
		} else if (requestMenu != null && requestMenu.active) {

			if (GameCanvas.actionCode == 1) {
				if (requestMenu.selectedIndex == 0
						|| requestMenu.visibleItems.size() == 0) {
					tabMenu.active = true;
					requestMenu.active = false;
					((TextAreaListItem) requestMenu.getSelectedItem()).content.active = false;
					requestMenu.selectedIndex = -1;
					requestMenu.clampSelection();
					return;
				}
			}

			requestMenu.update();
			return;
		}

	}

	public final void onItemEvent(Object baseitem, int event) {
		// The superclass sees the event first; the sender then decides the action.
		super.onItemEvent(baseitem, event);
		if (baseitem == addButton) {
			// Requests a screen change by setting GameApp's pendingIndex.
			GameApp.instance.pendingIndex = 52;
		} else if (baseitem == tabMenu) {
			if (tabMenu.selectedIndex == 0) {
				// Tab 0 rebuilds the friend list from the already loaded friends without a fetch
				// and swaps it into children in place of either list.
				children.removeElement(requestMenu);
				children.removeElement(friendMenu);
				buildFriendMenu();
				children.addElement(friendMenu);
				friendMenu.active = false;
				if (requestMenu != null)
					requestMenu.active = false;

			} else if (tabMenu.selectedIndex == 1) {
				// The first switch to requests has no data, so it loads through LoadRequestsTask;
				// later switches rebuild from the cached requests.
				if (requestMenu == null) {
					loadRequestsAsync();
				} else {
					children.removeElement(friendMenu);
					children.removeElement(requestMenu);
					buildRequestMenu();
					children.addElement(requestMenu);
					friendMenu.active = false;
					requestMenu.active = false;
				}
			}

		} else if (baseitem == friendMenu) {
			MenuItem li = friendMenu.getSelectedItem();
			// In state 0 the selected row index is used directly as an index into friends; in
			// state 1 the row is treated as page controls whose inner item is checked by its text.
			switch (li.state) {
			case 0:
				selected = (UserInfo) friends.elementAt(friendMenu.selectedIndex);

				TextAreaListItem listitem = (TextAreaListItem) friendMenu
						.getSelectedItem();
				// Inner items were registered in the order 发信息, 查看, 删除, so inner indices 0, 1 and
				// 2 mean message, view and delete.
				if (listitem.content.selectedIndex == 0) {
					// The target screen reads its chosen user from a static field, so it is set
					// before the screen switch.
					ComposeMessageScreen.recipient = (UserInfo) friends
							.elementAt(friendMenu.selectedIndex);
					GameApp.instance.pendingIndex = 9;

				} else if (listitem.content.selectedIndex == 1) {
					UiUtil.log("...............xiang xi ye............");
					PlayerPage.session = (UserInfo) friends
							.elementAt(friendMenu.selectedIndex);
					PlayerPage.pageKey="好友首页";
					GameApp.instance.pendingIndex = 111;
					UiUtil.log("...............xiang xi ye............");

				} else if (listitem.content.selectedIndex == 2) {
					selected = (UserInfo) friends
							.elementAt(friendMenu.selectedIndex);

					// Deletion goes through a confirm dialog placed in GameApp.screens[1];
					// selected was set just above.
					DeleteFriendDialog confirm = new DeleteFriendDialog(this);
					confirm.setMessage("确认删除?");
					GameApp.screens[1] = confirm;
				}

				return;
			case 1:
				listitem = (TextAreaListItem) li;
				if (listitem.content.selectedIndex != -1) {

					// Previous page is recognized by the text 上一页; any other item counts as next
					// page.
					if (((MenuItem) listitem.content.visibleItems
							.elementAt(listitem.content.selectedIndex)).text
							.equals("上一页")) {
						UiUtil.log("...prePage");
						pageIndex--;

					} else {
						UiUtil.log("...nextPage");
						pageIndex++;

					}
					// Only the index changes here; the page itself is fetched on the background
					// task.
					loadFriendsAsync();
				}
				return;

			}
		} else if (baseitem == requestMenu) {
			MenuItem li = requestMenu.getSelectedItem();
			switch (li.state) {
			case 0:
				selected = (UserInfo) requests.elementAt(requestMenu.selectedIndex);

				TextAreaListItem listitem = (TextAreaListItem) requestMenu
						.getSelectedItem();
				if (listitem.content.selectedIndex == 0) {
					// Accepting calls GameApp directly, then reloads the request page in the
					// background.
					GameApp.acceptFriend(selected.userId);
					loadRequestsAsync();
				}else if (listitem.content.selectedIndex == 1) {
					// Ignoring first asks for confirmation; IgnoreConfirmDialog calls
					// ignoreRequest with selected if the user confirms.
					IgnoreConfirmDialog ignoreConfirm = new IgnoreConfirmDialog(this);
					ignoreConfirm.setMessage("确认忽略?");
					GameApp.screens[1] = ignoreConfirm;
				}

				return;
			case 1:
				listitem = (TextAreaListItem) li;
				if (listitem.content.selectedIndex != -1) {
					if (((MenuItem) listitem.content.visibleItems
							.elementAt(listitem.content.selectedIndex)).text
							.equals("上一页")) {
						UiUtil.log("...prePage");
						requestPageIndex--;

					} else {
						UiUtil.log("...nextPage");
						requestPageIndex++;
					}
					loadRequestsAsync();
				}

				return;
			}

		}

	}

	/**
	 * Builds a fresh friend list from friends: each row is an InnerList with nickname, location
	 * and three blue actions added to visibleItems, which onItemEvent indexes by the inner
	 * selectedIndex. It ends with page controls or an empty placeholder, and the list spans from
	 * baseY down.
	 */
	public final void buildFriendMenu() {

		friendMenu = new ScrollForm();
		friendMenu.setWidth(innerWidth);
		friendMenu.closeOnEmpty = true;
		friendMenu.active = false;
		friendMenu.listener = this;
		for (int i = 0; i < friends.size(); i++) {
			UserInfo ci = (UserInfo) friends.elementAt(i);
			TextAreaListItem ti = new TextAreaListItem();
			ti.width = friendMenu.innerWidth;
			InnerList menu = new InnerList();
			menu.padLeft = 5;
			menu.padBottom = 2;
			menu.padTop = 2;
			menu.font = UiUtil.defaultFont;
			menu.clipEnabled = false;
			ti.attachContent(menu);

			menu.addTextWithAlign(ci.nickname, 0);

			// A nickname at least half the screen width minus 10 wide pushes the location onto its
			// own line; otherwise the location sits inline at the row's midpoint. Example: width
			// 240 gives a 110-pixel threshold.
			if (UiUtil.defaultFont.stringWidth(ci.nickname) >= width / 2 - 10)
				menu.addTextWithAlign(ci.province + ci.city, 0);
			else {
				menu.addInlineAligned(ci.province + ci.city, 0).x = friendMenu.innerWidth / 2;
			}

			menu.visibleItems.addElement(menu.addTextWithAlign("发信息", 0x59A9DE));
			MenuItem mi = new MenuItem(0x59A9DE, "查看", menu.font);
			menu.appendInline(mi);
			// Inline actions get an extra gap, 5 pixels on screens narrower than 200 and 10
			// otherwise.
			if(width<200)
				mi.x+=5;
			else
				mi.x+=10;
			menu.visibleItems.addElement(menu.itemList.lastElement());
			mi = new MenuItem(0x59A9DE, "删除", menu.font);
			menu.appendInline(mi);
			if(width<200)
				mi.x+=5;
			else
				mi.x+=10;
			menu.visibleItems.addElement(menu.itemList.lastElement());
			menu.active = false;
			menu.selectIndex(0);
			ti.attachContent(menu);
			friendMenu.addItem(ti);
			ti.attachContent(menu);
		}
		if (friends.size() == 0) {

			friendMenu.addItem(UiUtil.createEmptyItem(friendMenu.innerWidth, (byte) (width / 40)));
		} else {
			UiUtil.addPageControls(friendMenu, width, startX, total);
		}

		friendMenu.setBounds(innerX, baseY, innerWidth,
				innerHeight + 25 - baseY);
		friendMenu.active = false;

	}

	/**
	 * Same layout as buildFriendMenu for requests, with the location always inline at the midpoint
	 * and two actions, 添加 at inner index 0 and 拒绝 at index 1, as onItemEvent expects. Row widths
	 * are read from friendMenu, which the constructor builds first.
	 */
	public final void buildRequestMenu() {

		requestMenu = new ScrollForm();
		requestMenu.setWidth(innerWidth);
		requestMenu.closeOnEmpty = true;
		requestMenu.active = false;
		requestMenu.listener = this;
		for (int i = 0; i < requests.size(); i++) {
			UserInfo ci = (UserInfo) requests.elementAt(i);
			TextAreaListItem ti = new TextAreaListItem();
			ti.width = friendMenu.innerWidth;
			InnerList inner = new InnerList();
			inner.padLeft = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.defaultFont;
			inner.clipEnabled = false;
			ti.attachContent(inner);

			inner.addTextWithAlign(ci.nickname, 0);

			inner.addInlineAligned(ci.province + ci.city, 0).x = friendMenu.innerWidth / 2;

			inner.visibleItems.addElement(inner.addTextWithAlign("添加", 0x59A9DE));
			MenuItem mi = new MenuItem(0x59A9DE, "拒绝", inner.font);
			inner.appendInline(mi);
			mi.x = requestMenu.innerWidth / 2;
			inner.visibleItems.addElement(inner.itemList.lastElement());
			inner.active = false;
			inner.selectIndex(0);
			ti.attachContent(inner);
			requestMenu.addItem(ti);
			ti.attachContent(inner);
		}
		if (requests.size() == 0) {

			requestMenu.addItem(UiUtil.createEmptyItem(requestMenu.innerWidth, (byte) (width / 40)));
		} else {
			UiUtil.addPageControls(requestMenu, width, requestStart, requestTotal);
		}
		requestMenu.setBounds(innerX, baseY, innerWidth,
				innerHeight + 25 - baseY);
		requestMenu.active = false;

	}

	/**
	 * Marks the app busy, then fetches on a separate LoadFriendsTask thread so the update loop
	 * keeps running.
	 */
	private void loadFriendsAsync() {
		GameApp.beginBusy();
		new LoadFriendsTask(this).start();
	}

	private void loadRequestsAsync() {
		GameApp.beginBusy();
		new LoadRequestsTask(this).start();
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}

	/**
	 * Static bridge that reloads the friend page from outside the class.
	 */
	static void reloadFriends(FriendScreen friendscreen) {
		friendscreen.loadFriendPage();

	}

	// Loads the current page of friend requests.
	static void loadRequestPage(FriendScreen friendscreen) {
		friendscreen.requests = GameApp.getFriendApplyList(
				friendscreen.requestPageIndex, friendscreen.requestPageSize);
		friendscreen.requestStart = GameApp.totalPages;
		friendscreen.requestTotal = GameApp.currentPage;
		// As with friends, requestPageIndex becomes the page GameApp reports.
		friendscreen.requestPageIndex = friendscreen.requestTotal;

	}

	/**
	 * Ignores the user's request through GameApp, then reloads requests in the background.
	 */
	static void ignoreRequest(FriendScreen friendscreen, UserInfo userinfo) {
		GameApp.ignoreFriend(userinfo.userId);
		friendscreen.loadRequestsAsync();

	}

}
