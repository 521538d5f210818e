package app.game;

final class LevelLoader extends Thread {
	private ChallengeLauncher owner;

	LevelLoader(ChallengeLauncher owner) {
		this.owner = owner;
	}

	public final void run() {
		String lid=((LevelInfo) ChallengeLauncher.stages.elementAt(owner.stageIndex)).levelId;
		ChallengeRecord rec = GameApp.sponsorChallenge(
				ChallengeLauncher.getMode(owner),
				owner.durationField.text.trim(),
				ChallengeLauncher.titleText,
				lid);
		GameApp.endBusy();
		if (rec != null) {
			if ("0".equals(rec.code)) {
				GameApp.challengerId = rec.challengerId;
				GameApp.stopGame();
				GameApp.leaderboardId=lid;
				UiUtil.log("....................levelId:"+lid);
			} else if ("3001".equals(rec.code)) {
				ChallengeLauncher.showMessage(owner, rec.message);
			} else {
				GameApp.showToast(rec.message);
			}
		}
	}
}
