/*
 * Form for starting a challenge. The player steps a duration through a fixed list of hours with ＜
 * and ＞ items and, when GameApp.showLeaderboards is set, also steps a stage from the static stages
 * vector, then confirms or cancels. Selectable items go into visibleItems in order, so
 * menu.selectedIndex names the action in onItemEvent, and the numbering shifts down by two without
 * the stage row. Confirming starts a loader thread after GameApp.beginBusy, ignoring presses
 * within one second; cancel and onBack set pendingIndex to returnState.
 */
package app.game;

import java.util.Vector;

public final class NewChallengeScreen extends MenuScreen
{

	public NewChallengeScreen()
	{
		mode = 1;
		lastActionTime = 0L;
		title = "发起挑战";
		layoutMode = 2;
		stageIndex = 0;
		// stages is cached statically: it is fetched once, and only when leaderboards are shown.
		if(stages == null)
			if(GameApp.showLeaderboards)
			{
				stages = GameApp.getGameLevels();
				UiUtil.log((new StringBuffer("++++++=======")).append(stages.size())
						.toString());
			}
		menu = new InnerList();
		menu.setBounds(innerX, innerY, innerWidth, innerHeight);
		menu.centered = false;
		menu.padTop = 6;
		menu.itemGap = 8;
		font = UiUtil.defaultFont;
		// i is four fifths of the inner width, and the duration field gets a quarter of it.
		// Example: 200 gives i 160 and a 40-pixel field.
		int i = (menu.innerWidth << 2) / 5;
		MenuItem mi=new MenuItem(0, "持续时间：", UiUtil.defaultFont);
		menu.addItem(mi);
		menu.addInline("＜", 0x59A9DE, UiUtil.defaultFont);
		// Duration ＜ becomes selectable index 0; ＞ below becomes index 1.
		menu.visibleItems.addElement(menu.itemList.lastElement());
		durationField = new InputField(null, font, i >> 2);
		durationField.text = durations[durationIndex];
		menu.appendInline(durationField);
		menu.addTitle("＞", UiUtil.defaultFont);
		menu.visibleItems.addElement(menu.itemList.lastElement());
		menu.addInline("小时", 0, UiUtil.defaultFont);
		if (GameApp.showLeaderboards) {
			mi=new MenuItem(0, "选择关卡：", UiUtil.defaultFont);
			menu.addItem(mi);

			menu.addInline("＜", 0x59A9DE, UiUtil.defaultFont);
			menu.visibleItems.addElement(menu.itemList.lastElement());
			UiUtil.log((new StringBuffer("+++++++++++")).append(selectedId)
					.toString());
			// Picks the stage whose text equals selectedId, which must be non-null here; without a
			// match stageIndex stays 0, and the loop does not stop, so the last match wins.
			for (int j = 0; j < stages.size(); j++) {
				if (selectedId.equals(((RankItem) stages.elementAt(j)).text))
					stageIndex = j;
			}
			String s = ((RankItem) stages.elementAt(stageIndex)).label;
			// The field is sized to the starting label only.
			stageField = new InputField(null, UiUtil.defaultFont, UiUtil.defaultFont.stringWidth(s));
			stageField.setWidth(UiUtil.defaultFont.stringWidth(s));
			stageField.text = s;
			menu.appendInline(stageField);
			menu.addTitle("＞", UiUtil.defaultFont);
			menu.visibleItems.addElement(menu.itemList.lastElement());
		}
		MenuItem button;
		// 确定 and 取消 take indices 4 and 5 with the stage row, 2 and 3 without it.
		button = new MenuItem(0x59A9DE, "确定", menu.font);
		menu.addItem(button);
		menu.visibleItems.addElement(menu.itemList.lastElement());
		button = new MenuItem(0x59A9DE, "取消", menu.font);
		menu.appendInline(button);
		button.x+=10;
		menu.visibleItems.addElement(menu.itemList.lastElement());
		addItem(menu);
		menu.selectIndex(0);
		addItem(menu);
		menu.active = true;

	}

