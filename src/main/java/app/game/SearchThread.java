/*
 * reloads a results page on its own thread: refetch, swap in a rebuilt form, focus its first row,
 * then end the busy state that openSearchThread began.
 */
package app.game;

final class SearchThread extends Thread {

	private SearchResultScreen owner;

	SearchThread(SearchResultScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		SearchResultScreen.reloadResults(owner);
		owner.children.removeElement(owner.resultWidget);
		SearchResultScreen.rebuildResultPage(owner);
		owner.addItem(owner.resultWidget);
		owner.resultWidget.active = true;
		owner.resultWidget.selectFirst();
		GameApp.endBusy();
	}
}
