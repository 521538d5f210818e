/*
 * Shares the game to an account. The form holds a name field, a password field and a 分享 button.
 * The fields open the phone's text entry with codes 92 and 93. The button posts the name and
 * password to the request path of the first server setting that has one, and shows the server's
 * reply.
 */
package app.game;

import java.util.Vector;

/** Shares the game to an account: name and password, sent to the address the server's settings name. */
public final class SharingScreen extends MenuScreen {
	public InputField nameField, passwordField;
	/** the password typed; the field shows stars */
	public String password = "";
	private ItemList form;

	public SharingScreen() {
		layoutMode = 2;
		title = "分享";
		form = new ItemList();
		form.setBounds(innerX, innerY, innerWidth, innerHeight);
		form.centered = false;
		form.padTop = 6;
		form.itemGap = 6;
		nameField = new InputField("账号:", UiUtil.defaultFont, form.innerWidth);
		passwordField = new InputField("密码:", UiUtil.defaultFont, form.innerWidth);
		form.addItem(nameField);
		form.addItem(passwordField);
		form.addItem(new Button("分享", UiUtil.defaultFont));
		form.selectIndex(0);
		addItem(form);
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
		// Row 0 opens entry code 92 and row 1 code 93; row 2 is the button.
		if (index < 2) {
			GameApp.getInputBox().layout((byte)(92 + index));
			return;
		}
		Vector settings = GameApp.getSettingList();
		for (int i = 0; i < settings.size(); i++) {
			// Only the first InstallEntry with a requestPath is used; when none has one, the
			// button does nothing.
			if (settings.elementAt(i) instanceof InstallEntry && ((InstallEntry)settings.elementAt(i)).requestPath != null) {
				byte[] answer = GameApp.request(((InstallEntry)settings.elementAt(i)).requestPath,
						"name=" + UiUtil.encodeText(nameField.text) + "&password=" + UiUtil.encodeText(this.password));
				// A null answer shows an empty message; otherwise the bytes are decoded with the
				// platform's default encoding.
				GameApp.showServerMessage(answer == null ? "" : new String(answer));
				return;
			}
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}
}
