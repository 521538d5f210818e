package app.game;

import java.util.Vector;

public final class BattleStatusScreen extends MenuScreen {

	private ItemList rankMenu;

	private int pageIndex, pageSize;

	private int listStart, listEnd;

	public static ChallengeRecord country;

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
			TextAreaListItem glBaseItem = new TextAreaListItem();
			glBaseItem.width = rankMenu.innerWidth;
			ItemList2 li2 = new ItemList2();
			li2.padLeft = 5;
			li2.padBottom = 2;
			li2.padTop = 2;
			li2.font2 = UiUtil.defaultFont;
			li2.clipEnabled = false;
			glBaseItem.attachContent(li2);

			li2.addTextWithAlign(current.rank + ". " + current.userName, 0);

			li2.addTextWithAlign("分数:" + current.score, 0);
			li2.active = false;
			li2.selectIndex(0);
			glBaseItem.attachContent(li2);
			rankMenu.addItem(glBaseItem);
			glBaseItem.attachContent(li2);

		}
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
				country.challengerId);
		listStart = GameApp.totalPages;
		listEnd = GameApp.currentPage;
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
