/*
 * Builds a leaderboard list from the static pageTitle, rankType and rankFilter, which the
 * constructor reads. The first page is loaded and built synchronously at construction, while later
 * page steps start RankLoader. Each row shows rank and name, a formatted date and the score. Rows
 * for users other than the current one add a challenge entry, and choosing it fills static fields
 * in NewChallengeScreen and sets GameApp.instance.pendingIndex.
 */
package app.game;

import java.util.Vector;

/**
 * Leaderboard page. Shows a single page of ranked entries for a given type.
 * Supports previous/next page navigation and challenging other players.
 */
public final class RankPage extends MenuScreen {

    // Pagination state
    private int currentPage = 1;
    /**
     * Page state is per instance, so each new RankPage starts its request at page 1.
     */
    private int pageSize = 10;

    /**
     * rankCount takes GameApp.totalPages and rankTotal takes GameApp.currentPage; they go to
     * addPageControls in that order.
     */
    private int rankCount;
    private int rankTotal;

    // Title text displayed at the top of the page
    public static String pageTitle;

    // Type identifier for the leaderboard
    public static String rankType;

    // Second query argument for the leaderboard request
    public static String rankFilter;

    // Currently displayed rank items
    private Vector items;

    // UI component listing rank entries
    public ItemList menu;

    public RankPage() {
        UiUtil.log("CM_Rank_Single_Page");
        this.layoutMode = 2;
        this.title = pageTitle;
        this.loadData();
        this.buildItems();
        this.addItem(this.menu);
        this.menu.active = true;
        this.menu.selectIndex(0);
    }

    /**
     * Adds rows in items order, so a data row's index equals its UserInfo index, and onItemEvent
     * relies on that. An empty or null user name is overwritten in the UserInfo itself. The
     * challenge entry goes into visibleItems only when the user id differs from the current
     * user's, and onItemEvent checks visibleItems for it. Only the menu field is replaced, not any
     * older menu in children.
     */
    private void buildItems() {
        this.menu = new ScrollForm();
        this.menu.setWidth(this.innerWidth);
        this.menu.closeOnEmpty = true;
        this.menu.setBounds(this.innerX, this.innerY, this.innerWidth, this.innerHeight);

        int count = this.items.size();
        for (int index = 0; index < count; ++index) {
            UserInfo user = (UserInfo) this.items.elementAt(index);
            TextAreaListItem row;
            (row = new TextAreaListItem()).width = this.menu.innerWidth;
            InnerList content;
            (content = new InnerList()).padRight = 5;
            content.padBottom = 2;
            content.padTop = 2;
            content.font = UiUtil.textFont;
            content.clipEnabled = false;
            row.attachContent(content);
            if (user.userName == null || user.userName.length() == 0) {
                user.userName = "\u6e38\u5ba2";
            }

            content.addTextWithAlign((new StringBuffer(String.valueOf(user.rank))).append(". ").append(user.userName).toString(), 0);
            UiUtil.log(user.achieveText);
            content.addRightAligned(UiUtil.formatDate(user.achieveText), 0);
            content.addTextWithAlign((new StringBuffer("\u5206\u6570:")).append(user.score).toString(), 0);
            if (!user.userId.equals(GameApp.currentUser.userId)) {
                content.addIfFits("\u53d1\u8d77\u6311\u6218", 5876190);
                content.visibleItems.addElement(content.itemList.lastElement());
            }

            content.active = false;
            content.selectIndex(0);
            row.attachContent(content);
            this.menu.addItem(row);
            row.attachContent(content);
        }

        if (this.items.size() == 0) {
            this.menu.addItem(UiUtil.createEmptyItem(this.menu.innerWidth, (byte) (this.width / 40)));
        } else {
            UiUtil.addPageControls(this.menu, this.width, this.rankCount, this.rankTotal);
        }
    }

    /**
     * Starts a background thread that re-fetches the leaderboard page
     * after the user navigates to a different page.
     */
    private void reloadPage() {
        GameApp.beginBusy();
        new RankLoader(this).start();
    }

    /**
     * Fetches the page data for the current page and page size.
     */
    private void loadData() {
        // Example: a request for page 2 with a reported totalPages of 5 and currentPage of 2 sets
        // rankCount 5, rankTotal 2 and currentPage 2.
        this.items = GameApp.getLeaderboardScores(rankType, rankFilter, currentPage, pageSize);
        this.rankCount = GameApp.totalPages;
        this.rankTotal = GameApp.currentPage;
        this.currentPage = this.rankTotal;
    }

    public final void update() {
        super.update();
        // The menu is made active on every frame, so input always reaches it.
        this.menu.active = true;
        this.menu.update();
    }

    /**
     * A state-0 row whose selection is at index 0 with a non-empty visibleItems stores the
     * opponent id, rankType and return state 11 in NewChallengeScreen, then sets pendingIndex to
     * 32. A state-1 row with a selected entry is a page step: the fixed label decrements
     * currentPage, any other entry increments it, and then RankLoader starts.
     */
    public final void onItemEvent(Object source, int code) {
        super.onItemEvent(source, code);
        if (source == this.menu) {
            MenuItem selected;
            switch ((selected = this.menu.getSelectedItem()).state) {
                case 0:
                    TextAreaListItem row;
                    if ((row = (TextAreaListItem) this.menu.getSelectedItem()).content.visibleItems.size() != 0 && row.content.selectedIndex == 0) {
                        // The menu index works as an items index because buildItems adds one row
                        // per item, in order, before the page controls.
                        UserInfo user = (UserInfo) this.items.elementAt(this.menu.selectedIndex);
                        NewChallengeScreen.returnState = 11;
                        NewChallengeScreen.titleText = user.userId;
                        NewChallengeScreen.selectedId = rankType;
                        GameApp.instance.pendingIndex = 32;
                    }
                    break;
                case 1:
                    if (selected instanceof TextAreaListItem && (row = (TextAreaListItem) selected).content.selectedIndex != -1) {
                        if (((MenuItem) row.content.visibleItems.elementAt(row.content.selectedIndex)).text.equals("\u4e0a\u4e00\u9875")) {
                            --this.currentPage;
                            this.reloadPage();
                        } else {
                            ++this.currentPage;
                            this.reloadPage();
                        }
                    }
            }
        }
    }

    public final void onPointerReleased() {
        super.onPointerReleased();
    }

    public final void onShow() {
        super.onShow();
    }

    public final void onBack() {
        // Back sets pendingIndex to 1.
        GameApp.instance.pendingIndex = 1;
    }

    // Package-level access to the private loaders
    static void fetchPage(RankPage page) {
        page.loadData();
    }

    static void rebuildPage(RankPage page) {
        page.buildItems();
    }
}
