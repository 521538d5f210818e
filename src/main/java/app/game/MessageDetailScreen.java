package app.game;

/** One message: its sender, date and text; a player's own message can be answered (回复) or deleted (删除). */
public final class MessageDetailScreen extends MenuScreen {
	/** the message shown */
	public static MessageRecord message;
	/** 0 one of my messages, 1 a system message */
	public static int viewMode;
	private ItemList body;

	public MessageDetailScreen() {
		layoutMode = 2;
		// message must be set before the screen is built. In mode 0 the title is the sender's
		// name.
		title = viewMode == 0 ? message.msgFrom : "系统消息";
		body = new ScrollForm();
		body.setWidth(innerWidth);
		body.setBounds(innerX, innerY, innerWidth, innerHeight);
		body.centered = false;
		body.addText(UiUtil.formatDate(message.dateline));
		UiUtil.appendWrappedText(body, message.content, body.innerWidth, 0);
		if (viewMode == 0) {
			body.addText("");
			body.addText("回复");
			body.addText("删除");
		}
		addItem(body);
		body.active = true;
		body.selectFirst();
	}

	public final void update() {
		super.update();
		body.update();
	}

	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		// Only the last two rows act: 回复 is second to last and 删除 is last. For example, with 6
		// rows, index 4 replies and index 5 deletes.
		if (source != body || viewMode != 0 || index < body.itemList.size() - 2) {
			return;
		}
		if (index == body.itemList.size() - 2) {
			MessageScreen.selected = message;
			GameApp.instance.pendingIndex = 17;
		} else {
			DeleteMessageDialog confirm = new DeleteMessageDialog(this);
			confirm.setMessage("确认删除?");
			// Deletion happens only from the dialog's onResult.
			GameApp.screens[1] = confirm;
		}
	}

	/** deletes the message shown, after its confirm */
	static void deleteMessage(MessageDetailScreen screen) {
		// The local list is updated and the screen left only if the server delete succeeds.
		if (GameApp.deleteMessage(message.msgId)) {
			MessageScreen.removeMessage(message);
			GameApp.instance.pendingIndex = 6;
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 6;
	}
}
