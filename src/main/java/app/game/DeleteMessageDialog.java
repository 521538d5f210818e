/*
 * A confirm dialog for deleting a message; result 1 deletes the screen's message.
 */
package app.game;

final class DeleteMessageDialog extends Dialog {
	private MessageDetailScreen screen;

	DeleteMessageDialog(MessageDetailScreen screen) {
		this.screen = screen;
	}

	public final void onResult() {
		if (result == 1) {
			MessageDetailScreen.deleteMessage(screen);
		}
	}
}
