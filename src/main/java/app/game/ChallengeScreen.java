/*
 * Shows a paged list of the user's open challenges and, on a second tab, a paged list of challenge
 * results, with a button to start a new challenge and the user's win rate and honor points. The
 * constructor stacks widgets from top to bottom with the currentY cursor, and both build methods
 * read that cursor, so it must already sit below the tab bar before either runs. update moves
 * focus between four places in turn: the start button, the tab bar, the challenge list and the
 * record list. onItemEvent handles tab switches, row buttons and page controls, and page changes
 * start loader threads. The static reload helpers refresh the Vectors and page counters that the
 * build methods read.
 */
package app.game;

import java.util.Vector;

public final class ChallengeScreen extends MenuScreen
{
    /**
     * 1-based page of challenges to request; loadChallenges overwrites it with the page GameApp
     * reports back.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Holds GameApp.totalPages from the last challenge load and is passed to addPageControls as
     * the page count.
     */
    private int startX;
    /**
     * Holds GameApp.currentPage from the last challenge load and is passed to addPageControls as
     * the current page.
     */
    private int startY;
    /**
     * 1-based page of results to request; reloadRecords overwrites it with the page GameApp
     * reports back.
     */
    private int pageNumber = 1;
    private int rowsPerPage = 10;
    /**
     * Page count and current page from the last result load, used the same way as startX and
     * startY.
     */
    private int recordPages;
    private int recordPage;
    /**
     * One ChallengeRecord per challenge row, in the same order as the rows of challengeMenu, so a
     * row index is also an index into this Vector.
     */
    private Vector challengeList;
    /**
     * One ChallengeRecord per row of recordMenu, in the same order as those rows.
     */
    private Vector pagedRecords;
    private String winRate = "";
    private String honorPoints = "";
    public ItemList challengeMenu;
    public ItemList recordMenu;
    private Button startButton;
    private ItemList tabBar;
    /**
     * Running layout cursor. After the constructor it rests just below the tab bar, and both lists
     * use it as their top edge.
     */
    private int currentY;

    public ChallengeScreen()
    {
        this.title = "挑战";
        // Mode 2 makes MenuScreen.paintLayout draw the centred title instead of the close icon.
        this.layoutMode = 2;
        // Only elements 2 and 3 of the returned array are read, as the win rate and the honor
        // points.
        String[] user = GameApp.getUserChallenger();
        this.winRate = user[2];
        this.honorPoints = user[3];
        // Must run before buildChallengeMenu further down, because that method iterates
        // challengeList.
        this.loadChallenges();
        this.font = UiUtil.font;
        this.currentY = this.innerY;
        this.currentY += 2;
        this.startButton = new Button("发起挑战", UiUtil.smallFont, UiUtil.smallFont.stringWidth("发起挑战"));
        this.startButton.style = 1;
        // Centres the button in the inner area: x = innerX + (innerWidth - buttonWidth) / 2.
        this.startButton.x = this.innerX + (this.innerWidth - this.startButton.width) / 2;
        this.startButton.y = this.currentY;
        this.startButton.height = 21;
        this.startButton.selected = false;
        this.addItem(this.startButton);
        this.currentY += this.startButton.height;
        this.currentY += 2;
        MenuItem winRateItem = new MenuItem(0, new StringBuffer("胜率:").append(this.winRate).toString(), UiUtil.font);
        MenuItem honorItem = new MenuItem(0, new StringBuffer("荣誉点数:").append(this.honorPoints).toString(), UiUtil.font);
        winRateItem.x = this.innerX + 6;
        winRateItem.y = this.currentY;
        // Right-aligns the honor text so it ends 6 px inside the right edge of the inner area,
        // mirroring the 6 px left inset of the win rate.
        honorItem.x = this.innerX + this.innerWidth - honorItem.width - 6;
        honorItem.y = this.currentY;
        this.addItem(winRateItem);
        this.addItem(honorItem);
        this.currentY += winRateItem.height;
        this.currentY += 2;
        // createMenuPanel already adds the tab bar to children through addItem, so it is not added
        // again here. The last argument, 6, becomes the left button's x.
        this.tabBar = this.createMenuPanel("竞技场", "查看战果", this.innerX, this.currentY, this.innerWidth, 25, 6);
        this.tabBar.active = true;
        this.tabBar.selectFirst();
        // Steps past the 25 px tab bar. Whatever value currentY holds now is reused as the top of
        // every list built later.
        this.currentY += 25;
        this.buildChallengeMenu();
        this.addItem(this.challengeMenu);
        this.startButton.selected = false;
        // Focus starts on the tab bar, so the list begins inactive even though it is visible.
        this.challengeMenu.active = false;
    }

