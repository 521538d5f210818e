package app.game;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import unnamed.Phone;

/** The community client's jobs, from the game's 游戏圈圈 entry, against the gateway stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
	// the emulated phone's arrow and soft keys
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
	/**
	 * Kept so the gateway can restart on the same address the client already uses, and so asPlayer
	 * can reach it.
	 */
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// The tests run in name order, and each one starts from the pages, friends, messages and
		// scores that earlier ones left behind.
		port = Gateway.start(0);
		Phone.useGateway(port);
		Phone.startGame();
		// 开始游戏, 重新开始, 设置, 更多游戏, 游戏圈圈
		open(0, 56, 56, 56, 56, 53);
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			Phone.press(code);
		}
	}

	/** presses the keys, and waits for the page they open and for its lists to load (page 0, the
	 * home page, also is the client's index before it has loaded it) */
	private static void open(int page, int... codes) {
		// Read before the keys are sent, so a page already showing at the same index is not
		// mistaken for the new one.
		Object old = GameApp.screens == null ? null : GameApp.screens[0];
		keys(codes);
		Phone.waitUntil("page " + page, () -> GameApp.instance != null && GameApp.instance.index == page
				&& GameApp.screens[0] != null && GameApp.screens[0] != old && !Phone.clientLoading()
				&& (page != 0 || GameApp.screens[0] instanceof DynamicPage), 20000);
	}

	/** waits until the client has loaded what it loads and its page shows the text */
	private static void shows(String part) {
		Phone.waitUntil("the page to show " + part, () -> !Phone.clientLoading() && text(GameApp.screens[0]).contains(part), 20000);
	}

	/** the texts a screen shows */
	private static String text(Object w) {
		StringBuilder b = new StringBuilder();
		// Each MenuItem adds its text and a '|', so an empty item shows up as "||" and assertions
		// can match whole rows.
		if (w instanceof ContainerPanel) {
			for (Object child : ((ContainerPanel) w).children) {
				b.append(text(child));
			}
		} else if (w instanceof ItemList) {
			for (Object item : ((ItemList) w).itemList) {
				b.append(text(item));
			}
		} else if (w instanceof IconItem) {
			b.append(text(((IconItem) w).label));
		} else if (w instanceof TextAreaListItem) {
			b.append(text(((TextAreaListItem) w).content));
		} else if (w instanceof MenuItem) {
			b.append(((MenuItem) w).text).append('|');
		}
		return b.toString();
	}

	private static String toast() {
		// The message overlay is read and then dismissed with fire, so the next key goes to the
		// page again.
		Phone.waitUntil("a message", () -> GameApp.screens[1] instanceof HeaderBar, 5000);
		String shown = text(GameApp.screens[1]);
		Phone.press(FIRE);
		return shown;
	}

	/** waits for the confirm dialog and answers yes */
	private static void confirm(Class dialog) {
		Phone.waitUntil("the confirm", () -> dialog.isInstance(GameApp.screens[1]), 5000);
		Phone.press(FIRE);
	}

	/** types into the phone's text entry the client opened, and confirms it */
	private static void type(String text) {
		// The client swaps in a text entry form. The helper waits for control to come back to the
		// canvas and then for a short settle time, so later keys are not lost.
		Phone.waitUntil("the text entry", () -> current() instanceof InputForm, 5000);
		((InputForm) current()).setString(text);
		Phone.command(javax.microedition.lcdui.Command.OK);
		Phone.waitUntil("the community", () -> current() instanceof GameCanvas, 5000);
		Phone.pause(500);
	}

	private static Object current() {
		return Display.getDisplay(GameApp.midlet).getCurrent();
	}

	/** another player's request to the community server */
	private static String asPlayer(String uid, String path) throws Exception {
		// The UID header sets which player the gateway sees, so the test can act as another
		// player.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cmgcenter" + path).openConnection();
		c.setRequestProperty("UID", uid);
		try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
			// The "\A" delimiter makes the whole body one token.
			return in.useDelimiter("\\A").next();
		}
	}

	private static String names(Vector users) {
		StringBuilder b = new StringBuilder();
		for (Object u : users) {
			// The trailing '|' makes an empty list read as "" and a one-friend list read as
			// "name|".
			b.append(((UserInfo) u).userName).append('|');
		}
		return b.toString();
	}

	@Test
	public void a_logsInAndAgainWhenTheServerForgetsIt() throws Exception {
		String uid = GameApp.currentUser.userId;
		assertNotNull(uid);
		// the server restarts and no longer knows the player: 1003, and the client logs in anew
		Gateway.stop();
		Gateway.start(port);
		GameApp.getFriendList(1, 10);
		assertNotEquals(uid, GameApp.currentUser.userId);

		// While log-ins are refused, the user stays null and the server's reason is shown. Passing
		// null lets log-ins through again.
		Gateway.refuseLogIn("账号已停用");
		GameApp.currentUser = null;
		GameApp.loginWithRetry();
		assertNull(GameApp.currentUser);
		assertTrue(toast().contains("账号已停用"));
		Gateway.refuseLogIn(null);
		GameApp.loginWithRetry();
		assertNotNull(GameApp.currentUser);
	}

	@Test
	public void a_showsItsLoadingMarkWhileItLoads() {
		GameApp.beginBusy();
		try {
			Phone.waitUntil("the loading mark", () -> Phone.showsColour(13303664), 5000);
		} finally {
			GameApp.endBusy();
		}
	}

	@Test
	public void b_changesTheNickname() {
		keys(UP, FIRE);
		type("好");
		// A single character fails the length check and '#' fails the character check, before a
		// valid name is accepted.
		assertTrue(toast().contains("长度"));
		keys(UP, FIRE);
		type("好#人");
		assertTrue(toast().contains("特殊字符"));
		keys(UP, FIRE);
		type("城市建设者");
		toast();
		assertEquals("城市建设者", GameApp.currentUser.userName);
		assertTrue(text(GameApp.screens[0]).contains("城市建设者"));
	}

	@Test
	public void c_theMenuOpensTheEnabledModules() {
		// With the friend module off, the menu entry only leaves the menu open on the home page.
		// MENU closes it before the module is turned back on.
		Gateway.setModule("friend", false);
		GameApp.loadModules();
		keys(MENU, LEFT, FIRE);
		assertTrue(GameApp.screens[1] instanceof HomeMenu);
		assertEquals(0, GameApp.instance.index);
		keys(MENU);
		Gateway.setModule("friend", true);
		GameApp.loadModules();
		open(5, MENU, LEFT, FIRE);
	}

	@Test
	public void d_acceptsAndIgnoresFriendRequests() throws Exception {
		// 小猫 asked at the log-in; 鲍勃 asks now
		asPlayer("3", "/op/friend_requests/friend_add?friendId=" + GameApp.currentUser.userId);
		keys(RIGHT);
		shows("鲍勃");
		keys(DOWN, FIRE);
		toast();
		// The first request is accepted and the second ignored below, so 小猫 is the only friend.
		assertEquals("小猫|", names(GameApp.getFriendList(1, 10)));
		keys(RIGHT, FIRE);
		confirm(IgnoreConfirmDialog.class);
		shows("暂无数据");
		assertEquals("", names(GameApp.getFriendApplyList(1, 10)));
	}

	@Test
	public void d_unlocksAchievementsAndRanksThePlayerAndTheFriendsByThem() {
		assertEquals("0", GameApp.unlockAchievement("1")[0]);
		open(2, MENU, UP, FIRE);
		// The unlock date shown is the day the achievement was unlocked, which is today.
		assertTrue(text(GameApp.screens[0]).startsWith("已解锁 1|百万富翁  10  " + java.time.LocalDate.now() + "|城市价值达到一百万|未解锁 2|房东"));
		// 成就排行: the player, 10 points, before the friend 小猫; fire opens 小猫's page, and back comes back
		assertTrue(text(GameApp.screens[0]).endsWith("|成就排行|1. 城市建设者  成就点数:10|2. 小猫  成就点数:0|"));
		// Ten presses move down to 小猫's row in the ranking.
		open(111, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("小猫|"));
		open(2, BACK);
	}

	@Test
	public void e_messagesViewsAndDeletesAFriend() throws Exception {
		// the list shows the new friend when it opens again
		open(5, MENU, LEFT, FIRE);
		open(9, DOWN, FIRE);
		keys(FIRE);
		type("晚上 一起玩，好吗？");
		open(5, DOWN, FIRE);
		assertEquals("发送成功|", toast());
		assertTrue(asPlayer("4", "/op/message/receive_messages").contains("<content>晚上 一起玩，好吗？</content>"));
		// 查看: the friend's page
		open(111, DOWN, RIGHT, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("小猫|"));
		open(5, BACK);
		// 删除, after the confirm: the last friend, so the tab shows that it has none, and still takes the keys
		keys(DOWN, RIGHT, RIGHT, FIRE);
		confirm(DeleteFriendDialog.class);
		shows("暂无数据");
		assertEquals("", names(GameApp.getFriendList(1, 10)));
		open(52, UP, UP, FIRE);
	}

	@Test
	public void f_findsAndAddsPlayersByPhoneAndNickname() throws Exception {
		open(5, MENU, LEFT, FIRE);
		open(52, UP, FIRE);
		// nothing to search for: nobody is found
		open(53, DOWN, DOWN, FIRE);
		// An empty search shows only the placeholder row.
		assertEquals("暂无数据|", text(GameApp.screens[0]));
		open(52, BACK);
		keys(FIRE);
		type("13800000003");
		open(53, DOWN, DOWN, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("鲍勃|"));
		keys(DOWN, FIRE);
		assertEquals("已发送好友请求|", toast());
		assertTrue(asPlayer("3", "/op/friend_requests/friend_applyList").contains("城市建设者"));
		open(52, BACK);
		keys(DOWN, FIRE);
		type("安妮");
		open(53, DOWN, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("安妮|"));
	}

	@Test
	public void g_readsRepliesToAndDeletesMessages() throws Exception {
		open(6, MENU, RIGHT, FIRE);
		String welcome = ((MessageRecord) MessageScreen.myMessages.elementAt(0)).msgId;
		// a new message is remembered on the phone
		assertTrue(UiUtil.loadMessageIds().containsKey(welcome));
		// a system message's page has no 回复 and no 删除
		keys(RIGHT);
		shows("新游戏上线了||查看更多|");
		open(16, DOWN, FIRE);
		assertFalse(text(GameApp.screens[0]).contains("回复"));
		open(6, BACK);
		// 查看 the new message, then 回复 (the fourth line: date, text, a gap, 回复, 删除): the list opened twice, and
		// the message read is no longer kept as new
		open(16, DOWN, FIRE);
		assertFalse(UiUtil.loadMessageIds().containsKey(welcome));
		assertTrue(text(GameApp.screens[0]).contains("你好，欢迎来玩！||回复|删除|"));
		open(17, DOWN, DOWN, DOWN, FIRE);
		keys(FIRE);
		type("谢谢! See you.");
		keys(DOWN, FIRE);
		assertEquals("发送成功|", toast());
		assertTrue(asPlayer("2", "/op/message/receive_messages").contains("<content>谢谢! See you.</content>"));
		open(6, MENU, RIGHT, FIRE);
		// 删除, after the confirm
		open(16, DOWN, FIRE);
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		confirm(DeleteMessageDialog.class);
		Phone.waitUntil("the messages", () -> GameApp.screens[0] instanceof MessageScreen, 20000);
		shows("暂无数据");
		assertEquals(0, GameApp.getMessageList(1, 10).size());
		// the system messages: the latest, then 查看更多 for all
		keys(RIGHT);
		shows("新游戏上线了||查看更多|");
		keys(DOWN, DOWN, FIRE);
		shows("新游戏上线了|系统|" + UiUtil.formatDate("1765000000") + "|欢迎来到游戏圈圈|");
	}

	@Test
	public void h_leaderboardsRankAnUploadedScore() {
		// The first element of the answer is the status, and "0" means success.
		assertEquals("0", GameApp.uploadScore(4200, "1")[0]);
		// 总排行: the overall and the friends ranking
		open(1, MENU, UP, LEFT, FIRE);
		open(12, FIRE);
		assertTrue(text(GameApp.screens[0]).contains("1.安妮||  分数:5200|发起挑战|2.城市建设者||  分数:4200|3.鲍勃"));
		keys(RIGHT);
		shows("好友排名|");
		assertTrue(text(GameApp.screens[0]).endsWith("好友排名|1.城市建设者||  分数:4200|"));
		// 关卡排行, then its board
		open(1, BACK);
		keys(DOWN, FIRE);
		open(11, FIRE);
		assertTrue(text(GameApp.screens[0]).contains("2. 城市建设者||分数:4200|3. 鲍勃"));
	}

	@Test
	public void i_aChallengeHandsTheGameItsBoard() throws Exception {
		// 发起挑战 on 安妮's row: six hours, the board 城市价值, 确定
		open(32, FIRE);
		keys(DOWN, DOWN, DOWN, FIRE);
		Phone.waitUntil("the game", () -> !(current() instanceof GameCanvas), 10000);
		assertTrue(GameApp.isChallenging());
		assertEquals("1", GameApp.leaderboardId);
		// 安妮 played it too, and better: the player's rank is 2
		asPlayer("2", "/op/games/1/challenger/upload_challenge_score?challenger_id=" + GameApp.challengerId + "&challenge_score=7000");
		String[] result = GameApp.uploadChallengeResult(6100);
		assertEquals("0", result[0]);
		assertTrue(result[1].endsWith("擂台排名为:2"));
		GameApp.clearChallenge();
		// back through the game's 游戏圈圈
		open(0, 53);
		// 挑战: the overview, and the challenge's result under 查看战果
		open(3, MENU, UP, RIGHT, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("发起挑战|胜率:0%|荣誉点数:0|竞技场|查看战果|"));
		keys(RIGHT);
		shows(" 6100|");
		// where the line wraps depends on the phone's font
		assertTrue(text(GameApp.screens[0]).replace("|", "").endsWith("查看战果城市建设者 发起了挑战 成绩 6100"));
	}

	@Test
	public void k_recommendsGamesToDownload() {
		open(7, MENU, DOWN, LEFT, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("百万富翁城|有"));
		assertTrue(text(GameApp.screens[0]).contains("人在玩|下载|疯狂赛车|"));
		keys(FIRE);
		// Fire on a game's row asks the phone to open that game's address.
		Phone.waitUntil("the game's address", () -> "http://wap.gamehub.example/city".equals(Phone.lastRequest), 5000);
		keys(DOWN, FIRE);
		Phone.waitUntil("the game's address", () -> "http://wap.gamehub.example/racing".equals(Phone.lastRequest), 5000);
	}

	@Test
	public void l_changesSettingsBindsTheAccountAndShares() {
		open(8, MENU, DOWN, FIRE);
		keys(FIRE);
		assertEquals("设置已保存|", toast());
		assertTrue(text(GameApp.screens[0]).startsWith("接收消息: 关|显示在线: 开|"));
		keys(DOWN, DOWN, FIRE);
		type("cityfan");
		keys(DOWN, FIRE);
		type("s3cret");
		assertTrue(text(GameApp.screens[0]).contains("|cityfan|******|绑定|"));
		// 分享: a password's & and = stay in it
		open(10, MENU, DOWN, RIGHT, FIRE);
		keys(FIRE);
		type("cityfan");
		keys(DOWN, FIRE);
		type("s3&c=t");
		assertEquals("cityfan|******|分享|", text(GameApp.screens[0]));
		keys(DOWN, FIRE);
		assertEquals("分享成功|", toast());
		assertEquals(2, Gateway.shared.size());
		// Two fields are shared. The password goes through encodeText, so its '&' and '=' cannot
		// split the form.
		assertEquals(UiUtil.encodeText("s3&c=t"), Gateway.shared.get("password"));
	}

	@Test
	public void m_answersChallengesAndShowsTheArena() throws Exception {
		asPlayer("2", "/op/games/1/challenger/user_sponsor_challenge?g_leaderboard_id=1&by_challenger_uid=" + GameApp.currentUser.userId);
		open(3, MENU, UP, RIGHT, FIRE);
		assertTrue(text(GameApp.screens[0]).contains("|城市价值擂台赛|参加|查看|参加|查看|安妮 发起了挑战|应战|拒绝|"));
		// the arena's standings
		open(112, DOWN, RIGHT, FIRE);
		assertTrue(text(GameApp.screens[0]).startsWith("1. 安妮|分数:5200|2. 城市建设者|分数:4200|"));
		// 拒绝 安妮's challenge
		open(3, BACK);
		keys(DOWN, DOWN, RIGHT, FIRE);
		assertEquals("已删除|", toast());
		assertFalse(text(GameApp.screens[0]).contains("安妮 发起了挑战"));
		// 应战 鲍勃's: the game plays its board
		asPlayer("3", "/op/games/1/challenger/user_sponsor_challenge?g_leaderboard_id=1&by_challenger_uid=" + GameApp.currentUser.userId);
		open(3, MENU, UP, RIGHT, FIRE);
		keys(DOWN, DOWN, FIRE);
		Phone.waitUntil("the game", () -> !(current() instanceof GameCanvas), 10000);
		assertTrue(GameApp.isChallenging());
		assertEquals("1", GameApp.leaderboardId);
	}

	@Test
	public void n_pagesTheFriendsListAndABoard() throws Exception {
		// eleven new players score, ask, and are accepted
		for (int i = 0; i < 11; i++) {
			String reply = asPlayer("none", "/op/games/1/auto_reg");
			// Adding 5 skips the "<uid>" tag itself.
			String uid = reply.substring(reply.indexOf("<uid>") + 5, reply.indexOf("</uid>"));
			// Scores 100 to 110 rank these players below the three earlier ones, so the lowest,
			// 100, ends the second page.
			asPlayer(uid, "/op/games/1/leaderboards/?leaderboard_id=1&score=" + (100 + i));
			asPlayer(uid, "/op/friend_requests/friend_add?friendId=" + GameApp.currentUser.userId);
			assertTrue(GameApp.acceptFriend(uid));
		}
		open(0, 53);
		open(5, MENU, LEFT, FIRE);
		// ten to a page, then 下一页
		assertEquals(10, text(GameApp.screens[0]).split("发信息").length - 1);
		assertTrue(text(GameApp.screens[0]).endsWith("|删除|下一页|"));
		// Eleven presses pass ten rows to reach the pager.
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		shows("|删除|上一页|");
		assertEquals(1, text(GameApp.screens[0]).split("发信息").length - 1);
		// the board of fifteen players: ten, then the other five
		open(1, MENU, UP, LEFT, FIRE);
		keys(DOWN, FIRE);
		open(11, FIRE);
		assertTrue(text(GameApp.screens[0]).contains("|10. "));
		assertTrue(text(GameApp.screens[0]).endsWith("|分数:105|发起挑战|下一页|"));
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		shows("|上一页|");
		assertTrue(text(GameApp.screens[0]).startsWith("11. "));
		assertTrue(text(GameApp.screens[0]).endsWith("|分数:100|发起挑战|上一页|"));
	}

	@Test
	public void o_aPagerTouchedBesideItsButtonsTurnsNoPage() throws Exception {
		// eleven challenges from 安妮, and eleven more that have a result: both lists of 挑战 have two pages
		String me = GameApp.currentUser.userId;
		for (int i = 0; i < 22; i++) {
			String reply = asPlayer("2", "/op/games/1/challenger/user_sponsor_challenge?g_leaderboard_id=1&by_challenger_uid=" + me);
			// Only the last eleven get a score, so each of the two 挑战 lists holds eleven entries.
			if (i >= 11) {
				asPlayer("2", "/op/games/1/challenger/upload_challenge_score?challenge_score=900&challenger_id="
						+ reply.substring(reply.indexOf("<challengerId>") + 14, reply.indexOf("</challengerId>")));
			}
		}
		open(3, MENU, UP, RIGHT, FIRE);
		keys(DOWN);
		touchThePagerAndFire(() -> ((ChallengeScreen) GameApp.screens[0]).challengeMenu);
		open(3, MENU, UP, RIGHT, FIRE);
		keys(RIGHT);
		shows(" 成绩 900|");
		touchThePagerAndFire(() -> ((ChallengeScreen) GameApp.screens[0]).recordMenu);
		// a friend's page with eleven of the friend's doings
		String friend = ((UserInfo) GameApp.getFriendList(1, 10).elementAt(0)).userId;
		for (int i = 0; i < 11; i++) {
			// Each nickname change counts as one of the friend's doings.
			asPlayer(friend, "/op/games/1/up_nick_name?name=" + (char) ('a' + i));
		}
		open(5, MENU, LEFT, FIRE);
		open(111, DOWN, RIGHT, FIRE);
		keys(DOWN);
		touchThePagerAndFire(() -> ((PlayerPage) GameApp.screens[0]).friendMenu);
	}

	/** moves down the list to its pager row, touches that row beside its buttons and presses fire while the touch leaves
	 * none of them chosen: nothing happens, and fire then turns the page */
	private static void touchThePagerAndFire(java.util.function.Supplier<ItemList> shown) {
		ItemList list = shown.get();
		TextAreaListItem pager = (TextAreaListItem) list.itemList.lastElement();
		// Key presses, not touches, bring the pager into focus, so the touch below only tests the
		// buttons.
		while (list.getSelectedItem() != pager) {
			keys(DOWN);
		}
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Two pixels inside the list's left edge lies beside the pager's buttons. The row's middle
		// is converted to screen coordinates by removing the scroll.
		int x = list.originX + 2, y = list.originY + pager.y - list.scrollY + pager.height / 2;
		// the client takes a touch once a frame and loses one that comes while it draws: touch just after a frame, and
		// again (released in the same frame) until one is taken
		for (long stop = System.currentTimeMillis() + 20000; pager.content.selectedIndex != -1;) {
			int frame = GameCanvas.frameCount;
			while (GameCanvas.frameCount == frame) {
				assertTrue("the touch", System.currentTimeMillis() < stop);
				Thread.yield();
			}
			// Releasing first ends any earlier touch, so each press starts fresh.
			display.pointerReleased(x, y);
			display.pointerPressed(x, y);
			// A touch gets up to three frames to be taken before it is tried again.
			for (frame += 3; GameCanvas.frameCount < frame && pager.content.selectedIndex != -1
					&& System.currentTimeMillis() < stop;) {
				Thread.yield();
			}
		}
		// Fire is pressed while the touch is still held, then released, and the list must be the
		// same object afterwards, so no page was turned.
		display.keyPressed(FIRE);
		Phone.pause(100);
		display.keyReleased(FIRE);
		display.pointerReleased(x, y);
		Phone.pause(300);
		assertSame(list, shown.get());
		// Once the touch has ended, fire on the pager turns to the next page.
		keys(FIRE);
		shows("|上一页|");
	}
}
