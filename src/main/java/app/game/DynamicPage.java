/*
 * Builds an activity screen from a profile card, a two-entry tab strip and one paged scroll list
 * that shows either the user's own activity or friends' activity. The constructor loads the first
 * own-activity page through GameApp.getMovementList before building anything below the card.
 * Friend data is loaded only when its tab is first chosen, and page steps start ListReloadThread
 * or FriendLoader. Page numbers live in static fields, so they outlast any one instance. update
 * passes focus among the card label, tab strip and list through their active flags.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Activity (动态) screen. Shows a profile card and tabs that switch between
 * the player's own activity list and the friends' activity list, both paged.
 */
public final class DynamicPage extends MenuScreen {
    // --- Movement (own activity) pagination state ---
    private static int pageIndex = 1;
    private static int pageSize = 10;
    /**
     * loadDynamic puts GameApp.totalPages in dynamicCount and GameApp.currentPage in dynamicTotal,
     * and both go to UiUtil.addPageControls in that order.
     */
    private static int dynamicCount;
    private static int dynamicTotal;

    // --- Friend activity pagination state ---
    private static int friendIndex = 1;
    private static int friendSize = 10;
    /**
     * fetchFriends fills these the same way: friendCount takes the total page count, and
     * friendTotal takes the current page, which it also copies into friendIndex.
     */
    private static int friendCount;
    private static int friendTotal;

    // --- UI components ---
    public IconItem profileCard;
    /**
     * At most one of the two lists is kept in children, because a tab switch removes both before
     * adding one; friendList stays null until buildFriendList first runs.
     */
    public ItemList dynamicList;
    public ItemList friendList;
    private ItemList tabMenu;
    /**
     * Both vectors hold FriendEntry objects; friendItems stays null until the first friend load,
     * and onItemEvent uses that null to decide whether to load.
     */
    public Vector dynamicItems;
    public Vector friendItems;
    /**
     * Running top edge for layout: it ends up below the card and the 25-pixel tab strip, and the
     * lists start there.
     */
    private int contentY;

