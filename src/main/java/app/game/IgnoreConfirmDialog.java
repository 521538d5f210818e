/*
 * Confirmation dialog that, on result 1, ignores the request from FriendScreen.selected through
 * its parent screen.
 */
package app.game;

final class IgnoreConfirmDialog extends Dialog {

	IgnoreConfirmDialog(FriendScreen reqscreen) {
		parent = reqscreen;
	}

	public final void onResult() {

		if (result == 1) {
			FriendScreen.ignoreRequest(parent, FriendScreen.selected);
		}
	}

	private FriendScreen parent;
}
