/*
 * plain record for one player as read by the ranking and search screens; RankScreen overwrites an
 * empty userName in place.
 */
package app.game;

public final class UserInfo {
	public String userId = null;
	public String nickname = null;
	public String userName = "";
	public String province = "";
	public String city = "";
	public String profilePictureUrl;
	public String signature = "开心";
	private String gameName = "";
	public int score;
	public int rank;
	public String gameFeint = "";
	public String achieveText = "";
	public final String toString() {
		// debug text in which achieve and online are printed as fixed 0 and false, not taken from
		// any field.
		return new StringBuffer("User name ").append(this.userName).append(" province ").append(this.province).append("  city ").append(this.city).append(" profilePictureUrl  ").append(this.profilePictureUrl).append(" sig ").append(this.signature).append(" gameName ").append(this.gameName).append(" achieve ").append(0).append(" score ").append(this.score).append(" rank ").append(this.rank).append(" online ").append(false).append("  gameFeint ").append(this.gameFeint).toString();
	}
}
