package app.game;

import java.util.Vector;

/** The game's achievements, unlocked (with their dates) and locked, each with its feint points. */
public final class AchievementScreen extends MenuScreen {
	public static Vector lockedItems, unlockedItems;
	private ItemList list;

	public AchievementScreen() {
		layoutMode = 2;
		title = "成就";
		if (lockedItems == null) {
			lockedItems = new Vector();
			unlockedItems = new Vector();
			Vector all = GameApp.getAchievementList();
			for (int i = 0; all != null && i < all.size(); i++) {
				AchievementInfo info = (AchievementInfo)all.elementAt(i);
				(info.isUnlocked ? unlockedItems : lockedItems).addElement(info);
			}
		}
		list = new ScrollForm();
		list.setWidth(innerWidth);
		list.setBounds(innerX, innerY, innerWidth, innerHeight);
		list.centered = false;
		list.addTextWithAlign("已解锁 " + unlockedItems.size(), 0x59A9DE);
		addAll(unlockedItems);
		list.addTextWithAlign("未解锁 " + lockedItems.size(), 0x59A9DE);
		addAll(lockedItems);
		list.addText("成就排行");
		addItem(list);
		list.active = true;
		list.selectFirst();
	}

	private void addAll(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			AchievementInfo info = (AchievementInfo)items.elementAt(i);
			list.addText(info.title + "  " + info.feint + (info.isUnlocked ? "  " + UiUtil.formatDate(info.unlockDate) : ""));
			UiUtil.appendWrappedText(list, info.description, list.innerWidth, 0x808080);
		}
	}

	public final void update() {
		super.update();
		list.update();
	}

	/** the last line opens the achievement ranking */
	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		if (source == list && index == list.itemList.size() - 1) {
			TaPage.pageKey = "成就排行";
			GameApp.instance.pendingIndex = 111;
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}
}
