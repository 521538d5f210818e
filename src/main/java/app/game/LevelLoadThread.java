/*
 * Runs a challenge-sponsoring request on a background thread, using the mode and trimmed duration
 * taken from the owning NewChallengeScreen, its title text and level id "0". Status "0" starts
 * play in the new challenge, status "3001" shows the message on the owner screen, and any other
 * status shows a toast. A null response leaves everything unchanged apart from the busy state.
 */
package app.game;

final class LevelLoadThread extends Thread
{
    private NewChallengeScreen owner;

    LevelLoadThread(NewChallengeScreen owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        String levelId = "0";
        ChallengeRecord response = GameApp.sponsorChallenge(NewChallengeScreen.getMode(owner), this.owner.durationField.text.trim(), NewChallengeScreen.titleText, levelId);
        // Ends the busy state before the response is examined, so it is cleared on every path,
        // including a null response.
        GameApp.endBusy();
        if (response != null)
        {
            if ("0".equals(response.status))
            {
                GameApp.challengerId = response.challengerId;
                GameApp.stopGame();
                GameApp.leaderboardId = levelId;
                UiUtil.log(new StringBuffer("....................levelId:").append(levelId).toString());
            }
            else if ("3001".equals(response.status))
            {
                NewChallengeScreen.showMessage(this.owner, response.message);
            }
            else
            {
                GameApp.showToast(response.message);
            }
        }
    }
}
