/*
 * on confirm (result 1) with a successful server delete, removes the selected friend from the
 * owner's list and from its menu.
 */
package app.game;

final class DeleteFriendDialog extends Dialog {
	private FriendScreen owner;

	DeleteFriendDialog(FriendScreen owner) {
		this.owner = owner;
	}

	public final void onResult() {
		if (result == 1 && GameApp.deleteFriend(FriendScreen.selected.userId)) {
			owner.friends.removeElementAt(owner.friendMenu.selectedIndex);
			owner.friendMenu.removeSelected();

			// an emptied list triggers a reload and a rebuilt menu, re-added with its first item
			// selected.
			if (owner.friends.size() == 0) {
				FriendScreen.reloadFriends(owner);
				owner.children.removeElement(owner.friendMenu);
				owner.buildFriendMenu();
				owner.children.addElement(owner.friendMenu);
				owner.friendMenu.active = true;
				owner.friendMenu.selectFirst();
			}
		}
	}
}
