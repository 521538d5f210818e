/*
 * Sends a challenge request on a worker thread, using the selected stage's text as the level id,
 * then ends the busy state; status 0 stores the challenger and level ids and stops the game, 3001
 * shows the message on the screen, and other statuses toast it.
 */
package app.game;

final class LevelLoader extends Thread {
	private NewChallengeScreen owner;

	LevelLoader(NewChallengeScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		String lid=((RankItem) NewChallengeScreen.stages.elementAt(owner.stageIndex)).text;
		ChallengeRecord rec = GameApp.sponsorChallenge(
				NewChallengeScreen.getMode(owner),
				owner.durationField.text.trim(),
				NewChallengeScreen.titleText,
				lid);
		GameApp.endBusy();
		if (rec != null) {
			if ("0".equals(rec.status)) {
				GameApp.challengerId = rec.challengerId;
				GameApp.stopGame();
				GameApp.leaderboardId=lid;
				UiUtil.log("....................levelId:"+lid);
			} else if ("3001".equals(rec.status)) {
				NewChallengeScreen.showMessage(owner, rec.message);
			} else {
				GameApp.showToast(rec.message);
			}
		}
	}
}
