package app.game;

final class TaskRunner extends Thread {
	private MainView owner;

	TaskRunner(MainView owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.worker = null;
		MainView.beginTask(owner);
		owner.panels.removeElement(owner.menu);
		MainView.endTask(owner);
		owner.showMenu(owner.menu);
		owner.menu.active = true;
		owner.menu.selectFirst();
		GameApp.endBusy();
	}
}
