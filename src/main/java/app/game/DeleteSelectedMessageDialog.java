/*
 * Confirmation dialog: a result of 1 makes MessageScreen.deleteSelected act on the screen given at
 * construction.
 */
package app.game;

final class DeleteSelectedMessageDialog extends Dialog {
	private MessageScreen controller;

	DeleteSelectedMessageDialog(MessageScreen controller) {
		this.controller = controller;
	}

	@Override
	public final void onResult() {
		if (this.result == 1) {
			MessageScreen.deleteSelected(this.controller);
		}

	}
}
