package app.game;

final class LevelLoader extends Thread {
	private ChallengeScreen2 owner;

	LevelLoader(ChallengeScreen2 owner) {
		this.owner = owner;
	}

	public final void run() {
		String lid=((RankItem) ChallengeScreen2.stages.elementAt(owner.stageIndex)).text;
		ChallengeRecord rec = GameApp.sponsorChallenge(
				ChallengeScreen2.getMode(owner),
				owner.durationField.text.trim(),
				ChallengeScreen2.titleText,
				lid);
		GameApp.endBusy();
		if (rec != null) {
			if ("0".equals(rec.status)) {
				GameApp.challengerId = rec.challengerId;
				GameApp.stopGame();
				GameApp.leaderboardId=lid;
				UiUtil.log("....................levelId:"+lid);
			} else if ("3001".equals(rec.status)) {
				ChallengeScreen2.showMessage(owner, rec.message);
			} else {
				GameApp.showToast(rec.message);
			}
		}
	}
}
