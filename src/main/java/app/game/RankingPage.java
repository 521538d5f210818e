/*
 * Lists leaderboard categories kept flat in allRanks as a tree: the top level holds the entries
 * whose parentId is "-1". Choosing an entry either replaces the list with its children or, for a
 * leaf, hands its fields to a ranking screen and requests that screen. If allRanks is still null
 * after loading, no menu is built and update does nothing beyond the base screen.
 */
package app.game;

import java.util.Vector;

public final class RankingPage extends MenuScreen {
	private ItemList rankMenu;
	public static Vector allRanks;
	private Vector ranks;

	public RankingPage() {
		title = "排行";

		layoutMode = 2;

		try
		{
			// Loading is tried twice; a second failure is only printed.
			GameApp.loadLeaderboardTypes();
		}
		catch (Exception e)
		{
			try { GameApp.loadLeaderboardTypes(); }
			catch (Exception e1) { e1.printStackTrace(); }
		}

		if (allRanks != null) {
			ranks = filterRanks("-1");
		}

		if (allRanks != null) {
			buildRankMenu();
			addItem(rankMenu);
			rankMenu.active = true;
			rankMenu.selectIndex(0);
		}
	}

	private void buildRankMenu() {
		rankMenu = new ScrollForm();
		rankMenu.setWidth(width);
		rankMenu.closeOnEmpty = false;
		rankMenu.setBounds(innerX, innerY, innerWidth,
				innerHeight);

		int count = ranks.size();
		for (int i = 0; i < count; ++i) {
			RankItem rank = (RankItem) ranks.elementAt(i);
			TextAreaListItem row = new TextAreaListItem();
			row.width = rankMenu.innerWidth;
			InnerList itemList = new InnerList();
			itemList.padLeft = 10;
			// Right padding scales with screen width, e.g. 240 / 40 = 6.
			itemList.padRight = (byte) (this.width / 40);
			itemList.padTop = 3;
			itemList.padBottom = 3;
			itemList.font = UiUtil.boldFont;
			itemList.clipEnabled = false;
			row.attachContent(itemList);

			MenuItem entry = itemList.addTextWithAlign(rank.label, 0x59A9DE);
			entry.font = UiUtil.boldFont;
			itemList.visibleItems.addElement(itemList.itemList.lastElement());

			row.attachContent(itemList);
			rankMenu.addItem(row);
			row.attachContent(itemList);
		}
	}

	/**
	 * Keeps the entries whose parentId equals filter, in allRanks order; no match gives an empty
	 * vector.
	 */
	private static Vector filterRanks(String filter) {
		Vector result = new Vector();
		int count = allRanks.size();
		for (int i = 0; i < count; ++i) {
			RankItem item = (RankItem) allRanks.elementAt(i);
			if (item.parentId.equals(filter)) {
				result.addElement(item);
			}
		}
		return result;
	}

	public final void update() {
		super.update();
		if (allRanks == null) {
			return;
		}
		rankMenu.update();
	}

	public final void onItemEvent(Object src, int event) {
		super.onItemEvent(src, event);
		if (src == rankMenu) {
			MenuItem selected = rankMenu.getSelectedItem();
			if (selected instanceof TextAreaListItem) {
				InnerList strip = ((TextAreaListItem) selected).content;
				// Acts only when the inner selection is at 0; rankMenu.selectedIndex maps straight
				// into ranks because rows were added in that order.
				if (strip.selectedIndex == 0) {
					RankItem item = (RankItem) ranks
							.elementAt(rankMenu.selectedIndex);
					Vector subRanks = filterRanks(item.value);
					// A leaf whose value is "0" opens screen 12 with its label and value, and any
					// other leaf opens screen 11 with value, text and label. A non-leaf rebuilds
					// the menu one level down, while back still requests screen 0.
					if (subRanks.size() == 0) {
						if (item.value.equals("0")) {
							RankScreen.subtitle = item.label;
							RankScreen.boardId = item.value;
							GameApp.instance.pendingIndex = 12;
						} else {
							RankPage.rankFilter = item.value;
							RankPage.rankType = item.text;
							RankPage.pageTitle = item.label;
							GameApp.instance.pendingIndex = 11;
						}
					} else {
						ranks = subRanks;
						children.removeElement(rankMenu);
						buildRankMenu();
						rankMenu.active = true;
						rankMenu.selectFirst();
						addItem(rankMenu);
					}
				}
			}
		}
	}

	public final void onBack() {
		GameApp.instance.pendingIndex = 0;
	}
}
