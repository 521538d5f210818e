package app.game;

final class CallbackTick extends Dialog {
	private MessageDetailScreen flow;

	CallbackTick(MessageDetailScreen sd) {
		flow = sd;
	}

	public final void onResult() {
		if (result == 1) {
			MessageDetailScreen.deleteMessage(flow);
		}
	}
}