    /**
     * Requests page pageIndex of size pageSize, then adopts GameApp.currentPage as pageIndex.
     * Later previous and next steps therefore count from the page GameApp reported, not from the
     * one that was asked for.
     */
    private void loadChallenges()
    {
        this.challengeList = GameApp.getMyChallengeList(this.pageIndex, this.pageSize);
        this.startX = GameApp.totalPages;
        this.startY = GameApp.currentPage;
        this.pageIndex = this.startY;
    }

    public final void update()
    {
        super.update();
        // While the start button holds focus, pressedAction 6 hands focus back to the tab bar and
        // 8 lets the button process its own input. Every other action is ignored.
        if (this.startButton.selected)
        {
            switch (GameCanvas.pressedAction)
            {
                case 6:
                    this.startButton.selected = false;
                    this.tabBar.active = true;
                    return;
                case 8:
                    this.startButton.update();
                    break;
            }
            return;
        }
        // Once the tab bar has had its input, actionCode 1 moves focus up to the start button.
        // Action 6 moves it down into whichever list matches the selected tab, and that list
        // starts on its first row.
        if (this.tabBar.active)
        {
            this.tabBar.update();
            switch (GameCanvas.actionCode)
            {
                case 1:
                    this.startButton.selected = true;
                    this.tabBar.active = false;
                    return;
                case 6:
                    if (this.tabBar.selectedIndex == 0)
                    {
                        this.startButton.selected = false;
                        this.tabBar.active = false;
                        this.challengeMenu.active = true;
                        this.challengeMenu.selectFirst();
                        return;
                    }
                    if (this.tabBar.selectedIndex == 1)
                    {
                        this.startButton.selected = false;
                        this.tabBar.active = false;
                        this.recordMenu.active = true;
                        this.recordMenu.selectFirst();
                        break;
                    }
                    return;
            }
            return;
        }
        // Inside a list, actionCode 1 on the first row, or in an empty list, leaves the list. The
        // row's inner button list is deactivated, the selection is cleared to -1 and focus returns
        // to the tab bar. Any other input goes to the list.
        if (this.challengeMenu != null && this.challengeMenu.active)
        {
            if (GameCanvas.actionCode == 1 && (this.challengeMenu.selectedIndex == 0 || this.challengeMenu.itemList.size() == 0))
            {
                this.tabBar.active = true;
                this.challengeMenu.active = false;
                ((TextAreaListItem)this.challengeMenu.getSelectedItem()).content.active = false;
                this.challengeMenu.selectedIndex = -1;
                this.challengeMenu.scrollToSelection();
                return;
            }
            this.challengeMenu.update();
            return;
        }
        // Same exit rule as the challenge list, applied to the results list.
        if (this.recordMenu != null && this.recordMenu.active)
        {
            if (GameCanvas.actionCode == 1 && (this.recordMenu.selectedIndex == 0 || this.recordMenu.itemList.size() == 0))
            {
                this.tabBar.active = true;
                this.recordMenu.active = false;
                ((TextAreaListItem)this.recordMenu.getSelectedItem()).content.active = false;
                this.recordMenu.selectedIndex = -1;
                this.recordMenu.scrollToSelection();
                return;
            }
            this.recordMenu.update();
        }
    }

