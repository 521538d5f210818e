package app.game;

/** An achievement of the game. */
public final class AchievementInfo {
	public String title;
	public String description;
	public int feint;
	public boolean isUnlocked;
	public String unlockDate;
}
