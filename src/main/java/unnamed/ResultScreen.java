package unnamed;

/** The result the game hands to the community after a level-up. */
public final class ResultScreen {
	public static int score;

	public static void upload(int kind) {
	}
}