    /**
     * super is called first and then the sender is matched by identity. The tab bar reaches here
     * whenever ValueSpinner changes its selection, and list and button events reach here because
     * addItem or the build methods set listener to this screen.
     */
    public final void onItemEvent(Object sender, int event)
    {
        super.onItemEvent(sender, event);
        if (sender == this.startButton)
        {
            // pendingIndex is the only thing changed; the screen switch itself happens outside
            // this class.
            GameApp.instance.pendingIndex = 1;
            return;
        }
        if (sender == this.tabBar)
        {
            // Tab 0 rebuilds the challenge menu from the challengeList already held, without
            // fetching again. Both lists are removed first so that only one of them sits in
            // children.
            if (this.tabBar.selectedIndex == 0)
            {
                this.children.removeElement(this.recordMenu);
                this.children.removeElement(this.challengeMenu);
                this.buildChallengeMenu();
                this.children.addElement(this.challengeMenu);
                this.challengeMenu.active = false;
                if (this.recordMenu != null)
                {
                    this.recordMenu.active = false;
                    return;
                }
            }
            else if (this.tabBar.selectedIndex == 1)
            {
                // The first time tab 1 is chosen there is no record data yet, so a load is started
                // instead of a rebuild. After that the menu is rebuilt from pagedRecords.
                if (this.recordMenu == null)
                {
                    this.reloadRecordPage();
                    return;
                }
                this.children.removeElement(this.challengeMenu);
                this.children.removeElement(this.recordMenu);
                this.buildRecordMenu();
                this.children.addElement(this.recordMenu);
                if (this.challengeMenu != null)
                {
                    this.challengeMenu.active = false;
                }
                this.recordMenu.active = false;
                // Leaves the rebuilt results list with no selected row, so entering it through
                // update begins from selectFirst.
                this.recordMenu.selectIndex(-1);
                return;
            }
        }
        else
        {
            if (sender == this.challengeMenu)
            {
                MenuItem selectedItem;
                // In this code, rows with state 0 are treated as challenge rows and rows with
                // state 1 as the page-control row. A row's inner selectedIndex says which of its
                // two buttons was chosen.
                switch ((selectedItem = this.challengeMenu.getSelectedItem()).state)
                {
                    case 0:
                        {
                            TextAreaListItem textItem = (TextAreaListItem)this.challengeMenu.getSelectedItem();
                            ChallengeRecord record = (ChallengeRecord)this.challengeList.elementAt(this.challengeMenu.selectedIndex);
                            // Button 0 is "继续"/"应战" for type 0 and "参加" for type 5. For both types
                            // it records the challenger id, stops the game and sets leaderboardId
                            // from the record.
                            if (textItem.content.selectedIndex == 0)
                            {
                                if (record.challengerType == 5)
                                {
                                    GameApp.challengerId = record.challengerId;
                                    GameApp.stopGame();
                                    String levelId;
                                    GameApp.leaderboardId = levelId = record.leaderboardId;
                                    UiUtil.log(new StringBuffer("....................levelId:").append(levelId).toString());
                                    return;
                                }
                                if (record.challengerType == 0)
                                {
                                    GameApp.challengerId = record.challengerId;
                                    GameApp.stopGame();
                                    String levelId;
                                    GameApp.leaderboardId = levelId = record.leaderboardId;
                                    UiUtil.log(new StringBuffer("....................levelId:").append(levelId).toString());
                                    return;
                                }
                                return;
                            }
                            // Button 1 opens the battle status screen (pendingIndex 112) for type
                            // 5. For type 0 it deletes the challenge.
                            if (textItem.content.selectedIndex == 1)
                            {
                                UiUtil.log("...............xiang xi ye............");
                                if (record.challengerType == 5)
                                {
                                    UiUtil.log("this is  challengerType55555555555555555");
                                    BattleStatusScreen.challenge = record;
                                    GameApp.instance.pendingIndex = 112;
                                    return;
                                }
                                if (record.challengerType == 0)
                                {
                                    GameApp.deleteChallenger(record.challengerId);
                                    // The Vector and the menu are trimmed at the same index so
                                    // that rows and records stay aligned.
                                    this.challengeList.removeElementAt(this.challengeMenu.selectedIndex);
                                    this.challengeMenu.removeSelected();
                                    // When the last row of a page is deleted, the screen steps
                                    // back one page, but never below 1. It then reloads
                                    // synchronously, rebuilds the menu and focuses its first row.
                                    // For example, emptying page 3 loads page 2.
                                    if (this.challengeList.size() == 0)
                                    {
                                        if (this.pageIndex > 1)
                                        {
                                            this.pageIndex--;
                                        }
                                        this.loadChallenges();
                                        this.children.removeElement(this.challengeMenu);
                                        this.buildChallengeMenu();
                                        this.addItem(this.challengeMenu);
                                        this.challengeMenu.selectIndex(0);
                                        this.challengeMenu.active = true;
                                        break;
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                    case 1:
                        {
                            TextAreaListItem paginationItem = (TextAreaListItem)selectedItem;
                            if (paginationItem.content.selectedIndex != -1)
                            {
                                MenuItem labelItem = (MenuItem)paginationItem.content.itemList.elementAt(paginationItem.content.selectedIndex);
                                // Any label other than the previous-page text "上一页" counts as next
                                // page, so a page-control row should hold only those two choices.
                                if (labelItem.text.equals("上一页"))
                                {
                                    UiUtil.log("...prePage");
                                    // pageIndex is changed before the asynchronous reload starts,
                                    // so that the load requests the new page.
                                    this.pageIndex--;
                                    this.reloadChallengePage();
                                    return;
                                }
                                UiUtil.log("...nextPage");
                                this.pageIndex++;
                                this.reloadChallengePage();
                                return;
                            }
                            return;
                        }
                }
                return;
            }
            if (sender == this.recordMenu)
            {
                MenuItem selectedItem;
                switch ((selectedItem = this.recordMenu.getSelectedItem()).state)
                {
                    case 0:
                        {
                            this.recordMenu.getSelectedItem();
                            ChallengeRecord record;
                            // Looks up the record by row index in pagedRecords. Only type 5
                            // results open the battle status screen; other types do nothing.
                            if ((record = (ChallengeRecord)this.pagedRecords.elementAt(this.recordMenu.selectedIndex)).challengerType == 5)
                            {
                                BattleStatusScreen.challenge = record;
                                GameApp.instance.pendingIndex = 112;
                            }
                            break;
                        }
                    case 1:
                        {
                            TextAreaListItem paginationItem = (TextAreaListItem)selectedItem;
                            if (paginationItem.content.selectedIndex != -1)
                            {
                                MenuItem labelItem = (MenuItem)paginationItem.content.itemList.elementAt(paginationItem.content.selectedIndex);
                                if (labelItem.text.equals("上一页"))
                                {
                                    UiUtil.log("...prePage");
                                    // Same paging rule as the challenge list, but it moves
                                    // pageNumber and reloads the result page.
                                    this.pageNumber--;
                                    this.reloadRecordPage();
                                    return;
                                }
                                UiUtil.log("...nextPage");
                                this.pageNumber++;
                                this.reloadRecordPage();
                                return;
                            }
                            break;
                        }
                }
            }
        }
    }

    public final void buildChallengeMenu()
    {
        // Builds a new ScrollForm on each call. Callers must remove the old challengeMenu from
        // children before re-adding it, otherwise two copies would be painted.
        this.challengeMenu = new ScrollForm();
        this.challengeMenu.setWidth(this.innerWidth);
        this.challengeMenu.closeOnEmpty = true;
        this.challengeMenu.active = false;
        this.challengeMenu.listener = this;
        for (int i = 0; i < this.challengeList.size(); i++)
        {
            ChallengeRecord record = (ChallengeRecord)this.challengeList.elementAt(i);
            TextAreaListItem textItem;
            (textItem = new TextAreaListItem()).width = this.challengeMenu.innerWidth;
            InnerList list;
            (list = new InnerList()).padRight = 5;
            list.padBottom = 2;
            list.padTop = 2;
            list.font = UiUtil.font;
            list.clipEnabled = false;
            // This first attach sets the list's bounds, which gives it the innerWidth that
            // appendWrappedText wraps against.
            textItem.attachContent(list);
            UiUtil.appendWrappedText(list, record.content, list.innerWidth, 0);
            UiUtil.log(new StringBuffer("challenge.challengerUid").append(record.challengerUid).toString());
            UiUtil.log(new StringBuffer("GameCommunity.user.UID").append(GameApp.currentUser.userId).toString());
            // Only types 0 and 5 get buttons; a record of any other type shows text only.
            switch (record.challengerType)
            {
                case 0:
                    {
                        String continueText;
                        String discardText;
                        // Your own challenge gets "继续"/"删除" and one sent to you gets "应战"/"拒绝".
                        // The positions do not change, so onItemEvent treats index 0 and index 1
                        // the same way in both cases.
                        if (record.challengerUid.equals(GameApp.currentUser.userId))
                        {
                            continueText = "继续";
                            discardText = "删除";
                        }
                        else
                        {
                            continueText = "应战";
                            discardText = "拒绝";
                        }
                        MenuItem continueButton = new MenuItem(5876190, continueText, list.font);
                        MenuItem discardButton = new MenuItem(5876190, discardText, list.font);
                        list.addItem(continueButton);
                        continueButton.x = continueButton.x + 6;
                        list.appendInline(discardButton);
                        discardButton.x = discardButton.x + 10;
                        list.itemList.addElement(continueButton);
                        list.itemList.addElement(discardButton);
                        break;
                    }
                case 5:
                    {
                        MenuItem joinButton = new MenuItem(5876190, "参加", list.font);
                        MenuItem viewButton = new MenuItem(5876190, "查看", list.font);
                        list.addItem(joinButton);
                        joinButton.x = joinButton.x + 6;
                        list.appendInline(viewButton);
                        viewButton.x = viewButton.x + 10;
                        list.itemList.addElement(joinButton);
                        list.itemList.addElement(viewButton);
                        break;
                    }
            }
            list.active = false;
            // Pre-selects the first button so that entering a row lands on it.
            list.selectIndex(0);
            // Re-attached after the buttons are added so that the row height picks up the final
            // contentHeight. It is attached once more after addItem, because attachContent
            // positions the list relative to the row's y.
            textItem.attachContent(list);
            this.challengeMenu.addItem(textItem);
            textItem.attachContent(list);
        }
        if (this.challengeList.size() == 0)
        {
            // An empty page shows a single placeholder row instead of page controls. The second
            // argument is width / 40 cast to byte, for example 6 on a 240 px screen.
            this.challengeMenu.addItem(UiUtil.createEmptyItem(this.challengeMenu.innerWidth, (byte)(this.width / 40)));
        }
        else
        {
            UiUtil.addPageControls(this.challengeMenu, this.width, this.startX, this.startY);
        }
        // The list runs from currentY down to innerHeight + 25. With innerHeight = height - 56,
        // that puts its bottom at height - 31, which is 3 px above the bottom of the inner area
        // (height - 28).
        this.challengeMenu.setBounds(this.innerX, this.currentY, this.innerWidth, this.innerHeight + 25 - this.currentY);
        this.challengeMenu.active = false;
    }

    public final void buildRecordMenu()
    {
        this.recordMenu = new ScrollForm();
        this.recordMenu.setWidth(this.innerWidth);
        this.recordMenu.closeOnEmpty = true;
        this.recordMenu.active = false;
        this.recordMenu.listener = this;
        // Same row construction as buildChallengeMenu, but only type 5 results get a single "查看"
        // button.
        for (int i = 0; i < this.pagedRecords.size(); i++)
        {
            ChallengeRecord record = (ChallengeRecord)this.pagedRecords.elementAt(i);
            TextAreaListItem textItem;
            (textItem = new TextAreaListItem()).width = this.recordMenu.innerWidth;
            InnerList list;
            (list = new InnerList()).padRight = 5;
            list.padBottom = 2;
            list.padTop = 2;
            list.font = UiUtil.font;
            list.clipEnabled = false;
            textItem.attachContent(list);
            UiUtil.appendWrappedText(list, record.content, list.innerWidth, 0);
            if (record.challengerType == 5)
            {
                MenuItem viewButton = new MenuItem(5876190, "查看", list.font);
                MenuItem viewMenuItem = viewButton;
                viewButton.x = viewButton.x + 6;
                list.addItem(viewMenuItem);
                list.itemList.addElement(viewMenuItem);
            }
            list.active = false;
            list.selectIndex(0);
            textItem.attachContent(list);
            this.recordMenu.addItem(textItem);
            textItem.attachContent(list);
            this.recordMenu.listener = this;
        }
        if (this.pagedRecords.size() == 0)
        {
            this.recordMenu.addItem(UiUtil.createEmptyItem(this.recordMenu.innerWidth, (byte)(this.width / 40)));
        }
        else
        {
            // Page controls use the result page counters rather than the challenge ones.
            UiUtil.addPageControls(this.recordMenu, this.width, this.recordPages, this.recordPage);
        }
        this.recordMenu.setBounds(this.innerX, this.currentY, this.innerWidth, this.innerHeight + 25 - this.currentY);
        this.recordMenu.active = false;
    }

    private void reloadChallengePage()
    {
        // beginBusy is called before the thread starts, so the busy state is already on while the
        // request runs.
        GameApp.beginBusy();
        new ChallengesLoader(this).start();
    }

    private void reloadRecordPage()
    {
        GameApp.beginBusy();
        new RecordsLoader(this).start();
    }

    /**
     * Back returns to screen index 0 through pendingIndex.
     */
    public final void onBack()
    {
        GameApp.instance.pendingIndex = 0;
    }

    /**
     * These static helpers are package-level, so other classes in the package can refresh this
     * screen's private data.
     */
    static void reloadChallenges(ChallengeScreen screen)
    {
        screen.loadChallenges();
    }

    static void reloadRecords(ChallengeScreen screen)
    {
        // Fetches result page pageNumber, stores the page count and current page, and adopts the
        // reported page as pageNumber. This mirrors loadChallenges.
        screen.pagedRecords = GameApp.getChallengeResultList(screen.pageNumber, screen.rowsPerPage);
        screen.recordPages = GameApp.totalPages;
        screen.recordPage = GameApp.currentPage;
        screen.pageNumber = screen.recordPage;
    }
}
