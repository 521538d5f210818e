package app.game;

/** A message to the player; status 1 is new. */
public final class MessageRecord {
	public String msgId;
	public String msgFromId;
	public String msgFrom;
	public String content;
	public String dateline;
	public int status;
}
