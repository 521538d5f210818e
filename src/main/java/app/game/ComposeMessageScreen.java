/*
 * Builds a screen for writing one message, whose header and target depend on the static mode,
 * recipient and selectedIndex, so callers set these before constructing it. A form holds the text
 * view at index 0, the send button at index 1 and the back button at index 2. Choosing the text
 * view hands its text to an input box. Choosing send checks the text and sends it. The send,
 * back-button and onBack paths each store selectedIndex into GameApp.instance.pendingIndex.
 */
package app.game;

public final class ComposeMessageScreen extends MenuScreen {
   private ItemList composeForm;
   public MessageTextView messageInput;
   private Button sendButton;
   private Button backButton;
   public static UserInfo recipient;
   public static int selectedIndex;
   public static int mode;

   public ComposeMessageScreen() {
      this.title = "发消息";
      this.layoutMode = 2;
      this.font = UiUtil.font;
      int labelY = this.innerY + 6;
      String header = "";
      // Mode 9 names the recipient in the header, mode 17 uses a reply header, and any other mode
      // leaves the header empty.
      if (mode == 9) {
         header = "TO" + recipient.userName + ":";
      } else if (mode == 17) {
         header = "回复:";
      }

      MenuItem headerItem;
      (headerItem = new MenuItem(header)).color = 0;
      headerItem.x = this.innerX + 6;
      headerItem.y = labelY;
      headerItem.height = this.font.getHeight();
      headerItem.font = this.font;
      headerItem.width = this.font.stringWidth(headerItem.text);
      this.addItem(headerItem);
      // The form starts one font line plus 6 pixels below the header label.
      int formY = labelY + this.font.getHeight() + 6;
      this.composeForm = new ItemList();
      this.composeForm.itemGap = 6;
      this.composeForm.padLeft = 6;
      this.composeForm.centered = false;
      // The height subtracts the form's offset inside the content area, so the form ends at the
      // bottom of that area.
      this.composeForm.setBounds(this.innerX, formY, this.innerWidth, this.innerHeight - formY + this.innerY);
      this.composeForm.setWidth(this.width);
      this.composeForm.closeOnEmpty = true;
      // The width leaves padLeft on both sides, and the height is half the inner area.
      this.messageInput = new MessageTextView(this.composeForm.innerWidth - (this.composeForm.padLeft << 1), this.innerHeight >> 1);
      this.messageInput.x = this.innerX;
      this.messageInput.y = formY;
      this.composeForm.addItem(this.messageInput);
      this.sendButton = new Button("发送", this.font);
      this.composeForm.addItem(this.sendButton);
      this.backButton = new Button("返回", this.font);
      this.composeForm.appendInline(this.backButton);
      // Both buttons plus a 20-pixel gap are centred in innerWidth; for example, innerWidth 200
      // with two 40-pixel buttons puts send at innerX + 50 and back at innerX + 110.
      this.sendButton.x = this.innerX + (this.innerWidth - (this.sendButton.width + 20 + this.backButton.width)) / 2;
      this.backButton.x = this.sendButton.x + this.sendButton.width + 20;
      this.composeForm.selectIndex(0);
      this.addItem(this.composeForm);
   }

   public final void onItemEvent(Object source, int action) {
      super.onItemEvent(source, action);
      if (source == this.composeForm) {
         if (this.composeForm.selectedIndex == 0) {
            // The current text is copied to InputForm.cachedText before the input box opens, and
            // layout code 11 or 13 is chosen to match mode 9 or 17.
            InputForm.cachedText = this.messageInput.text;
            if (mode == 9) {
               GameApp.getInputBox().layout((byte)11);
            }

            if (mode == 17) {
               GameApp.getInputBox().layout((byte)13);
            }
         } else if (this.composeForm.selectedIndex == 1) {
            // Send disables itself once it has sent, so a second press is ignored while this
            // screen stays open.
            if (!this.sendButton.enabled) {
               return;
            }

            // Null, empty or whitespace-only text shows a toast instead of sending.
            if (this.messageInput.text != null && !"".equals(this.messageInput.text.trim())) {
               if (UiUtil.containsSpecialChars(this.messageInput.text)) {
                  GameApp.showToast("含有特殊字符");
                  return;
               }

               if (mode == 9) {
                  this.sendButton.enabled = false;
                  // The text is encoded by UiUtil before sending; mode 9 sends to the recipient's
                  // id, and mode 17 sends to the sender id of MessageScreen.selected.
                  GameApp.sendMessage(recipient.userId, UiUtil.encodeText(this.messageInput.text));
                  GameApp.instance.pendingIndex = selectedIndex;
                  return;
               }

               if (mode == 17) {
                  this.sendButton.enabled = false;
                  GameApp.sendMessage(MessageScreen.selected.msgFromId, UiUtil.encodeText(this.messageInput.text));
                  GameApp.instance.pendingIndex = selectedIndex;
                  return;
               }
            } else {
               GameApp.showToast("不能为空!");
            }
         } else if (this.composeForm.selectedIndex == 2) {
            // The back button leaves the same way as onBack.
            GameApp.instance.pendingIndex = selectedIndex;
         }
      }

   }

   public final void update() {
      super.update();
      if (this.composeForm.active) {
         // On send, action 1 moves focus to the text view and action 5 moves it to back. On back,
         // action 1 moves to the text view and action 2 moves to send. Action 8 lets the form
         // handle the key, and other codes are ignored. With the text view selected, every action
         // goes to the form, which is kept active.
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
      GameApp.instance.pendingIndex = selectedIndex;
   }
}
