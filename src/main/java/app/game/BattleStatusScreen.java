/*
 * Shows one page of challenge rankings for the challenger in the static challenge field, which
 * must be set before construction because loadPage reads its challengerId. The constructor fetches
 * the page through GameApp and builds one inactive two-line row per UserInfo, rank and name then
 * score, in a scroll form. It then appends either an empty placeholder or page controls. update
 * forwards input to the list only while it is active, and onBack sets GameApp's pendingIndex.
 */
package app.game;

import java.util.Vector;

public final class BattleStatusScreen extends MenuScreen {

	private ItemList rankMenu;

	private int pageIndex, pageSize;

	private int listStart, listEnd;

	public static ChallengeRecord challenge;

	private Vector rankings;

	public BattleStatusScreen() {
		title = "擂台战况";
		layoutMode = 2;
		pageIndex = 1;
		pageSize = 10;
		loadPage();
		rankMenu = new ScrollForm();
		rankMenu.setWidth(innerWidth);
		rankMenu.closeOnEmpty = true;
		rankMenu.setBounds(innerX, innerY, innerWidth, innerHeight);
		int size = rankings.size();
		for (int array_idx = 0; array_idx < size; array_idx++) {
			UserInfo current = (UserInfo) rankings.elementAt(array_idx);
			TextAreaListItem row = new TextAreaListItem();
			row.width = rankMenu.innerWidth;
			InnerList inner = new InnerList();
			inner.padLeft = 5;
			inner.padBottom = 2;
			inner.padTop = 2;
			inner.font = UiUtil.defaultFont;
			inner.clipEnabled = false;
			row.attachContent(inner);

			inner.addTextWithAlign(current.rank + ". " + current.userName, 0);

			inner.addTextWithAlign("分数:" + current.score, 0);
			inner.active = false;
			inner.selectIndex(0);
			row.attachContent(inner);
			rankMenu.addItem(row);
			row.attachContent(inner);

		}
		// The placeholder's byte argument scales with screen width, for example width 240 gives 6.
		if (rankings.size() == 0) {
			rankMenu.addItem(UiUtil.createEmptyItem(
					rankMenu.innerWidth, (byte) (width / 40)));
		} else {
			UiUtil.addPageControls(rankMenu, width, listStart, listEnd);
		}

		addItem(rankMenu);
		rankMenu.active = true;
		rankMenu.selectFirst();

	}

	private void loadPage() {

		rankings = GameApp.getChallengeSituationList(pageIndex, pageSize,
				challenge.challengerId);
		listStart = GameApp.totalPages;
		listEnd = GameApp.currentPage;
		// pageIndex takes the page GameApp reports rather than the one requested.
		pageIndex = listEnd;
	}

	public final void update() {
		super.update();

		if (rankMenu.active) {
			rankMenu.update();
		}

	}

	public final void onItemEvent(Object sender, int code) {

		super.onItemEvent(sender, code);
	}

	public final void onBack() {

		GameApp.instance.pendingIndex = 3;

	}

}
