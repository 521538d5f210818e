/*
 * Off the UI thread, reads the page's trimmed nickname and phone (empty when unset), hands them to
 * the search result screen, requests screen 53 and ends the busy state.
 */
package app.game;

final class AddFriendSearchThread extends Thread {
	private AddFriendPage owner;

	AddFriendSearchThread(AddFriendPage page) {
		this.owner = page;
	}

	public final void run() {
		String name = (this.owner.nameInput.text != null) ? this.owner.nameInput.text
				.trim() : "";
		if (name == null) {
			name = "";
		}

		String phone = (this.owner.phoneInput.text != null) ? this.owner.phoneInput.text
				.trim() : "";

		SearchResultScreen.setSearchArgs(name, phone);
		GameApp.instance.pendingIndex = 53;
		GameApp.endBusy();
	}
}
