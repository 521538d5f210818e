/*
 * Shows a paged list of recommended games fetched through GameApp, and lets the user open a game's
 * url or move between pages. The constructor loads the data first, then builds a scroll form: the
 * first game gets an icon row with the banner image, the others get text rows, and page controls
 * or an empty placeholder follow. Page state is static, so it is shared by every instance.
 * reloadPage turns on the busy state and hands reloading to MainViewLoader.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MainView extends MenuScreen {
   private Image bannerImage = null;
   public Vector items;
   public ItemList contentForm;
   private static int totalPages;
   private static int lastPage;
   /**
    * Paging starts at page 1 with 10 games per request.
    */
   private static int pageIndex = 1;
   private static int pageSize = 10;

   public MainView() {
      this.layoutMode = 2;
      this.title = "逛逛";
      // Outside full-screen mode the title changes and a soft-menu label for returning to the game
      // is set.
      if (!GameApp.fullScreen) {
         this.title = "精品推荐";
         this.menuLabels = new String[]{"", "返回游戏"};
      }

      this.loadData();
      this.buildContent();
      this.addItem(this.contentForm);
      this.contentForm.active = true;
      this.contentForm.selectIndex(0);
   }

   void buildContent() {
      this.contentForm = new ScrollForm();
      this.contentForm.setWidth(this.innerWidth);
      this.contentForm.closeOnEmpty = true;
      this.contentForm.setBounds(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
      int count = this.items.size();

      for(int i = 0; i < count; ++i) {
         GameInfo info = (GameInfo)this.items.elementAt(i);
         if (i == 0) {
            // the first entry is shown with the banner icon
            IconItem board = new IconItem();
            board.padding = 6;
            board.iconX = 0;
            board.labelGap = 0;
            board.labelX = 0;
            board.highlighted = false;
            // The banner is scaled to 40 by 40 pixels.
            board.setIcon(UiUtil.scaleImage(this.bannerImage, 40, 40));
            board.width = this.contentForm.innerWidth;
            InnerList label = new InnerList();
            label.padLeft = 0;
            label.padRight = 2;
            label.padBottom = 2;
            label.padTop = 2;
            label.itemGap = 0;
            label.font = UiUtil.font;
            label.clipEnabled = false;
            board.setLabel(label);
            // The title is wrapped to the label's inner width, followed by the player count line
            // and, through addIfFits, a download entry.
            UiUtil.appendWrappedText(label, info.title, label.innerWidth, 5876190);
            label.addTextFont("有" + info.score + "人在玩", UiUtil.font);
            label.addIfFits("下载", 16729344);
            // The last item in itemList is also made visible, and the label starts at index 0,
            // which is the index onItemEvent treats as opening the game's url.
            label.visibleItems.addElement(label.itemList.lastElement());
            label.active = false;
            label.selectIndex(0);
            board.setLabel(label);
            this.contentForm.addItem(board);
            board.setLabel(label);
         } else {
            TextAreaListItem listItem = new TextAreaListItem();
            listItem.gap = 6;
            listItem.indent = 0;
            listItem.width = this.contentForm.innerWidth;
            InnerList content = new InnerList();
            content.padRight = 2;
            content.padBottom = 6;
            content.padTop = 6;
            content.itemGap = 0;
            content.font = UiUtil.font;
            content.clipEnabled = false;
            listItem.attachContent(content);
            UiUtil.appendWrappedText(content, info.title, content.innerWidth, 5876190);
            content.addTextFont("有" + info.score + "人在玩", UiUtil.font);
            content.addIfFits("下载", 16729344);
            content.visibleItems.addElement(content.itemList.lastElement());
            content.active = false;
            content.selectIndex(0);
            listItem.attachContent(content);
            this.contentForm.addItem(listItem);
            listItem.x = this.innerX;
            listItem.attachContent(content);
         }
      }

      if (this.items.size() == 0) {
         // With no games, a placeholder row is added, sized by the form's inner width and by width
         // / 40.
         this.contentForm.addItem(UiUtil.createEmptyItem(this.contentForm.innerWidth, (byte)(this.width / 40)));
      } else {
         // Otherwise, page controls are built from totalPages and lastPage.
         UiUtil.addPageControls(this.contentForm, this.width, totalPages, lastPage);
      }

   }

   private void reloadPage() {
      GameApp.beginBusy();
      (new MainViewLoader(this)).start();
   }

   void loadData() {
      // Logs in before fetching if there is no current user.
      if (GameApp.currentUser == null) {
         GameApp.loginWithRetry();
      }

      // Fetches only when items is still null, so a later call on the same instance does nothing.
      if (this.items == null) {
         this.items = GameApp.getRecommendedGames(pageIndex, pageSize);
         totalPages = GameApp.totalPages;
         lastPage = GameApp.currentPage;
         // pageIndex is synced to the page actually returned, so the next or previous step counts
         // from there.
         pageIndex = GameApp.currentPage;
         if (this.items.size() > 0) {
            String iconUrl = ((GameInfo)this.items.elementAt(0)).cover;
            UiUtil.log(iconUrl);
            Image image;
            // Any exception while loading the cover leaves image null, and a null image falls back
            // to GameApp.panelBackground.
            try {
               image = GameApp.loadImage(iconUrl);
            } catch (Exception e) {
               image = null;
            }

            if (image != null) {
               this.bannerImage = image;
            } else {
               this.bannerImage = GameApp.panelBackground;
            }
         }
      }

   }

   public final void update() {
      super.update();
      this.contentForm.active = true;
      this.contentForm.update();
   }

   public final void onItemEvent(Object source, int action) {
      super.onItemEvent(source, action);
      if (source == this.contentForm) {
         MenuItem selected;
         // State 0 is a game row and state 1 is the pager row. Game rows were added in items
         // order, so form row i maps to items element i.
         switch((selected = this.contentForm.getSelectedItem()).state) {
         case 0:
            if (this.contentForm.selectedIndex == 0) {
               if (((IconItem)this.contentForm.getSelectedItem()).label.selectedIndex == 0) {
                  String url = ((GameInfo)this.items.elementAt(this.contentForm.selectedIndex)).url;
                  UiUtil.openUrl(GameApp.midlet, url);
               }
            } else if (((TextAreaListItem)this.contentForm.getSelectedItem()).content.selectedIndex == 0) {
               String url = ((GameInfo)this.items.elementAt(this.contentForm.selectedIndex)).url;
               UiUtil.openUrl(GameApp.midlet, url);
            }
            break;
         case 1:
            // page navigation row
            TextAreaListItem pager;
            if ((pager = (TextAreaListItem)selected).content.selectedIndex != -1) {
               // The previous-page label decrements pageIndex; any other selected pager entry is
               // taken as the next page.
               if (((MenuItem)pager.content.visibleItems.elementAt(pager.content.selectedIndex)).text.equals("上一页")) {
                  --pageIndex;
                  this.reloadPage();
               } else {
                  ++pageIndex;
                  this.reloadPage();
               }
            }
         }
      }

   }

   public final void onBack() {
      // In full-screen mode, back sets pendingIndex to 0; otherwise it calls GameApp.stopGame.
      if (GameApp.fullScreen) {
         GameApp.instance.pendingIndex = 0;
      } else {
         GameApp.stopGame();
      }

   }
}
