/*
 * shows player search results in pages. setSearchArgs must run first; the constructor fetches the
 * first page synchronously and builds a scroll form whose rows show name, location and two
 * buttons, add friend and view. Add friend calls GameApp.addFriend, view stores the player in
 * PlayerPage and requests screen 111, and paging buttons start a SearchThread that refetches and
 * rebuilds the form.
 */
package app.game;

import java.util.Vector;

public final class SearchResultScreen extends MenuScreen {
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * pageStart holds the total page count and pageCount the current page, as loadResults sets
     * them for the paging controls.
     */
    private int pageStart;
    private int pageCount;
    private static String searchKeyword;
    private static String searchType;
    public ItemList resultWidget;
    private Vector results;

    /**
     * static, so the arguments persist until the next search; both the constructor and
     * SearchThread read them through loadResults.
     */
    public static void setSearchArgs(String keyword, String type) {
        SearchResultScreen.searchKeyword = keyword;
        SearchResultScreen.searchType = type;
    }

    public SearchResultScreen() {
        layoutMode = 2;
        title = "搜索结果";
        this.loadResults();
        this.buildResultPage();
        this.addItem(this.resultWidget);
        this.resultWidget.active = true;
        this.resultWidget.selectIndex(0);
    }

    private void buildResultPage() {
        resultWidget = new ScrollForm();
        resultWidget.setWidth(width);
        resultWidget.closeOnEmpty = true;
        resultWidget.setBounds(innerX, innerY, innerWidth, innerHeight);

        int size = results.size();
        for (int i = 0; i < size; i++) {
            UserInfo user = (UserInfo) results.elementAt(i);
            TextAreaListItem wrap = new TextAreaListItem();

            wrap.width = resultWidget.innerWidth;

            InnerList inner = new InnerList();

            inner.padRight = 5;
            inner.padBottom = 2;
            inner.padTop = 2;
            inner.font = UiUtil.font;
            inner.clipEnabled = false;

            wrap.attachContent(inner);
            // each row has two lines: the name with the location at half width, then add friend
            // with view at half width.
            inner.addTextWithAlign(user.userName, 0);

            MenuItem location = new MenuItem(0, user.province + user.city, inner.font);
            inner.appendInline(location);
            location.x = resultWidget.innerWidth / 2;

            // add friend is visible entry 0 and view entry 1; onItemEvent relies on this order.
            inner.visibleItems.addElement(inner.addTextWithAlign("添加好友", 0x0059A9DE));

            MenuItem viewBtn = new MenuItem(0x0059A9DE, "查看", inner.font);
            inner.appendInline(viewBtn);
            viewBtn.x = resultWidget.innerWidth / 2;
            inner.visibleItems.addElement(inner.itemList.lastElement());
            inner.active = false;
            inner.selectIndex(0);

            wrap.attachContent(inner);
            resultWidget.addItem(wrap);
            wrap.attachContent(inner);
        }

        // no results gives a placeholder; otherwise the paging controls receive the total and
        // current page.
        if (size == 0) {
            resultWidget.addItem(UiUtil.createEmptyItem(resultWidget.innerWidth, (byte) (width / 40)));
        } else {
            UiUtil.addPageControls(resultWidget, width, pageStart, pageCount);
        }
    }

    private void openSearchThread() {
        GameApp.beginBusy();
        new SearchThread(this).start();
    }

    private void loadResults() {
        results = GameApp.findPlayers(searchKeyword, searchType, pageIndex, pageSize);
        // adopts the reported page numbers: pageIndex becomes the current page returned, so the
        // next step of one page starts from there.
        pageStart = GameApp.totalPages;
        pageCount = GameApp.currentPage;
        pageIndex = pageCount;
    }

    public final void update() {
        super.update();

        if (resultWidget.active) {
            switch (GameCanvas.pressedAction) {
                case 1:
                    // moving up from the first row wraps to the last one
                    if (resultWidget.selectedIndex == 0) {
                        // the index is set straight to the last entry, which is the paging row
                        // when results exist.
                        resultWidget.selectedIndex = (short)(resultWidget.itemList.size() - 1);
                    }
                    break;
            }
        }

        // the form is forced active every frame before its update, so focus cannot be left
        // elsewhere on this screen.
        resultWidget.active = true;
        resultWidget.update();
    }

    public final void onItemEvent(Object item, int event) {
        super.onItemEvent(item, event);

        if (item == resultWidget) {
            MenuItem selected = resultWidget.getSelectedItem();
            switch (selected.state) {
                case 0:
                    // inner index 0 adds the player as a friend and any other index opens the
                    // player's page; the player is found by the form's selected index, which
                    // follows result order.
                    TextAreaListItem area = (TextAreaListItem) resultWidget.getSelectedItem();

                    if (area.content.selectedIndex == 0) {
                        GameApp.addFriend(((UserInfo) results.elementAt(resultWidget.selectedIndex)).userId);
                    } else {
                        PlayerPage.session = (UserInfo) results.elementAt(resultWidget.selectedIndex);
                        PlayerPage.pageKey = "好友搜索结果";
                        GameApp.instance.pendingIndex = 111;
                    }
                    break;
                case 1:
                    TextAreaListItem pager = (TextAreaListItem) selected;
                    // with no button chosen in the paging row nothing happens; otherwise 上一页 pages
                    // back and any other label pages forward, both through the search thread.
                    if (pager.content.selectedIndex == -1) {
                        return;
                    } else {
                        String action = ((MenuItem) pager.content.visibleItems.elementAt(pager.content.selectedIndex)).text;
                        if (action.equals("上一页")) {
                            pageIndex--;
                            openSearchThread();
                        } else {
                            pageIndex++;
                            openSearchThread();
                        }
                    }
                    break;
            }
        }
    }

    public final void onBack() {
        GameApp.instance.pendingIndex = 52;
    }

    /**
     * package-level hooks through which SearchThread runs the private load and build steps.
     */
    static void reloadResults(SearchResultScreen screen) {
        screen.loadResults();
    }

    static void rebuildResultPage(SearchResultScreen screen) {
        screen.buildResultPage();
    }
}
