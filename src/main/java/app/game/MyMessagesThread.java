/*
 * Background reload of the user's message page. It refetches MessageScreen's static message data
 * and replaces both tab lists with a rebuilt myList. Focus goes to the first row, and then
 * GameApp.endBusy is called.
 */
package app.game;

final class MyMessagesThread extends Thread {
    private MessageScreen screen;

    MyMessagesThread(MessageScreen ms) {
        screen = ms;
    }

    public final void run() {
        MessageScreen.myMessages = null;
        MessageScreen.reloadMessages();
        screen.children.removeElement(screen.myList);
        screen.children.removeElement(screen.systemList);
        screen.buildMyList();
        screen.addItem(screen.myList);
        if (screen.systemList != null) {
            screen.systemList.active = false;
        }
        screen.myList.active = true;
        screen.myList.selectFirst();
        GameApp.endBusy();
    }
}
