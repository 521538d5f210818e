/*
 * Builds a form with phone and nickname fields and a search button. When the form reports an
 * event, the selected row picks the action: rows 0 and 1 open the shared input box with a
 * row-specific layout code, and row 2 shows the busy state and starts a background search that
 * reads both fields.
 */
package app.game;

public final class AddFriendPage extends MenuScreen {
	private ItemList form;
	public InputField phoneInput;
	public InputField nameInput;
	private Button searchButton;

	public AddFriendPage() {
		layoutMode = 2;
		title = "添加好友";
		form = new ItemList();
		form.setBounds(innerX, innerY, innerWidth, innerHeight);
		form.centered = false;
		form.padTop = 6;
		form.itemGap = 8;
		font = UiUtil.defaultFont;
		// Passed to both fields as four fifths of the form's inner width, e.g. 200 becomes 800 / 5
		// = 160.
		int half = (form.innerWidth << 2) / 5;
		phoneInput = new InputField("手机号码:", font, half);
		// Both fields are sized by the measured width of an 11-digit sample string.
		phoneInput.setWidth(font.stringWidth("12332123432"));
		nameInput = new InputField("昵称:", font, half);
		nameInput.align(phoneInput.width);
		nameInput.setWidth(font.stringWidth("12332123432"));
		searchButton = new Button("搜索", font);
		form.addItem(phoneInput);
		form.addItem(nameInput);
		form.addItem(searchButton);
		form.appendRight(searchButton);
		form.selectIndex(0);
		addItem(form);
	}

	public final void onItemEvent(Object source, int event) {
		super.onItemEvent(source, event);
		if (source == form) {
			switch (form.selectedIndex) {
			case 0:
				GameApp.getInputBox().layout((byte) 3);
				break;
			case 1:
				GameApp.getInputBox().layout((byte) 6);
				break;
			case 2:
				GameApp.beginBusy();
				new AddFriendSearchThread(this).start();
			}
		}
	}

	public final void update() {
		super.update();
		form.update();
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 5;
	}
}
