package app.game;

final class RankRefreshTask extends Dialog {
	private MessageScreen controller;

	RankRefreshTask(MessageScreen controller) {
		this.controller = controller;
	}

	@Override
	public final void onResult() {
		if (this.result == 1) {
			MessageScreen.deleteSelected(this.controller);
		}

	}
}
