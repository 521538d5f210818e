package app.game;

/** One line of activity. */
public final class FriendEntry {
	/**
	 * Shown wrapped as one row of PlayerPage's activity list.
	 */
	public String message;
}
