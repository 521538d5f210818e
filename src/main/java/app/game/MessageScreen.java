package app.game;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageScreen extends BaseScreen {
	private static int myPage = 1;
	private static int defaultPageSize = 10;
	private static int totalRows;
	private static int totalCount;
	private int page = 1;
	private int pageSize = 10;
	private int scrollX;
	private int scrollY;
	private ItemList tabBar;
	public ItemList myList;
	public ItemList systemList;
	public static Vector myMessages;
	public static Vector systemMessages;
	public static Vector allSystemMessages;
	public static MessageRecord selected = null;
	private boolean showingMore = false;
	private Button sendButton;
	private static Hashtable messageIds;
	private int listY;
	
	public MessageScreen() {
		layoutMode = 2;
		title = "消息";
		loadMessages();
		font = Util.defaultFont;
		listY = top;
		listY += 2;
		sendButton = new Button("发消息", Util.font,
				Util.font.stringWidth("发消息"));
		sendButton.style = 1;
		sendButton.x = left + (areaWidth - sendButton.width) / 2;
		sendButton.y = listY;
		sendButton.height = 21;
		sendButton.visible = false;
		addItem(sendButton);
		listY += sendButton.height;
		listY += 2;
		tabBar = createMenuPanel("我的消息", "系统消息", left, listY,areaWidth, 25,6);
		listY += 25;
		buildMyList();
		addItem(myList);
		myList.active = false;
	}
	
	
	
	public final void buildMyList() {
		myList = new ScrollForm();
		myList.setWidth(areaWidth);
		myList.closeOnEmpty = true;
		myList.active = false;
		myList.listener = this;
		for (int i = 0; i < myMessages.size(); ++i) {
			MessageRecord m = (MessageRecord) myMessages.elementAt(i);
	        ListRow row = new ListRow();
	        row.width = myList.innerWidth;
			ItemList2 sales = new ItemList2();
			sales.padRight = 5;
			sales.padBottom = 2;
			sales.padTop = 2;
			sales.font2 = Util.defaultFont;
			sales.clipEnabled = false;
			row.attachContent(sales);
			if (m.status == 1) {
				sales.addTextWithAlign(m.sender, 0);
				ImageItem newImg = new ImageItem(AppState.newMessageIcon);
				sales.appendInline(newImg);
				sales.addIfFits(Util.formatDate(m.time), 0);
				sales.addTextWithAlign(Util.formatTime(m.content, sales.innerWidth,sales.font2), 0);
				TextItem viewItem = sales.addTextWithAlign("查看", 5876190);
				sales.visibleItems.addElement(sales.itemList.lastElement());
				TextItem del = new TextItem(5876190, "删除", sales.font2);
				sales.appendInline(del);
				del.x = viewItem.x + viewItem.width + 10;
				sales.visibleItems.addElement(sales.itemList.lastElement());
				sales.active = false;
				
			}else {
				sales.addTextWithAlign(m.sender, 0);
				sales.addIfFits(Util.formatDate(m.time), 0);
				sales.addTextWithAlign(Util.formatTime(m.content, sales.innerWidth,sales.font2), 0);
				TextItem viewItem = sales.addTextWithAlign("查看", 5876190);
				sales.visibleItems.addElement(sales.itemList.lastElement());
				TextItem del = new TextItem(5876190, "删除", sales.font2);
				sales.appendInline(del);
				del.x = viewItem.x + viewItem.width + 10;
				sales.visibleItems.addElement(sales.itemList.lastElement());
				sales.active = false;
			}
			
			sales.selectIndex(0);
			row.attachContent(sales);
			myList.addItem(row);
			row.attachContent(sales);
		}
		if (myMessages.size() == 0) {
			ListRow noMsgRow = Util.buildEmptyRow(myList.innerWidth,(byte) (screenWidth / 40));
			myList.addItem(noMsgRow);
		} else {
			Util.layoutRows(myList, screenWidth, totalRows, totalCount);
		}
		myList.setBounds(left, listY, areaWidth, areaHeight + 25 - listY);
		myList.active = false;
	}
	
	
	private void buildSystemList() {
		systemList = new ScrollForm();
		systemList.setWidth(areaWidth);
		systemList.closeOnEmpty = true;
		systemList.active = false;
		systemList.listener = this;
		Vector list = showingMore ? allSystemMessages : systemMessages;
		int n = list.size();
		for (int i = 0; i < n; ++i) {
			MessageRecord m = (MessageRecord) list.elementAt(i);
	        ListRow row = new ListRow();
	        row.width = systemList.innerWidth;
			ItemList2 sales = new ItemList2();
			sales.padRight = 5;
			sales.padBottom = 2;
			sales.padTop = 2;
			sales.font2 = Util.defaultFont;
			sales.clipEnabled = false;
			row.attachContent(sales);
			sales.addTextWithAlign("系统", 0);
			sales.addIfFits(m.time, 0);
			sales.addTextWithAlign(Util.formatTime(m.content, sales.innerWidth,sales.font2), 0);
			sales.active = false;
			sales.selectIndex(0);
			row.attachContent(sales);
			systemList.addItem(row);
			row.attachContent(sales);
		}
		if (showingMore) {
			if (allSystemMessages.size() == 0) {
				ListRow noMsgRow = Util.buildEmptyRow(systemList.innerWidth,(byte) (screenWidth / 40));
				systemList.addItem(noMsgRow);
			} else {
				Util.layoutRows(systemList, screenWidth, scrollX, scrollY);
			}
		} else {
			if (systemMessages.size() == 0) {
				ListRow emptyRow = Util.buildEmptyRowWithText(systemList.innerWidth,(byte) (screenWidth / 40), "没有最新的系统消息，请点击查看更多");
				systemList.addItem(emptyRow);
			}
			ListRow lastRow = new ListRow();
			lastRow.state = 1;
	        lastRow.width = systemList.innerWidth;
	        ItemList2 sales = new ItemList2();
			sales.padRight = (byte) (screenWidth / 40);
			sales.padBottom = 2;
			sales.padTop = 2;
			sales.font2 = Util.defaultFont;
			sales.clipEnabled = false;
			lastRow.attachContent(sales);
			sales.addText("");
			sales.addInlineAligned("查看更多", 5876190);
			sales.visibleItems.addElement(sales.itemList.lastElement());
			lastRow.attachContent(sales);
			systemList.addItem(lastRow);
			lastRow.attachContent(sales);
		}
		systemList.setBounds(left, listY, areaWidth, areaHeight + 25 - listY);
		systemList.active = false;
	}
	
	
	private static void loadMessages() {
		MessageScreen.myMessages = AppState.getMessageList(myPage,defaultPageSize);
		totalRows = AppState.totalPages;
		myPage = totalCount = AppState.currentPage;
		Vector msgs = MessageScreen.myMessages;
		Util.log("......handleMsgs..........1");
		messageIds = Util.loadMessageIds();
		Util.log("......handleMsgs..........2:" + messageIds.size());
		int n = msgs.size();
		for (int i = 0; i < n; ++i) {
			MessageRecord m = (MessageRecord) msgs.elementAt(i);
			// new messages are stored locally; stored ones stay marked as new
			if (m.status == 1) {
				Util.log("write...1:" + m.id);
				Util.writeRecord(m.id);
				Util.log("write...2");
			}else if (messageIds.containsKey(m.id)) {
					m.status = 1;	
			}
		}
		messageIds = Util.loadMessageIds();
	}
	
	public final void update() {
		super.update();
		if (sendButton.visible) {
			if (GameState.targetSprite == 6) {
				sendButton.visible = false;
				tabBar.active = true;
				return;
			}
			sendButton.update();
			return;
		}
		if (tabBar.active) {
			if (GameState.targetSprite == 1) {
				tabBar.active = false;
				sendButton.visible = true;
				return;
			}
			if (GameState.targetSprite == 6) {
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
			} else if (GameState.targetSprite == 2 || GameState.targetSprite == 5) {
					tabBar.update();
					return;
				}
		} else {
			if (myList != null && myList.active) {
				if ((myList.selectedIndex == 0 && 
					 GameState.targetSprite == 1) || myList.itemList.size() == 0) {
					tabBar.active = true;
					myList.active = false;
					((ListRow) myList.getSelectedItem()).content.active = false;
					myList.selectedIndex = -1;
					myList.scrollToSelection();
					return;
				}
				myList.update();
				return;
			}
			if (systemList != null && systemList.active) {
				if ((systemList.selectedIndex == 0 && GameState.targetSprite == 1)|| systemList.itemList.size() == 0) {
					tabBar.active = true;
					systemList.active = false;
					((ListRow) systemList.getSelectedItem()).content.active = false;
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
		selected = null;
		if (src == myList) {
			TextItem f = myList.getSelectedItem();
			switch (f.state) {
			case 0: {
				ListRow row = (ListRow) myList.getSelectedItem();
				selected = (MessageRecord) myMessages
						.elementAt(myList.selectedIndex);
				if (selected.status == 1) {
					if (row.content.selectedIndex == 0) {
						removeMessageById(selected.id);
						selected.status = 0;
						MessageDetailScreen.message = selected;
						AppState.instance.nextScreen = 16;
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
					AppState.instance.nextScreen = 16;
					return;
				}
				if (row.content.selectedIndex == 1) {
					confirmDelete();
					return;
				}
				return;

			}
			case 1: {
				ListRow row = (ListRow) f;
				if (row.content.selectedIndex == -1) {
					return;
				}
				TextItem itemText = (TextItem) row.content.visibleItems
						.elementAt(row.content.selectedIndex);
				if (itemText.text.equals("上一页")) {
					Util.log("...prePage");
					myPage--;
					reloadMyPage();
					return;
				}
				Util.log("...nextPage");
				myPage++;
				reloadMyPage();
				return;			
				}
			}
		} else {
			if (src == systemList) {
				TextItem b = systemList.getSelectedItem();
				switch (b.state) {
				case 0: {
					if (b instanceof ListRow) {
						systemList.getSelectedItem();
						if (showingMore) {
							selected = (MessageRecord) allSystemMessages
									.elementAt(systemList.selectedIndex);
						} else {
							selected = (MessageRecord) systemMessages
									.elementAt(systemList.selectedIndex);
						}
						MessageDetailScreen.message = selected;
						MessageDetailScreen.viewMode = 1;
						AppState.instance.nextScreen = 16;
					}
					return;
				}
				case 1: {
					ListRow row = (ListRow) b;
					if (row.content.selectedIndex == -1) {
						return;
					}
					TextItem itemText = (TextItem) row.content.visibleItems.elementAt(row.content.selectedIndex);
					if (itemText.text.equals("上一页")) {
						Util.log("...prePage");
						page--;
						reloadSystemPage();
						return;
					}
					if (itemText.text.equals("下一页")) {
						Util.log("...nextPage");
						page++;
						reloadSystemPage();
						return;
					}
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
					if (tabBar.selectedIndex == 0) {
						layers.removeElement(myList);
						layers.removeElement(systemList);
						buildMyList();
						layers.addElement(myList);
						myList.active = false;
						if (systemList != null) {
							systemList.active = false;
							return;
						}
					} else if (tabBar.selectedIndex == 1) {
						if (systemMessages == null) {
							reloadSystemPage();
							return;
						}
						layers.removeElement(myList);
						layers.removeElement(systemList);
						buildSystemList();
						layers.addElement(systemList);
						systemList.active = false;
						myList.active = false;
						return;
					}
				} else {
					if (src == sendButton) {
						Util.log("sendMsgBtn perss");
						AppState.instance.nextScreen = 5;
						return;
					}
				}
			}
		}
	}

	private void reloadMyPage() {
		AppState.beginBusy();
		new MyMessagesThread(this).start();
	}

	private void reloadSystemPage() {
		AppState.beginBusy();
		new SystemMessagesThread(this).start();
	}

	private static void removeMessageById(String messageId) {
		int position = ((Integer) messageIds.get(messageId)).intValue();
		Util.deleteRecord(position);
		messageIds = Util.loadMessageIds();
	}
	
	private void confirmDelete() {
		RankRefreshTask dialog = new RankRefreshTask(this);
		dialog.setMessage("确认删除?");
		AppState.screens[1] = dialog;
	}
	
	public static void removeMessage(MessageRecord toRemove) {
		if (myMessages == null) {
			return;
		}
		int n = myMessages.size();
		for (int i = 0; i < n; ++i) {
			String msgId = ((MessageRecord) myMessages.elementAt(i)).id;
			if (toRemove.id.equals(msgId)) {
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
		AppState.instance.nextScreen = 0;
	}

	static void reloadMessages() {
		loadMessages();
	}

	static boolean isShowingMore(MessageScreen screen) {
		return screen.showingMore;
	}

	static void loadSystemMessages(MessageScreen screen) {
		if (screen.showingMore) {
			allSystemMessages = AppState.getSystemMessageList(screen.page, screen.pageSize, screen.showingMore);
		} else {
			systemMessages = AppState.getSystemMessageList(screen.page, screen.pageSize, screen.showingMore);
		}
		screen.scrollX = AppState.totalPages;
		screen.scrollY = AppState.currentPage;
		screen.page = screen.scrollY;
	}

	static void buildSystemListFor(MessageScreen screen) {
		screen.buildSystemList();
	}

	static void deleteSelected(MessageScreen screen) {
		if (selected.status == 1) {
			if (AppState.deleteMessage(selected.id)) {
				removeMessageById(selected.id);
				myMessages.removeElement(selected);
				screen.myList.removeSelectedItem();
			}
		} else if (AppState.deleteMessage(selected.id)) {
			myMessages.removeElement(selected);
			screen.myList.removeSelectedItem();
		}
		if (myMessages.size() == 0) {
			screen.reloadMyPage();
		}
	}

}