    /**
     * Lays out from the top: card at innerY, tab strip one pixel below the card, list below the
     * strip. contentY is saved in listY and zeroed around loadDynamic, then restored. Focus starts
     * on the tab strip with its first entry selected. Any exception during setup is printed and
     * the page keeps whatever was built.
     */
    public DynamicPage() {
        this.layoutMode = 1;
        try {
            this.contentY = this.innerY;
            this.buildProfile();
            this.addItem(this.profileCard);
            // Example: a card at y 20 with height 40 gives contentY 61, so the strip covers 61 to
            // 85 and the list starts at 86.
            this.contentY = this.profileCard.y + this.profileCard.height;
            ++this.contentY;
            int listY = this.contentY;
            this.contentY = 0;
            this.menuLabels = new String[]{"\u83dc\u5355", "\u8fd4\u56de\u6e38\u620f"};
            // The list and its page controls need dynamicItems and the counters, so the first page
            // is loaded before buildDynamicList.
            this.loadDynamic();
            this.contentY = listY;
            this.font = UiUtil.titleFont;
            this.tabMenu = this.createMenuPanel("\u73a9\u5bb6\u52a8\u6001", "\u597d\u53cb\u52a8\u6001", this.innerX, this.contentY, this.innerWidth, 25, 6);
            this.contentY += 25;
            this.buildDynamicList();
            this.addItem(this.dynamicList);
            // With the card label and list inactive, update routes input only to the tab strip.
            this.profileCard.label.active = false;
            this.dynamicList.active = false;
            this.tabMenu.active = true;
            this.tabMenu.selectFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the card from GameApp.currentUser: a 35 by 35 avatar, the user name with a coloured
     * inline entry, and province followed by city. The inline entry is put in visibleItems, the
     * list that selection indexes into. The label reports to this page, and onItemEvent opens the
     * input box when it fires.
     */
    final void buildProfile() {
        this.profileCard = new IconItem(this.innerY, this.innerWidth);
        Image avatar = UiUtil.scaleImage(GameApp.iconStar, 35, 35);
        this.profileCard.setIcon(avatar);
        InnerList info;
        (info = new InnerList()).font = UiUtil.titleFont;
        info.padTop = 5;
        info.addTextWithAlign(GameApp.currentUser.userName, 0);
        info.addInlineAligned("(\u4fee\u6539)", 5876190);
        info.visibleItems.addElement(info.itemList.lastElement());
        info.addTextWithAlign((new StringBuffer(String.valueOf(GameApp.currentUser.province))).append(GameApp.currentUser.city).toString(), 0);
        this.profileCard.setLabel(info);
        this.profileCard.label.listener = this;
    }

    /**
     * Builds a new ScrollForm from dynamicItems, one wrapped-text row per entry message, placed at
     * contentY. An empty vector gets one placeholder row; otherwise page controls follow the rows.
     * Only the field is replaced, so callers must take any older list out of children first.
     */
    private void buildDynamicList() {
        this.dynamicList = new ScrollForm();
        this.dynamicList.setWidth(this.innerWidth);
        this.dynamicList.closeOnEmpty = true;
        this.dynamicList.active = false;
        this.dynamicList.listener = this;
        // Height example: innerHeight 260 and contentY 86 give 260 + 25 - 86 = 199.
        this.dynamicList.setBounds(this.innerX, this.contentY, this.innerWidth, this.innerHeight + 25 - this.contentY);

        for (int index = 0; index < this.dynamicItems.size(); ++index) {
            FriendEntry entry = (FriendEntry) this.dynamicItems.elementAt(index);
            TextAreaListItem row;
            (row = new TextAreaListItem()).width = this.dynamicList.innerWidth;
            InnerList content;
            (content = new InnerList()).font = UiUtil.textFont;
            row.attachContent(content);
            content.clipEnabled = false;
            content.padBottom = 2;
            content.padTop = 2;
            UiUtil.appendWrappedText(content, entry.message, content.innerWidth, 0);
            row.attachContent(content);
            this.dynamicList.addItem(row);
            row.attachContent(content);
        }

        if (this.dynamicItems.size() == 0) {
            // The placeholder size is width / 40 cast to byte; for example, a width of 240 gives
            // 6.
            this.dynamicList.addItem(UiUtil.createEmptyItem(this.dynamicList.innerWidth, (byte) (this.width / 40)));
        } else {
            UiUtil.addPageControls(this.dynamicList, this.width, dynamicCount, dynamicTotal);
        }

    }

    /**
     * Same layout as buildDynamicList, fed from friendItems, with friendCount and friendTotal for
     * the page controls.
     */
    private void buildFriendList() {
        this.friendList = new ScrollForm();
        this.friendList.setWidth(this.innerWidth);
        this.friendList.closeOnEmpty = true;
        this.friendList.active = false;
        this.friendList.listener = this;
        this.friendList.setBounds(this.innerX, this.contentY, this.innerWidth, this.innerHeight + 25 - this.contentY);

        for (int index = 0; index < this.friendItems.size(); ++index) {
            FriendEntry entry = (FriendEntry) this.friendItems.elementAt(index);
            TextAreaListItem row;
            (row = new TextAreaListItem()).width = this.friendList.innerWidth;
            InnerList content;
            (content = new InnerList()).font = UiUtil.textFont;
            row.attachContent(content);
            content.clipEnabled = false;
            content.padBottom = 2;
            content.padTop = 2;
            UiUtil.appendWrappedText(content, entry.message, content.innerWidth, 0);
            row.attachContent(content);
            this.friendList.addItem(row);
            row.attachContent(content);
        }

        if (this.friendItems.size() == 0) {
            this.friendList.addItem(UiUtil.createEmptyItem(this.friendList.innerWidth, (byte) (this.width / 40)));
        } else {
            UiUtil.addPageControls(this.friendList, this.width, friendCount, friendTotal);
        }

    }

    /**
     * Requests page pageIndex of size pageSize, copies GameApp's page counters into the static
     * fields, and sets pageIndex to the page GameApp reports. Example: a request for page 4
     * followed by a reported currentPage of 3 leaves pageIndex at 3.
     */
    private void loadDynamic() {
        this.dynamicItems = new Vector<>();
        this.dynamicItems = GameApp.getMovementList(pageIndex, pageSize);
        dynamicCount = GameApp.totalPages;
        dynamicTotal = GameApp.currentPage;
        pageIndex = dynamicTotal;
    }

    /**
     * Starts a background thread that fetches the current page of the user's
     * own activity list.
     */
    private void reloadDynamic() {
        GameApp.beginBusy();
        new ListReloadThread(this).start();
    }

    /**
     * Starts a background thread that fetches the current page of friend
     * activity.
     */
    private void reloadFriend() {
        GameApp.beginBusy();
        new FriendLoader(this).start();
    }

    /**
     * Routes input by focus. With the card label active, action 6 rebuilds the card and returns
     * focus to the strip, action 8 is passed to the label, and other actions reach only
     * super.update. The strip reads actionCode: 1 moves focus up to the label and 6 moves it into
     * the list for the selected tab. In a focused list, action 1 on its first row returns focus to
     * the strip and clears the list's selection; any other input updates the list.
     */
    public final void update() {
        super.update();
        if (this.profileCard.label.active) {
            if (GameCanvas.pressedAction == 6) {
                this.tabMenu.active = true;
                // buildProfile only replaces the field, so the old card is taken out of children
                // first to keep a single card.
                this.children.removeElement(this.profileCard);
                this.profileCard = null;
                this.buildProfile();
                this.addItem(this.profileCard);
                this.profileCard.label.active = false;
                return;
            }

            if (GameCanvas.pressedAction == 8) {
                this.profileCard.label.update();
                return;
            }
        } else {
            if (this.tabMenu.active) {
                this.tabMenu.update();
                switch (GameCanvas.actionCode) {
                    case 1:
                        this.tabMenu.active = false;
                        this.profileCard.label.active = true;
                        this.profileCard.label.selectIndex(0);
                        return;

                    case 6:
                        this.tabMenu.active = false;
                        if (this.tabMenu.selectedIndex == 0) {
                            this.dynamicList.active = true;
                            this.dynamicList.selectIndex(0);
                        } else if (this.tabMenu.selectedIndex == 1) {
                            this.friendList.active = true;
                            this.friendList.selectIndex(0);
                        }
                        return;
                }
            } else {
                if (this.dynamicList.active) {
                    if (GameCanvas.pressedAction == 1 && this.dynamicList.selectedIndex == 0) {
                        this.dynamicList.active = false;
                        this.tabMenu.active = true;
                        this.dynamicList.selectIndex(-1);
                        return;
                    }

                    this.dynamicList.update();
                    return;
                }

                // friendList is null until the friend tab has been built, hence the check.
                if (this.friendList != null && this.friendList.active) {
                    if (GameCanvas.pressedAction == 1 && this.friendList.selectedIndex == 0) {
                        this.friendList.active = false;
                        this.tabMenu.active = true;
                        this.friendList.selectIndex(-1);
                        return;
                    }

                    this.friendList.update();
                }
            }
        }

    }

    /**
     * Handles three sources. The card label opens the input box. A tab pick rebuilds the chosen
     * list from cached data, except on a first visit to the friend tab, when friendItems is null
     * and a load starts instead. In either list, a selected row with state 1 and a selected inner
     * entry is a page step. An entry whose text equals the fixed label decrements the static page,
     * any other increments it, and then a reload thread starts.
     */
    public final void onItemEvent(Object source, int code) {
        super.onItemEvent(source, code);
        if (source == this.profileCard.label) {
            GameApp.getInputBox().layout((byte) 1);
        } else if (source == this.tabMenu) {
            if (this.tabMenu.selectedIndex == 0) {
                // Both lists are removed before one is added; Vector.removeElement just returns
                // false for an absent or null element.
                this.children.removeElement(this.friendList);
                this.children.removeElement(this.dynamicList);
                this.buildDynamicList();
                this.children.addElement(this.dynamicList);
                if (this.friendList != null) {
                    this.friendList.active = false;
                }

                this.dynamicList.active = false;
                this.dynamicList.selectIndex(-1);
            } else if (this.tabMenu.selectedIndex == 1) {
                // With no friend data yet, a background load starts instead of building a list
                // now.
                if (this.friendItems == null) {
                    this.reloadFriend();
                } else {
                    this.children.removeElement(this.friendList);
                    this.children.removeElement(this.dynamicList);
                    this.buildFriendList();
                    this.children.addElement(this.friendList);
                    this.friendList.active = false;
                    if (this.dynamicList != null) {
                        this.dynamicList.active = false;
                    }

                    this.friendList.selectIndex(-1);
                }
            }
        }

        MenuItem selected;
        TextAreaListItem row;
        if (source == this.dynamicList) {
            switch ((selected = this.dynamicList.getSelectedItem()).state) {
                case 1:
                    if (selected instanceof TextAreaListItem && (row = (TextAreaListItem) selected).content.selectedIndex != -1) {
                        if (((MenuItem) row.content.visibleItems.elementAt(row.content.selectedIndex)).text.equals("\u4e0a\u4e00\u9875")) {
                            // Example: on page 3 the matching entry sets pageIndex to 2, while any
                            // other entry sets it to 4.
                            --pageIndex;
                            this.reloadDynamic();
                            return;
                        }

                        ++pageIndex;
                        this.reloadDynamic();
                        return;
                    }
            }
        } else if (source == this.friendList) {
            switch ((selected = this.friendList.getSelectedItem()).state) {
                case 1:
                    if (selected instanceof TextAreaListItem && (row = (TextAreaListItem) selected).content.selectedIndex != -1) {
                        if (((MenuItem) row.content.visibleItems.elementAt(row.content.selectedIndex)).text.equals("\u4e0a\u4e00\u9875")) {
                            --friendIndex;
                            this.reloadFriend();
                        } else {
                            ++friendIndex;
                            this.reloadFriend();
                        }
                    }
            }
        }

    }

    /**
     * After the base paint, draws a one-pixel divider across the full width directly under the
     * card.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        graphics.setFont(UiUtil.textFont);
        graphics.setColor(11908533);
        graphics.fillRect(0, this.profileCard.y + this.profileCard.height, this.width, 1);
    }

    /**
     * Back calls GameApp.stopGame.
     */
    public final void onBack() {
        GameApp.stopGame();
    }

    public final void onShow() {
        super.onShow();
    }

    public final void onPointerReleased() {
        super.onPointerReleased();
    }

    // Package-level access for the background loaders
    static void fetchDynamic(DynamicPage page) {
        // Reloads dynamicItems and the counters, using the current static pageIndex.
        page.loadDynamic();
    }

    static void rebuildDynamic(DynamicPage page) {
        page.buildDynamicList();
    }

    /**
     * Loads page friendIndex into friendItems; friendCount takes the total page count, and
     * friendTotal and friendIndex both take GameApp.currentPage.
     */
    static void fetchFriends(DynamicPage page) {
        page.friendItems = new Vector<>();
        page.friendItems = GameApp.getFriendMovementList(friendIndex, friendSize);
        friendCount = GameApp.totalPages;
        friendIndex = friendTotal = GameApp.currentPage;
    }

    static void rebuildFriends(DynamicPage page) {
        // Only the friendList field is replaced; adding the list to children is up to the caller.
        page.buildFriendList();
    }
}
