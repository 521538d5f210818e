/*
 * Reloads the rank list on a background thread. It clears RankScreen.rankList, refetches it, swaps
 * a rebuilt rankWidget into the screen's children and focuses it, deactivates friendWidget if it
 * exists, and ends the busy state last.
 */
package app.game;

final class RankPageLoader extends Thread
{
    private RankScreen screen;
    
    RankPageLoader(RankScreen screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        RankScreen.rankList = null;
        RankScreen.reloadData();
        this.screen.children.removeElement(this.screen.friendWidget);
        this.screen.children.removeElement(this.screen.rankWidget);
        RankScreen.rebuildRankPage(screen);
        this.screen.addItem(this.screen.rankWidget);
        if(this.screen.friendWidget != null)
        {
            this.screen.friendWidget.active = false;
        }
        screen.rankWidget.active = true;
        screen.rankWidget.selectFirst();
        // Ends the busy state only after the new widget is in place and focused.
        GameApp.endBusy();
    }
}
