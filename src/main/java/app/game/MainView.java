package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MainView extends MenuScreen {
   private Image bannerImage = null;
   public Vector items;
   public ItemList contentForm;
   private static int totalPages;
   private static int lastPage;
   private static int pageIndex = 1;
   private static int pageSize = 10;

   public MainView() {
      this.layoutMode = 2;
      this.title = "逛逛";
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

   private void buildContent() {
      this.contentForm = new ScrollForm();
      this.contentForm.setWidth(this.width);
      this.contentForm.closeOnEmpty = true;
      this.contentForm.setBounds(this.left, this.top, this.width, this.height);
      int count = this.items.size();

      for(int i = 0; i < count; ++i) {
         GameInfo info = (GameInfo)this.items.elementAt(i);
         if (i == 0) {
            // the first entry is shown with the banner icon
            Board board = new Board();
            board.padding = 6;
            board.iconX = 0;
            board.labelGap = 0;
            board.labelX = 0;
            board.highlighted = false;
            board.setIcon(Util.scaleIcon(this.bannerImage, 40, 40));
            board.width = this.contentForm.innerWidth;
            ItemList2 label = new ItemList2();
            label.padLeft = 0;
            label.padRight = 2;
            label.padBottom = 2;
            label.padTop = 2;
            label.itemGap = 0;
            label.font2 = Util.font;
            label.clipEnabled = false;
            board.setLabel(label);
            Util.addNameLine(label, info.name, label.innerWidth, 5876190);
            label.addTextFont("有" + info.playerCount + "人在玩", Util.font);
            label.addIfFits("下载", 16729344);
            label.visibleItems.addElement(label.itemList.lastElement());
            label.active = false;
            label.selectIndex(0);
            board.setLabel(label);
            this.contentForm.addItem(board);
            board.setLabel(label);
         } else {
            TextAreaListItem listItem = new TextAreaListItem();
            listItem.gap = 6;
            listItem.topPadding = 0;
            listItem.width = this.contentForm.innerWidth;
            ItemList2 content = new ItemList2();
            content.padRight = 2;
            content.padBottom = 6;
            content.padTop = 6;
            content.itemGap = 0;
            content.font2 = Util.font;
            content.clipEnabled = false;
            listItem.attachContent(content);
            Util.addNameLine(content, info.name, content.innerWidth, 5876190);
            content.addTextFont("有" + info.playerCount + "人在玩", Util.font);
            content.addIfFits("下载", 16729344);
            content.visibleItems.addElement(content.itemList.lastElement());
            content.active = false;
            content.selectIndex(0);
            listItem.attachContent(content);
            this.contentForm.addItem(listItem);
            listItem.x = this.left;
            listItem.attachContent(content);
         }
      }

      if (this.items.size() == 0) {
         this.contentForm.addItem(Util.createEmptyHint(this.contentForm.innerWidth, (byte)(this.layerWidths / 40)));
      } else {
         Util.layoutRows(this.contentForm, this.layerWidths, totalPages, lastPage);
      }

   }

   private void reloadPage() {
      GameApp.beginBusy();
      (new TaskRunner(this)).start();
   }

   private void loadData() {
      if (GameApp.currentUser == null) {
         GameApp.loginWithRetry();
      }

      if (this.items == null) {
         this.items = GameApp.getRecommendedGames(pageIndex, pageSize);
         totalPages = GameApp.totalPages;
         lastPage = GameApp.currentPage;
         pageIndex = GameApp.currentPage;
         if (this.items.size() > 0) {
            String iconUrl = ((GameInfo)this.items.elementAt(0)).iconUrl;
            Util.prefetch(iconUrl);
            Image image;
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
         switch((selected = this.contentForm.getSelectedItem()).state) {
         case 0:
            if (this.contentForm.selectedIndex == 0) {
               if (((Board)this.contentForm.getSelectedItem()).label.selectedIndex == 0) {
                  String url = ((GameInfo)this.items.elementAt(this.contentForm.selectedIndex)).downloadUrl;
                  Util.openUrl(GameApp.midlet, url);
               }
            } else if (((TextAreaListItem)this.contentForm.getSelectedItem()).content.selectedIndex == 0) {
               String url = ((GameInfo)this.items.elementAt(this.contentForm.selectedIndex)).downloadUrl;
               Util.openUrl(GameApp.midlet, url);
            }
            break;
         case 1:
            // page navigation row
            TextAreaListItem pager;
            if ((pager = (TextAreaListItem)selected).content.selectedIndex != -1) {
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
      if (GameApp.fullScreen) {
         GameApp.instance.returnIndex = 0;
      } else {
         GameApp.stopGame();
      }

   }
}
