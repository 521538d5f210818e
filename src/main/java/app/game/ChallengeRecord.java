package app.game;

/** A challenge: one-on-one (type 0) or arena (5), with its text and leaderboard. */
public final class ChallengeRecord {
	public String status;
	public String message;
	public String challengerId;
	public String content;
	public String challengerUid;
	public int challengerType;
	public String leaderboardId;
}
