/*
 * Rebuilds a MainView on a worker thread: reloads its data, swaps in a freshly built contentForm,
 * activates it, selects the first row, then ends the busy state.
 */
package app.game;

final class MainViewLoader extends Thread {
	private MainView owner;

	MainViewLoader(MainView owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.items = null;
		owner.loadData();
		owner.children.removeElement(owner.contentForm);
		owner.buildContent();
		owner.addItem(owner.contentForm);
		owner.contentForm.active = true;
		owner.contentForm.selectFirst();
		GameApp.endBusy();
	}
}
