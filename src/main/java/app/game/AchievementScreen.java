/*
 * Shows the achievements and a friends ranking. Achievements are split once into unlocked and
 * locked static vectors and listed under counted headers, each with its title, feint points,
 * unlock date if unlocked, and a wrapped grey description. The players from
 * GameApp.getFriendsScores are then ranked by feint points. Firing a ranking row opens that
 * player's page through PlayerPage and pending index 111.
 */
package app.game;

import java.util.Vector;

/** The game's achievements, unlocked (with their dates) and locked, each with its feint points, and the
 * achievement ranking: the player and the friends by their feint points. */
public final class AchievementScreen extends MenuScreen {
	public static Vector lockedItems, unlockedItems;
	private ItemList list;
	private Vector ranking = new Vector();

	public AchievementScreen() {
		layoutMode = 2;
		title = "成就";
		// The split is cached in statics and built only on the first construction, so later
		// screens reuse it without asking GameApp again. A null list leaves both groups empty.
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
		list.addTextWithAlign("成就排行", 0x59A9DE);
		Vector players = GameApp.getFriendsScores(1, 10);
		for (int i = 0; i < players.size(); i++) {
			UserInfo player = (UserInfo)players.elementAt(i);
			int at = 0;
			// Each player is inserted after every ranked player with equal or higher feint. The
			// order descends and ties keep arrival order: feints 30, 50, 30 give 50, 30 (first),
			// 30 (second).
			while (at < ranking.size() && feint((UserInfo)ranking.elementAt(at)) >= feint(player)) {
				at++;
			}
			ranking.insertElementAt(player, at);
		}
		for (int i = 0; i < ranking.size(); i++) {
			UserInfo player = (UserInfo)ranking.elementAt(i);
			list.addTextWithAlign((i + 1) + ". " + player.userName + "  成就点数:" + feint(player), 0);
		}
		addItem(list);
		list.active = true;
		list.selectFirst();
	}

	private void addAll(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			AchievementInfo info = (AchievementInfo)items.elementAt(i);
			list.addTextWithAlign(info.title + "  " + info.feint + (info.isUnlocked ? "  " + UiUtil.formatDate(info.unlockDate) : ""), 0);
			UiUtil.appendWrappedText(list, info.description, list.innerWidth, 0x808080);
		}
	}

	public final void update() {
		super.update();
		list.update();
	}

	/**
	 * A gameFeint that does not parse as an integer counts as 0, both for ordering and for the
	 * shown points.
	 */
	private static int feint(UserInfo player) {
		try {
			return Integer.parseInt(player.gameFeint);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** a player of the ranking opens their page */
	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		// Ranking rows are the list's last items. With 20 items and 3 ranked players, index 17
		// maps to ranking row 0, and any earlier row is negative and ignored.
		int row = index - (list.itemList.size() - ranking.size());
		if (source == list && row >= 0) {
			PlayerPage.session = (UserInfo)ranking.elementAt(row);
			PlayerPage.pageKey = "成就排行";
			GameApp.instance.pendingIndex = 111;
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}
}
