/*
 * Background reload of a DynamicPage. It refetches the dynamic items and replaces the old dynamic
 * and friend lists with a rebuilt dynamicList. That list gets focus on its first item, and then
 * GameApp.endBusy is called.
 */
package app.game;

final class ListReloadThread extends Thread {
    private DynamicPage screen;

    ListReloadThread(DynamicPage ds) {
        screen = ds;
    }

    public final void run() {
        screen.dynamicItems = null;
        DynamicPage.fetchDynamic(screen);
        screen.children.removeElement(screen.dynamicList);
        screen.children.removeElement(screen.friendList);
        DynamicPage.rebuildDynamic(screen);
        screen.addItem(screen.dynamicList);
        screen.dynamicList.active = true;
        if (screen.friendList != null) {
            screen.friendList.active = false;
        }
        screen.dynamicList.selectFirst();
        GameApp.endBusy();
    }
}
