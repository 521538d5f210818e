/*
 * Tests the community client's URL encoding, message checks, text wrapping, HMAC signature and XML
 * list parsing. It also runs one end-to-end log-in against a stub gateway. The class-level setup
 * starts the gateway and the game once, and the tests share GameApp's static state. Because of
 * that, the paging fields read after a parse come from the most recent parseList call.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Gateway;
import unnamed.Phone;

/** What the community client's requests and answers rest on: encoding, signature, the list parser. */
public class ClientTest {
	/**
	 * The game started once for the class; the log-in test hands it to GameApp.startGame.
	 */
	private static javax.microedition.midlet.MIDlet game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.useGateway(Gateway.start(0));
		game = Phone.start("unnamed.DCmDollars");
	}

	/**
	 * Wraps the body in an XML declaration and a single root element r, so each test writes only
	 * the children. parseList also sets GameApp.totalPages and currentPage.
	 */
	private static Vector parse(String body) throws Exception {
		return GameApp.parseList(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>" + body + "</r>")
				.getBytes("UTF-8")));
	}

	@Test
	public void aQueryPairKeepsItsEqualsSignAndEncodesTheRestAsUtf8() {
		// Example: '张' becomes its three UTF-8 bytes %E5%BC%A0, a space becomes %20, '+' becomes
		// %2B and '&' becomes %26. Only the first '=' is left as it is.
		assertEquals("name=%E5%BC%A0%20a%2Bb%26", UrlCodec.encode("name=张 a+b&", "UTF-8"));
		assertEquals("pageNo=1", UrlCodec.encode("pageNo=1", "UTF-8"));
		// a message's own '&' and '=' do not split the query
		assertEquals(-1, UiUtil.encodeText("a&b=c").indexOf('&'));
		// Neither separator may survive encodeText, or the message would split the query.
		assertEquals(-1, UiUtil.encodeText("a&b=c").indexOf('='));
	}

	@Test
	public void aMessageRefusesOnlyWhatItsRequestCannotCarry() {
		// Chinese text, full-width punctuation, commas and spaces pass, while '<', '>' and a
		// newline are each refused.
		assertFalse(UiUtil.containsSpecialChars("hi there, 你好，明天见！"));
		assertTrue(UiUtil.containsSpecialChars("a<b"));
		assertTrue(UiUtil.containsSpecialChars("a>b"));
		assertTrue(UiUtil.containsSpecialChars("a\nb"));
	}

	@Test
	public void aTextBreaksAtItsLineBreaksAndKeepsItsBlankLines() {
		javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
		// Two breaks in a row leave an empty line between them; a leading break gives an empty
		// first line.
		assertArrayEquals(new String[] { "a", "", "b" }, UiUtil.wrapText("a\n\nb", font, 100));
		assertArrayEquals(new String[] { "", "a" }, UiUtil.wrapText("\na", font, 100));
	}

	/**
	 * The digest prints as lowercase hex, 40 characters for SHA-1's 20 bytes.
	 */
	@Test
	public void theSignatureIsHmacSha1() {
		// RFC 2202, test case 2
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				UiUtil.toHex(UiUtil.sign("what do ya want for nothing?", "Jefe")));
	}

	@Test
	public void aListReadsItsPageAndItsRecords() throws Exception {
		// The second user carries nickName and gamerScore in place of name and score, and its
		// score still reads 90. The parser therefore accepts both tag names.
		Vector users = parse("<status>0</status><users pagecount=\"3\" currentPage=\"2\">"
				+ "<user><uid>7</uid><name>Tom</name><rank>4</rank><score>120</score></user>"
				+ "<user><uid>8</uid><nickName>Ann</nickName><rank>5</rank><gamerScore>90</gamerScore></user></users>");
		assertEquals(3, GameApp.totalPages);
		assertEquals(2, GameApp.currentPage);
		assertEquals(2, users.size());
		UserInfo tom = (UserInfo)users.elementAt(0);
		assertEquals("7", tom.userId);
		assertEquals("Tom", tom.userName);
		assertEquals(4, tom.rank);
		assertEquals(90, ((UserInfo)users.elementAt(1)).score);

		// One body mixes six record kinds, and the result keeps them in document order with one
		// object per record.
		Vector mixed = parse("<status>0</status><movements pagecount=\"1\" currentPage=\"1\">"
				+ "<movement><uid>1</uid><message>Tom 升到了5级</message></movement></movements>"
				+ "<gameList pagecount=\"1\" currentPage=\"1\"><userGame><productName>城市</productName>"
				+ "<gameImgUrl>http://img/1.png</gameImgUrl><userNum>12</userNum><gameDetailsUrl>http://g/1</gameDetailsUrl></userGame></gameList>"
				+ "<challengers><challenger><challengerId>c1</challengerId><content>挑战</content><challengerUid>9</challengerUid>"
				+ "<challengerType>5</challengerType><leaderboardId>b1</leaderboardId></challenger></challengers>"
				+ "<leaderboard leaderboardId=\"b2\" parent=\"-1\"><title>总榜</title><type>0</type></leaderboard>"
				+ "<levels><title>第一关</title><leaderboardId>b3</leaderboardId></levels>"
				+ "<achievement><title>首富</title><description>赚到一百万</description><feint>10</feint>"
				+ "<isUnlocked>true</isUnlocked><unlockDate>2026</unlockDate></achievement>");
		assertEquals("Tom 升到了5级", ((FriendEntry)mixed.elementAt(0)).message);
		GameInfo game = (GameInfo)mixed.elementAt(1);
		assertEquals("城市", game.title);
		assertEquals("http://img/1.png", game.cover);
		assertEquals("12", game.score);
		assertEquals("http://g/1", game.url);
		ChallengeRecord challenge = (ChallengeRecord)mixed.elementAt(2);
		assertEquals("c1", challenge.challengerId);
		assertEquals(5, challenge.challengerType);
		assertEquals("b1", challenge.leaderboardId);
		RankItem board = (RankItem)mixed.elementAt(3);
		// The leaderboard's id attribute lands in text and its type in value.
		assertEquals("b2", board.text);
		assertEquals("-1", board.parentId);
		assertEquals("总榜", board.label);
		assertEquals("0", board.value);
		RankItem level = (RankItem)mixed.elementAt(4);
		assertEquals("第一关", level.label);
		assertEquals("b3", level.text);
		AchievementInfo achievement = (AchievementInfo)mixed.elementAt(5);
		assertTrue(achievement.isUnlocked);
		assertEquals(10, achievement.feint);
	}

	@Test
	public void aListStopsAtAStatusOtherThanNought() throws Exception {
		// A status of 1 gives an empty list even though a user record follows.
		assertEquals(0, parse("<status>1</status><users><user><uid>7</uid></user></users>").size());
	}

	@Test
	public void aStatusOfNoughtIsAnswered1003LogsInAgainAndOthersShowTheServersMessage() throws Exception {
		GameApp.startGame(game, null);
		// Waits up to 20000 ms for the background log-in to set currentUser.
		Phone.waitUntil("the log-in", () -> GameApp.currentUser != null, 20000);
		String first = GameApp.currentUser.userId;
		assertNotNull(GameApp.getFriendList(1, 10));

		// An unknown user id makes the request fail; getFriendList then logs in again, giving an
		// id unlike both the bad one and the first.
		GameApp.currentUser.userId = "999";
		GameApp.getFriendList(1, 10);
		assertNotNull(GameApp.currentUser);
		assertNotEquals("999", GameApp.currentUser.userId);
		assertNotEquals(first, GameApp.currentUser.userId);

		// Cleared so that the toast read next is the one addFriend made; its first child's first
		// item holds the server's message.
		GameApp.screens[1] = null;
		assertFalse(GameApp.addFriend("nobody"));
		HeaderBar toast = (HeaderBar)GameApp.screens[1];
		ItemList text = (ItemList)toast.children.elementAt(0);
		assertEquals("没有这个玩家", ((MenuItem)text.itemList.elementAt(0)).text);
	}
}
