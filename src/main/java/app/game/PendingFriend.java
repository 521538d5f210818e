package app.game;

public final class PendingFriend extends MenuScreen {
   private ItemList composeForm;
   public MessageTextView messageInput;
   private Button sendButton;
   private Button backButton;
   public static UserInfo recipient;
   public static int selectedIndex;
   public static int mode;

   public PendingFriend() {
      this.title = "发消息";
      this.layoutMode = 2;
      this.font = Util.font;
      int labelY = this.top + 6;
      String header = "";
      if (mode == 9) {
         header = "TO" + recipient.userName + ":";
      } else if (mode == 17) {
         header = "回复:";
      }

      MenuItem headerItem;
      (headerItem = new MenuItem(header)).color = 0;
      headerItem.x = this.left + 6;
      headerItem.y = labelY;
      headerItem.height = this.font.getHeight();
      headerItem.font = this.font;
      headerItem.width = this.font.stringWidth(headerItem.text);
      this.addItem(headerItem);
      int formY = labelY + this.font.getHeight() + 6;
      this.composeForm = new ItemList();
      this.composeForm.itemGap = 6;
      this.composeForm.padLeft = 6;
      this.composeForm.centered = false;
      this.composeForm.setBounds(this.left, formY, this.width, this.height - formY + this.top);
      this.composeForm.setWidth(this.layerWidths);
      this.composeForm.closeOnEmpty = true;
      this.messageInput = new MessageTextView(this.composeForm.innerWidth - (this.composeForm.padLeft << 1), this.height >> 1);
      this.messageInput.x = this.left;
      this.messageInput.y = formY;
      this.composeForm.addItem(this.messageInput);
      this.sendButton = new Button("发送", this.font);
      this.composeForm.addItem(this.sendButton);
      this.backButton = new Button("返回", this.font);
      this.composeForm.appendInline(this.backButton);
      this.sendButton.x = this.left + (this.width - (this.sendButton.width + 20 + this.backButton.width)) / 2;
      this.backButton.x = this.sendButton.x + this.sendButton.width + 20;
      this.composeForm.selectIndex(0);
      this.addItem(this.composeForm);
   }

   public final void onItemEvent(Object source, int action) {
      super.onItemEvent(source, action);
      if (source == this.composeForm) {
         if (this.composeForm.selectedIndex == 0) {
            InputForm.cachedText = this.messageInput.text;
            if (mode == 9) {
               GameApp.getInputBox().setMode((byte)11);
            }

            if (mode == 17) {
               GameApp.getInputBox().setMode((byte)13);
            }
         } else if (this.composeForm.selectedIndex == 1) {
            if (!this.sendButton.enabled) {
               return;
            }

            if (this.messageInput.text != null && !"".equals(this.messageInput.text.trim())) {
               if (Util.containsSpecialChars(this.messageInput.text)) {
                  GameApp.showToast("含有特殊字符");
                  return;
               }

               if (mode == 9) {
                  this.sendButton.enabled = false;
                  GameApp.sendMessage(recipient.userId, Util.encodeText(this.messageInput.text));
                  GameApp.instance.returnIndex = selectedIndex;
                  return;
               }

               if (mode == 17) {
                  this.sendButton.enabled = false;
                  GameApp.sendMessage(MessageScreen.selected.senderId, Util.encodeText(this.messageInput.text));
                  GameApp.instance.returnIndex = selectedIndex;
                  return;
               }
            } else {
               GameApp.showToast("不能为空!");
            }
         } else if (this.composeForm.selectedIndex == 2) {
            GameApp.instance.returnIndex = selectedIndex;
         }
      }

   }

   public final void update() {
      super.update();
      if (this.composeForm.active) {
         switch(this.composeForm.selectedIndex) {
         case 1:
            switch(GameCanvas.actionCode) {
            case 1:
               this.composeForm.selectIndex(0);
               return;
            case 5:
               this.composeForm.selectIndex(2);
               return;
            case 8:
               this.composeForm.update();
            default:
               return;
            }
         case 2:
            switch(GameCanvas.actionCode) {
            case 1:
               this.composeForm.selectIndex(0);
               return;
            case 2:
               this.composeForm.selectIndex(1);
               return;
            case 8:
               this.composeForm.update();
            default:
               return;
            }
         default:
            this.composeForm.update();
            this.composeForm.active = true;
         }
      }

   }

   public final void onBack() {
      GameApp.instance.returnIndex = selectedIndex;
   }
}
