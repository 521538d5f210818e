package unnamed;

/** The community portal's settings for the main menu: level 2 or more labels
 * entry 7 游戏圈圈 instead of 精品推荐; count enables entries 7 (>0) and 9 (>1). */
public final class PlayerData {
	public static int level;
	public static int count;
}
