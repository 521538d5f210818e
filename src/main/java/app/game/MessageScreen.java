/*
 * Message screen with a hidden send button, a two-tab bar and one scrolling list at a time: either
 * the user's paged messages or system messages. Message data and paging counters live in static
 * fields, and reloads run on background threads started right after GameApp.beginBusy. The list
 * builders turn the cached vectors into rows. update moves focus between the send button, the tab
 * bar and the active list. onItemEvent turns selections into viewing, deleting, paging or tab
 * switches, and messages with status 1 are kept as new through message ids stored with UiUtil.
 */
package app.game;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageScreen extends MenuScreen {
	/**
	 * Current page of the user's messages, shared by all instances; loadMessages overwrites it
	 * with the page GameApp reports.
	 */
	private static int myPage = 1;
	private static int defaultPageSize = 10;
	/**
	 * Holds GameApp.totalPages after loadMessages and is passed to addPageControls as the total
	 * page count for myList.
	 */
	private static int totalRows;
	/**
	 * Holds GameApp.currentPage after loadMessages, the same value as myPage, and is passed as the
	 * current page to the page controls.
	 */
	private static int totalCount;
	/**
	 * Requested page and page size for system messages; loadSystemMessages replaces page with the
	 * page GameApp reports.
	 */
	private int page = 1;
	private int pageSize = 10;
	/**
	 * scrollX and scrollY hold the total and current page counts of the last system-message load,
	 * not scroll offsets; they feed the system page controls.
	 */
	private int scrollX;
	private int scrollY;
	private ItemList tabBar;
	public ItemList myList;
	public ItemList systemList;
	public static Vector myMessages;
	public static Vector systemMessages;
	/**
	 * Full system-message list, shown once showingMore is set; systemMessages holds the default
	 * list.
	 */
	public static Vector allSystemMessages;
	/**
	 * Message picked by the last list event; onItemEvent clears it at the start of every event and
	 * deleteSelected acts on it.
	 */
	public static MessageRecord selected = null;
	/**
	 * Starts false and is only ever set to true, by the view-more row; it picks which system
	 * vector is fetched and shown, and whether page controls or the view-more row end the list.
	 */
	private boolean showingMore = false;
	private Button sendButton;
	/**
	 * Maps a stored message id to its Integer record position, as loaded by UiUtil.loadMessageIds;
	 * reloaded after each write or delete.
	 */
	private static Hashtable messageIds;
	/**
	 * Running y coordinate of the layout; once the constructor finishes it is the top edge of both
	 * message lists.
	 */
	private int listY;
	
	public MessageScreen() {
		layoutMode = 2;
		title = "消息";
		// Loads the first page before any list is built, because buildMyList reads
		// myMessages.size().
		loadMessages();
		font = UiUtil.defaultFont;
		// Worked layout with innerY = 30: button at 32, tab bar at 32 + 21 + 2 = 55, lists
		// starting at 55 + 25 = 80.
		listY = innerY;
		listY += 2;
		sendButton = new Button("发消息", UiUtil.font,
				UiUtil.font.stringWidth("发消息"));
		sendButton.style = 1;
		sendButton.x = innerX + (innerWidth - sendButton.width) / 2;
		sendButton.y = listY;
		sendButton.height = 21;
		sendButton.visible = false;
		addItem(sendButton);
		listY += sendButton.height;
		listY += 2;
		tabBar = createMenuPanel("我的消息", "系统消息", innerX, listY,innerWidth, 25,6);
		listY += 25;
		buildMyList();
		addItem(myList);
		myList.active = false;
	}
	
	
	
	/**
	 * Builds a fresh myList from the cached myMessages without fetching; callers that replace a
	 * list remove the old one from children first.
	 */
	public final void buildMyList() {
		myList = new ScrollForm();
		myList.setWidth(innerWidth);
		myList.closeOnEmpty = true;
		myList.active = false;
		myList.listener = this;
		for (int i = 0; i < myMessages.size(); ++i) {
			MessageRecord m = (MessageRecord) myMessages.elementAt(i);
	        TextAreaListItem row = new TextAreaListItem();
	        row.width = myList.innerWidth;
			InnerList inner = new InnerList();
			inner.padRight = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.defaultFont;
			inner.clipEnabled = false;
			row.attachContent(inner);
			// Status 1 marks a new message, which gets a check icon after the sender; apart from
			// that icon both branches build the same row.
			if (m.status == 1) {
				inner.addTextWithAlign(m.msgFrom, 0);
				ImageItem newImg = new ImageItem(GameApp.iconCheck);
				inner.appendInline(newImg);
				inner.addIfFits(UiUtil.formatDate(m.dateline), 0);
				inner.addTextWithAlign(UiUtil.previewLine(m.content, inner.innerWidth,inner.font), 0);
				// Only the view and delete links go into visibleItems, so content.selectedIndex 0
				// means view and 1 means delete in onItemEvent.
				MenuItem viewItem = inner.addTextWithAlign("查看", 5876190);
				inner.visibleItems.addElement(inner.itemList.lastElement());
				MenuItem del = new MenuItem(5876190, "删除", inner.font);
				inner.appendInline(del);
				// Puts the delete link 10 pixels to the right of the view link's end.
				del.x = viewItem.x + viewItem.width + 10;
				inner.visibleItems.addElement(inner.itemList.lastElement());
				inner.active = false;
				
			}else {
				inner.addTextWithAlign(m.msgFrom, 0);
				inner.addIfFits(UiUtil.formatDate(m.dateline), 0);
				inner.addTextWithAlign(UiUtil.previewLine(m.content, inner.innerWidth,inner.font), 0);
				MenuItem viewItem = inner.addTextWithAlign("查看", 5876190);
				inner.visibleItems.addElement(inner.itemList.lastElement());
				MenuItem del = new MenuItem(5876190, "删除", inner.font);
				inner.appendInline(del);
				del.x = viewItem.x + viewItem.width + 10;
				inner.visibleItems.addElement(inner.itemList.lastElement());
				inner.active = false;
			}
			
			inner.selectIndex(0);
			row.attachContent(inner);
			myList.addItem(row);
			row.attachContent(inner);
		}
		// An empty page gets a placeholder row and no page controls; otherwise page controls are
		// appended from the total and current page counts.
		if (myMessages.size() == 0) {
			TextAreaListItem noMsgRow = UiUtil.createEmptyItem(myList.innerWidth,(byte) (width / 40));
			myList.addItem(noMsgRow);
		} else {
			UiUtil.addPageControls(myList, width, totalRows, totalCount);
		}
		// Height runs from listY down to innerHeight + 25, so with innerHeight 200 and listY 80
		// the list is 145 pixels tall.
		myList.setBounds(innerX, listY, innerWidth, innerHeight + 25 - listY);
		myList.active = false;
	}
	
	
	/**
	 * Uses the same row layout as myList, but each row has a fixed sender label and no links, so
	 * choosing a row opens the message.
	 */
	private void buildSystemList() {
		systemList = new ScrollForm();
		systemList.setWidth(innerWidth);
		systemList.closeOnEmpty = true;
		systemList.active = false;
		systemList.listener = this;
		Vector list = showingMore ? allSystemMessages : systemMessages;
		int n = list.size();
		for (int i = 0; i < n; ++i) {
			MessageRecord m = (MessageRecord) list.elementAt(i);
	        TextAreaListItem row = new TextAreaListItem();
	        row.width = systemList.innerWidth;
			InnerList inner = new InnerList();
			inner.padRight = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.defaultFont;
			inner.clipEnabled = false;
			row.attachContent(inner);
			inner.addTextWithAlign("系统", 0);
			inner.addIfFits(UiUtil.formatDate(m.dateline), 0);
			inner.addTextWithAlign(UiUtil.previewLine(m.content, inner.innerWidth,inner.font), 0);
			inner.active = false;
			inner.selectIndex(0);
			row.attachContent(inner);
			systemList.addItem(row);
			row.attachContent(inner);
		}
		// In view-more mode the list ends with page controls built from scrollX and scrollY;
		// otherwise it ends with a single view-more row and has no paging.
		if (showingMore) {
			if (allSystemMessages.size() == 0) {
				TextAreaListItem noMsgRow = UiUtil.createEmptyItem(systemList.innerWidth,(byte) (width / 40));
				systemList.addItem(noMsgRow);
			} else {
				UiUtil.addPageControls(systemList, width, scrollX, scrollY);
			}
		} else {
			if (systemMessages.size() == 0) {
				// Even when there are no recent system messages, the view-more row still follows,
				// so the full list stays reachable.
				TextAreaListItem emptyRow = UiUtil.buildEmptyRowWithText(systemList.innerWidth,(byte) (width / 40), "没有最新的系统消息，请点击查看更多");
				systemList.addItem(emptyRow);
			}
			TextAreaListItem lastRow = new TextAreaListItem();
			// State 1 routes this row to the link-handling case of onItemEvent rather than the
			// message-opening case.
			lastRow.state = 1;
	        lastRow.width = systemList.innerWidth;
	        InnerList inner = new InnerList();
			inner.padRight = (byte) (width / 40);
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.defaultFont;
			inner.clipEnabled = false;
			lastRow.attachContent(inner);
			// The link is the only entry in visibleItems, so selecting it gives selectedIndex 0,
			// and its text is what onItemEvent matches.
			inner.addText("");
			inner.addInlineAligned("查看更多", 5876190);
			inner.visibleItems.addElement(inner.itemList.lastElement());
			lastRow.attachContent(inner);
			systemList.addItem(lastRow);
			lastRow.attachContent(inner);
		}
		systemList.setBounds(innerX, listY, innerWidth, innerHeight + 25 - listY);
		systemList.active = false;
	}
	
	
	/**
	 * Fetches page myPage of the user's messages into myMessages, records the page counts and
	 * syncs the new-message flags with the locally stored ids.
	 */
	private static void loadMessages() {
		MessageScreen.myMessages = GameApp.getMessageList(myPage,defaultPageSize);
		totalRows = GameApp.totalPages;
		// Chained assignment: both myPage and totalCount take GameApp.currentPage, so later paging
		// starts from the page GameApp actually returned.
		myPage = totalCount = GameApp.currentPage;
		Vector msgs = MessageScreen.myMessages;
		UiUtil.log("......handleMsgs..........1");
		messageIds = UiUtil.loadMessageIds();
		UiUtil.log("......handleMsgs..........2:" + messageIds.size());
		int n = msgs.size();
		for (int i = 0; i < n; ++i) {
			MessageRecord m = (MessageRecord) msgs.elementAt(i);
			// new messages are stored locally; stored ones stay marked as new
			if (m.status == 1 && !messageIds.containsKey(m.msgId)) {
				UiUtil.log("write...1:" + m.msgId);
				UiUtil.writeRecord(m.msgId);
				UiUtil.log("write...2");
			}else if (messageIds.containsKey(m.msgId)) {
					m.status = 1;	
			}
		}
		// Reloads the map so that ids written above have positions removeMessageById can look up.
		messageIds = UiUtil.loadMessageIds();
	}
	
	/**
	 * Focus is in one of three places: the visible send button, the active tab bar or the active
	 * list; each branch returns after handling the key, so one action is consumed per call.
	 */
	public final void update() {
		super.update();
		if (sendButton.visible) {
			// Action code 6 hides the button and returns focus to the tab bar instead of passing
			// the key to the button.
			if (GameCanvas.actionCode == 6) {
				sendButton.visible = false;
				tabBar.active = true;
				return;
			}
			sendButton.update();
			return;
		}
		if (tabBar.active) {
			// Action code 1 on the tab bar reveals the send button and moves focus to it.
			if (GameCanvas.actionCode == 1) {
				tabBar.active = false;
				sendButton.visible = true;
				return;
			}
			// Action code 6 enters the list that matches the selected tab and selects its first
			// row.
			if (GameCanvas.actionCode == 6) {
				if (tabBar.selectedIndex == 0) {
					tabBar.active = false;
					myList.active = true;
					myList.selectFirst();
					return;
				}
				if (tabBar.selectedIndex == 1) {
					tabBar.active = false;
					systemList.active = true;
					systemList.selectFirst();
					return;
				}
			} else if (GameCanvas.actionCode == 2 || GameCanvas.actionCode == 5) {
					tabBar.update();
					return;
				}
		} else {
			if (myList != null && myList.active) {
				// Action 1 on the first row, or an empty list, hands focus back to the tab bar;
				// the row content is deactivated and the selection reset to -1.
				if ((myList.selectedIndex == 0 && 
					 GameCanvas.actionCode == 1) || myList.itemList.size() == 0) {
					tabBar.active = true;
					myList.active = false;
					((TextAreaListItem) myList.getSelectedItem()).content.active = false;
					myList.selectedIndex = -1;
					myList.scrollToSelection();
					return;
				}
				myList.update();
				return;
			}
			// Same hand-back rule as for myList.
			if (systemList != null && systemList.active) {
				if ((systemList.selectedIndex == 0 && GameCanvas.actionCode == 1)|| systemList.itemList.size() == 0) {
					tabBar.active = true;
					systemList.active = false;
					((TextAreaListItem) systemList.getSelectedItem()).content.active = false;
					systemList.selectedIndex = -1;
					systemList.scrollToSelection();
					return;
				}
				systemList.update();
			}
		}
	}

	
	public final void onItemEvent(Object src, int ev) {
		super.onItemEvent(src, ev);
		// Reset first, so selected is null unless this event picks a message.
		selected = null;
		if (src == myList) {
			MenuItem f = myList.getSelectedItem();
			// Row state 0 is a message row; state 1 is handled as a row of paging links.
			switch (f.state) {
			case 0: {
				TextAreaListItem row = (TextAreaListItem) myList.getSelectedItem();
				// List indexes map straight to myMessages because buildMyList adds one row per
				// message, in order, before any other row.
				selected = (MessageRecord) myMessages
						.elementAt(myList.selectedIndex);
				if (selected.status == 1) {
					// Viewing a new message deletes its stored id and clears its status so it no
					// longer shows as new, then hands it to MessageDetailScreen in mode 0.
					if (row.content.selectedIndex == 0) {
						removeMessageById(selected.msgId);
						selected.status = 0;
						MessageDetailScreen.message = selected;
						MessageDetailScreen.viewMode = 0;
						GameApp.instance.pendingIndex = 16;
						return;
					}
					if (row.content.selectedIndex == 1) {
						confirmDelete();
						return;
					}
					return;
				}
				if (row.content.selectedIndex == 0) {
					MessageDetailScreen.message = selected;
					MessageDetailScreen.viewMode = 0;
					GameApp.instance.pendingIndex = 16;
					return;
				}
				if (row.content.selectedIndex == 1) {
					confirmDelete();
					return;
				}
				return;

			}
			case 1: {
				TextAreaListItem row = (TextAreaListItem) f;
				if (row.content.selectedIndex == -1) {
					return;
				}
				MenuItem itemText = (MenuItem) row.content.visibleItems
						.elementAt(row.content.selectedIndex);
				// Any link other than the previous-page text counts as next page; myPage changes
				// before the background reload reads it.
				if (itemText.text.equals("上一页")) {
					UiUtil.log("...prePage");
					myPage--;
					reloadMyPage();
					return;
				}
				UiUtil.log("...nextPage");
				myPage++;
				reloadMyPage();
				return;			
				}
			}
		} else {
			if (src == systemList) {
				MenuItem b = systemList.getSelectedItem();
				switch (b.state) {
				case 0: {
					if (b instanceof TextAreaListItem) {
						systemList.getSelectedItem();
						// The row index selects from whichever vector buildSystemList displayed,
						// and the detail screen opens in mode 1.
						if (showingMore) {
							selected = (MessageRecord) allSystemMessages
									.elementAt(systemList.selectedIndex);
						} else {
							selected = (MessageRecord) systemMessages
									.elementAt(systemList.selectedIndex);
						}
						MessageDetailScreen.message = selected;
						MessageDetailScreen.viewMode = 1;
						GameApp.instance.pendingIndex = 16;
					}
					return;
				}
				case 1: {
					TextAreaListItem row = (TextAreaListItem) b;
					if (row.content.selectedIndex == -1) {
						return;
					}
					MenuItem itemText = (MenuItem) row.content.visibleItems.elementAt(row.content.selectedIndex);
					if (itemText.text.equals("上一页")) {
						UiUtil.log("...prePage");
						page--;
						reloadSystemPage();
						return;
					}
					if (itemText.text.equals("下一页")) {
						UiUtil.log("...nextPage");
						page++;
						reloadSystemPage();
						return;
					}
					// Choosing view more switches this screen to the full system list for good and
					// fetches it.
					if (itemText.text.equals("查看更多")) {
						showingMore = true;
						reloadSystemPage();
						return;
					}
					return;
				}
				}
			}else {
				if (src == tabBar) {
					// Tab 0 rebuilds myList from cached data without refetching and leaves it
					// inactive, so focus stays on the tab bar.
					if (tabBar.selectedIndex == 0) {
						children.removeElement(myList);
						children.removeElement(systemList);
						buildMyList();
						children.addElement(myList);
						myList.active = false;
						if (systemList != null) {
							systemList.active = false;
							return;
						}
					} else if (tabBar.selectedIndex == 1) {
						// System messages are fetched on the first switch to tab 1; later switches
						// rebuild from the cached vector.
						if (systemMessages == null) {
							reloadSystemPage();
							return;
						}
						children.removeElement(myList);
						children.removeElement(systemList);
						buildSystemList();
						children.addElement(systemList);
						systemList.active = false;
						myList.active = false;
						return;
					}
				} else {
					if (src == sendButton) {
						UiUtil.log("sendMsgBtn perss");
						GameApp.instance.pendingIndex = 5;
						return;
					}
				}
			}
		}
	}

	private void reloadMyPage() {
		GameApp.beginBusy();
		new MyMessagesThread(this).start();
	}

	private void reloadSystemPage() {
		GameApp.beginBusy();
		new SystemMessagesThread(this).start();
	}

	/**
	 * The id must be present in messageIds, since Hashtable.get returns null otherwise and
	 * intValue then throws NullPointerException; the map is reloaded after the delete.
	 */
	private static void removeMessageById(String messageId) {
		int position = ((Integer) messageIds.get(messageId)).intValue();
		UiUtil.deleteRecord(position);
		messageIds = UiUtil.loadMessageIds();
	}
	
	/**
	 * Shows the confirmation by placing the dialog, which receives this screen, in slot 1 of
	 * GameApp.screens.
	 */
	private void confirmDelete() {
		DeleteSelectedMessageDialog dialog = new DeleteSelectedMessageDialog(this);
		dialog.setMessage("确认删除?");
		GameApp.screens[1] = dialog;
	}
	
	/**
	 * Removes only the first message with the same msgId; a null list or no match leaves
	 * myMessages unchanged.
	 */
	public static void removeMessage(MessageRecord toRemove) {
		if (myMessages == null) {
			return;
		}
		int n = myMessages.size();
		for (int i = 0; i < n; ++i) {
			String msgId = ((MessageRecord) myMessages.elementAt(i)).msgId;
			if (toRemove.msgId.equals(msgId)) {
				myMessages.removeElementAt(i);
				return;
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
		GameApp.instance.pendingIndex = 0;
	}

	/**
	 * Gives MyMessagesThread access to the private loadMessages.
	 */
	static void reloadMessages() {
		loadMessages();
	}

	static boolean isShowingMore(MessageScreen screen) {
		return screen.showingMore;
	}

	/**
	 * Fetches the system list for the current mode into that mode's vector, stores total pages in
	 * scrollX and the current page in scrollY, and adopts the returned page as page.
	 */
	static void loadSystemMessages(MessageScreen screen) {
		if (screen.showingMore) {
			allSystemMessages = GameApp.getSysMessageList(screen.page, screen.pageSize, screen.showingMore);
		} else {
			systemMessages = GameApp.getSysMessageList(screen.page, screen.pageSize, screen.showingMore);
		}
		screen.scrollX = GameApp.totalPages;
		screen.scrollY = GameApp.currentPage;
		screen.page = screen.scrollY;
	}

	static void buildSystemListFor(MessageScreen screen) {
		screen.buildSystemList();
	}

	/**
	 * Acts on the static selected, so it needs a message picked by a myList event. The list
	 * changes only when GameApp.deleteMessage succeeds, and a new message also loses its stored
	 * id. An emptied page triggers a reload of page myPage.
	 */
	static void deleteSelected(MessageScreen screen) {
		if (selected.status == 1) {
			if (GameApp.deleteMessage(selected.msgId)) {
				removeMessageById(selected.msgId);
				myMessages.removeElement(selected);
				screen.myList.removeSelected();
			}
		} else if (GameApp.deleteMessage(selected.msgId)) {
			myMessages.removeElement(selected);
			screen.myList.removeSelected();
		}
		if (myMessages.size() == 0) {
			screen.reloadMyPage();
		}
	}

}
