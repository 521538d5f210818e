/*
 * Lets the player switch the server's settings and bind an account. The constructor adds one text
 * row for each setting that has a configName, showing 开 or 关, then the name field, the password
 * field and a 绑定 button. The form's row index picks the action. Firing a setting row flips it
 * between "1" and "0" through GameApp.updateSetting. Firing a field opens the phone's text entry
 * with code 90 or 91, and firing the button saves the account.
 */
package app.game;

import java.util.Vector;

/** The server's settings (fire switches one between 1 and 0), and the account to bind: name and password. */
public final class AccountSettingScreen extends MenuScreen {
	public InputField nameField, passwordField;
	/** the password typed; the field shows stars */
	public String password = "";
	private ItemList form;
	/**
	 * Holds the settings in the same order as the form's first rows, so a row index is also an
	 * index into this vector.
	 */
	private Vector settings = new Vector();

	public AccountSettingScreen() {
		layoutMode = 2;
		title = "设置";
		form = new ItemList();
		form.setBounds(innerX, innerY, innerWidth, innerHeight);
		form.centered = false;
		form.padTop = 6;
		form.itemGap = 6;
		Vector all = GameApp.getSettingList();
		for (int i = 0; i < all.size(); i++) {
			// Entries that are not InstallEntry, or that have no configName, get no row, which
			// keeps rows and settings aligned.
			if (all.elementAt(i) instanceof InstallEntry && ((InstallEntry)all.elementAt(i)).configName != null) {
				InstallEntry entry = (InstallEntry)all.elementAt(i);
				settings.addElement(entry);
				form.addText(label(entry));
			}
		}
		nameField = new InputField("账号:", UiUtil.defaultFont, form.innerWidth);
		passwordField = new InputField("密码:", UiUtil.defaultFont, form.innerWidth);
		form.addItem(nameField);
		form.addItem(passwordField);
		form.addItem(new Button("绑定", UiUtil.defaultFont));
		form.selectIndex(0);
		addItem(form);
	}

	private static String label(InstallEntry entry) {
		// Only "1" reads as 开; "0", null or any other text shows 关.
		return entry.configName + ": " + ("1".equals(entry.text) ? "开" : "关");
	}

	public final void update() {
		super.update();
		form.update();
	}

	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		if (source != form) {
			return;
		}
		// With two settings, rows 0–1 toggle settings, 2 is the name field, 3 the password field
		// and 4 the bind button.
		if (index < settings.size()) {
			InstallEntry entry = (InstallEntry)settings.elementAt(index);
			String value = "1".equals(entry.text) ? "0" : "1";
			// The entry's text and its row label change only when the update succeeds, so a failed
			// request leaves the row as it was.
			if (GameApp.updateSetting(entry.value, value)) {
				entry.text = value;
				((MenuItem)form.itemList.elementAt(index)).text = label(entry);
			}
		} else if (index == settings.size()) {
			GameApp.getInputBox().layout((byte)90);
		} else if (index == settings.size() + 1) {
			GameApp.getInputBox().layout((byte)91);
		} else if (GameApp.updateSetting("account_name", UiUtil.encodeText(nameField.text))) {
			GameApp.updateSetting("account_password", UiUtil.encodeText(password));
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}
}
