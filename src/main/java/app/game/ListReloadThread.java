package app.game;

final class ListReloadThread extends Thread {
    private DynamicPage screen;

    ListReloadThread(DynamicPage ds) {
        screen = ds;
    }

    public final void run() {
        screen.dynamicItems = null;
        DynamicPage.loadDynamicFor(screen);
        screen.layers.removeElement(screen.dynamicList);
        screen.layers.removeElement(screen.friendList);
        DynamicPage.buildDynamicListFor(screen);
        screen.addItem(screen.dynamicList);
        screen.dynamicList.active = true;
        if (screen.friendList != null) {
            screen.friendList.active = false;
        }
        screen.dynamicList.selectFirst();
        AppState.endBusy();
    }
}
