package app.game;

/** Loads the system messages of a MessageScreen in the background, and shows it. */
final class SystemMessagesThread extends Thread {
	private MessageScreen screen;

	SystemMessagesThread(MessageScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		MessageScreen.loadSystemMessages(screen);
		screen.children.removeElement(screen.myList);
		screen.children.removeElement(screen.systemList);
		MessageScreen.buildSystemListFor(screen);
		screen.addItem(screen.systemList);
		if (screen.myList != null) {
			screen.myList.active = false;
		}
		screen.systemList.active = true;
		screen.systemList.selectFirst();
		GameApp.endBusy();
	}
}
