package unnamed;

/** The community client's state the game's menu reads. */
public final class NetworkClient {
	public static int pendingCount;
}