	public final void onItemEvent(Object object, int i)
	{
		super.onItemEvent(object, i);
		if (GameApp.showLeaderboards)
		{
			if (object == menu) {

				if (menu.selectedIndex == 0) {
					// Bounds checks stop stepping at the first or last duration instead of
					// wrapping.
					if (durationIndex - 1 >= 0) {
						durationIndex--;
						durationField.text = durations[durationIndex];
					}
					return;
				} else if (menu.selectedIndex == 1) {
					if (durationIndex + 1 <= durations.length - 1) {
						durationIndex++;
						durationField.text = durations[durationIndex];
					}
					return;
				} else if (menu.selectedIndex == 2) {
					if (stageIndex - 1 >= 0) {
						stageIndex--;
						stageField.text = ((RankItem) stages
								.elementAt(stageIndex)).label;
					}
					return;
				} else if (menu.selectedIndex == 3) {
					if (stageIndex + 1 <= stages.size() - 1) {
						stageIndex++;
						stageField.text = ((RankItem) stages
								.elementAt(stageIndex)).label;
					}
					return;
				} else if (menu.selectedIndex == 4) {

					// ignore repeated presses within one second
					if (System.currentTimeMillis() - lastActionTime < 1000) {
						return;
					} else {
						lastActionTime = System.currentTimeMillis();
					}

					// Confirm marks the app busy and loads on a LevelLoader thread.
					GameApp.beginBusy();
					new LevelLoader(this).start();
					return;
				} else if (menu.selectedIndex == 5) {
					GameApp.instance.pendingIndex = returnState;
					return;
				}
			}
		}
		else
		{
			if (object == menu) {

				if (menu.selectedIndex == 0) {
					if (durationIndex - 1 >= 0) {
						durationIndex--;
						durationField.text = durations[durationIndex];
					}
					return;
				} else if (menu.selectedIndex == 1) {
					if (durationIndex + 1 <= durations.length - 1) {
						durationIndex++;
						durationField.text = durations[durationIndex];
					}
					return;
				}else if (menu.selectedIndex == 2) {
					// Same one-second guard against repeated confirms as the stage branch.
					if (System.currentTimeMillis() - lastActionTime < 1000) {
						return;
					} else {
						lastActionTime = System.currentTimeMillis();
					}

					GameApp.beginBusy();
					// Without stages a different loader, LevelLoadThread, is started.
					new LevelLoadThread(this).start();
					return;
				} else if (menu.selectedIndex == 3){
					GameApp.instance.pendingIndex = returnState;
					return;
				}

			}
		
		}
	}

	public final void update()
	{
		super.update();
		// Vertical jumps skip between rows by index: actionCode 6 moves from 0–1 to 2 and from 2–3
		// to 4, and actionCode 1 moves from 2–3 to 0 and from 4–5 to 2. The ranges follow the
		// layout with the stage row.
		if (menu.selectedIndex <=1
				&& GameCanvas.actionCode == 6) {
			menu.selectIndex(2);
		}
		else if (menu.selectedIndex > 1&& menu.selectedIndex <= 3
				&& GameCanvas.actionCode == 1) {
			menu.selectIndex(0);
		}
		else if (menu.selectedIndex > 1&& menu.selectedIndex <= 3
				&& GameCanvas.actionCode == 6) {
			menu.selectIndex(4);
		}
		else if (menu.selectedIndex > 3&& menu.selectedIndex <= 5
				&& GameCanvas.actionCode == 1) {
			menu.selectIndex(2);
		}
		// After any jump the menu still handles the input itself.
		menu.update();
	
	}

	public final void onShow()
	{
		super.onShow();
	}

	public final void onPointerReleased()
	{
		super.onPointerReleased();
	}

	public final void onBack()
	{
		GameApp.instance.pendingIndex = returnState;
	}

	public InputField durationField;
	public static String titleText;
	private InputField stageField;

	/**
	 * Static accessor for mode, which the constructor sets to 1.
	 */
	static int getMode(NewChallengeScreen challengescreen)
	{
		return challengescreen.mode;
	}

	/**
	 * Shows the message in a ViewChallengesDialog with 查看 and 返回 labels by placing it in
	 * GameApp.screens[1].
	 */
	static void showMessage(NewChallengeScreen challengescreen, String s)
	{
		Dialog cf;
		(cf = new ViewChallengesDialog()).confirmLabel = ("查看");
		cf.cancelLabel =("返回");
		cf.setMessage(s);
		GameApp.screens[1] = cf;
	}

	/**
	 * Duration choices in hours, as the 小时 label shows; durationIndex starts at 0, so the form
	 * opens at 6.
	 */
	private final String durations[] =
	{ "6", "12", "24", "48" };
	private int durationIndex;
	public int stageIndex;
	private int mode;
	private InnerList menu;
	/**
	 * Time of the last accepted confirm, used by the one-second guard.
	 */
	private long lastActionTime;
	public static int returnState;
	public static Vector stages;
	public static String selectedId;

}
