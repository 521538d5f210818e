/*
 * Runs the online community layer of a MIDP game on top of a host MIDlet's display. GameApp
 * switches the display to its own canvas and later restores the previous one. It calls a server
 * with signed HTTP GET requests and turns the XML replies into record objects through kXML pull
 * parsers. It also hosts a two-layer screen stack: a page in slot 0 and a toast overlay in slot 1.
 * The network calls share static state: the app id and keys from setAppKeys, currentUser from
 * auto-login, paging counters written by the parsers, and the last-request fields used to drop
 * duplicate requests. startGame or startOffline must run first, because the instance, the screens
 * array and the running flag are only set up there.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Acts as the root Page that GameCanvas drives. It paints the screens array, routes ticks and
 * pointer events to the topmost visible screen, and receives input-box events as the
 * ActionListener.
 */
public final class GameApp extends Page implements ActionListener {

    /**
     * Sent unchanged as the X-OF-Key header on every API request. It is set only through
     * setAppKeys.
     */
    private static String key = "";
    /**
     * Secret used twice in buildSignature: once inside the signed string, and once, with "&"
     * appended, as the key passed to UiUtil.sign.
     */
    private static String encodeKey = "";
    /**
     * Logged-in user, or null until loginWithRetry succeeds. When its fields are non-null,
     * doRequest copies nickname into the UB header and userId into the UID header.
     */
    public static UserInfo currentUser;
    public static int appId = 0;
    /**
     * Added as the x-up-calling-line-id header only when it is non-null and non-empty.
     */
    public static String callingLine = "";
    static GameCanvas gameCanvas;
    public static MIDlet midlet;
    /**
     * Whatever the MIDlet's display showed before the game canvas took over. stopGame puts it
     * back.
     */
    private static Displayable previousDisplay;
    /**
     * Host-side hook passed to startGame. It is only stored here.
     */
    public static game.host.api.Sprite callback;
    /**
     * Guards showToast, so toasts are ignored until a start method has run and after stopGame.
     */
    private static boolean running = false;
    /**
     * The string "-1" means no challenge is active. isChallenging tests for it, and
     * uploadChallengeResult sends the current value as challenger_id.
     */
    public static String challengerId = "-1";
    /**
     * Leaderboard sent with a challenge score upload. uploadScore and sponsorChallenge take their
     * own leaderboard parameter instead.
     */
    public static String leaderboardId = "";
    /**
     * Nine feature switches. parseModules fills slots 0-3 and 5-8 from tags; slot 4 has no tag and
     * keeps the true it was given.
     */
    public static boolean[] moduleEnabled;
    public static boolean offline = false;
    public static boolean showLeaderboards = true;
    public static boolean fullScreen = true;
    public static boolean started = false;
    /**
     * Filled by the main page loader. onTick polls it while index is 99 and switches to index 0
     * once it is non-null.
     */
    DynamicPage mainPage;
    /**
     * Polled by onTick while index is 100. Once non-null, the app moves to index 7.
     */
    MainView loginPage;
    public static GameApp instance;
    /**
     * Slot 0 holds the current page and slot 1 the toast overlay. paint draws them in index order,
     * so slot 1 appears on top, and onTick gives input only to the highest visible slot.
     */
    public static Widget[] screens;
    /**
     * Step 0-4 of the busy indicator. It chooses both the square's horizontal offset and its size.
     */
    private int blinkPhase;
    /**
     * Paint counter. Its parity decides when blinkPhase advances, so each phase lasts about two
     * frames.
     */
    private int blinkTick;
    /**
     * While true, paint draws the moving square and onTick skips screen updates and pointer
     * handling.
     */
    private static boolean busy;
    /**
     * Page count from the last list response. parseList and parseMessages reset it to 1 and
     * overwrite it from the pagecount attribute.
     */
    public static int totalPages = 1;
    /**
     * Current page from the last list response. It is reset to 1 and read from the currentPage
     * attribute together with totalPages.
     */
    public static int currentPage = 1;
    /**
     * URL of the last request that was actually sent, kept for duplicate detection in doRequest.
     */
    private static String lastUrl = "";
    /**
     * Query data of the last sent request. It may be null for requests without parameters.
     */
    private static String lastData = "";
    /**
     * Send time of the last request that went out. Dropped duplicates do not update it.
     */
    private static long lastRequestTime = 0L;
    /**
     * Window in milliseconds during which an identical URL and data pair is refused.
     */
    private static long cacheTimeout = 1000L;
    /**
     * Created lazily by getInputBox and then reused. onItemEvent checks event sources against this
     * single instance.
     */
    private static InputForm inputBox;
    /**
     * Sheet image loaded once in the static block. All icon fields are cropped from it.
     */
    private static Image spriteSheet;
    /**
     * The four final icons are assigned only in the static initializer, from fixed regions of the
     * sprite sheet.
     */
    public static final Image iconAvatar;
    public static final Image iconArrow;
    public static final Image panelBackground;
    public static final Image buttonImage;
    /**
     * These icons are non-final and also cropped in the static initializer, so other code may
     * replace them.
     */
    public static Image iconCheck = null;
    public static Image iconWarning = null;
    public static Image iconStar = null;
    public static Image iconClose = null;

    /**
     * Starts the online layer in full-screen mode. It clears cached rank, achievement and
     * system-message lists, creates a new canvas and GameApp, and shows the canvas. The new
     * instance starts at pending index 99, which leads onTick to load the main page.
     */
    public static void startGame(MIDlet midlet, game.host.api.Sprite startCallback) {
        fullScreen = true;
        callback = startCallback;
        // Must run before the new canvas is created, because resetState nulls gameCanvas and would
        // discard a canvas created earlier.
        resetState();
        running = true;
        GameApp.midlet = midlet;
        started = true;
        RankScreen.rankList = null;
        AchievementScreen.lockedItems = null;
        AchievementScreen.unlockedItems = null;
        MessageScreen.systemMessages = null;
        MessageScreen.allSystemMessages = null;
        // Asks for collection after the static lists are dropped, which frees their memory before
        // the new UI allocates its own.
        System.gc();
        // A new session never inherits a challenge from the previous one.
        challengerId = "-1";
        gameCanvas = new GameCanvas();
        instance = new GameApp();
        // The canvas loop thread starts before the screen is assigned, so its first frames may run
        // before setScreen has been applied.
        new Thread(gameCanvas).start();
        GameCanvas.setScreen(instance);
        // Captured before setCurrent replaces it. Reversing these two lines would make stopGame
        // restore the game canvas itself.
        previousDisplay = Display.getDisplay(GameApp.midlet).getCurrent();
        Display.getDisplay(GameApp.midlet).setCurrent(gameCanvas);
    }

    /**
     * Starts the layer without full screen and without the callback or cache clearing that
     * startGame does. Pending index 100 makes onTick start LoaderThread instead of the main page
     * loader.
     */
    public static void startOffline(MIDlet midlet) {
        fullScreen = false;
        resetState();
        running = true;
        GameApp.midlet = midlet;
        started = true;
        gameCanvas = new GameCanvas();
        instance = new GameApp();
        // Overrides the 99 the constructor sets, which selects the offline start-up path in onTick
        // and onIndexChanged.
        instance.pendingIndex = 100;
        new Thread(gameCanvas).start();
        GameCanvas.setScreen(instance);
        previousDisplay = Display.getDisplay(GameApp.midlet).getCurrent();
        Display.getDisplay(GameApp.midlet).setCurrent(gameCanvas);
    }

    /**
     * Shuts the layer down. It stops toasts, restores the host's previous screen and tells the
     * canvas loop to stop. instance must exist, so a start method must have run.
     */
    public static void stopGame() {
        running = false;
        // onIndexChanged has no case for -1, so no further screen is built.
        instance.pendingIndex = -1;
        Display.getDisplay(midlet).setCurrent(previousDisplay);
        GameCanvas.stopped = true;
    }

    /**
     * Clears canvas timing, pause and stop flags and the page counters, so a restart does not
     * carry over state from an earlier run.
     */
    private static void resetState() {
        gameCanvas = null;
        previousDisplay = null;
        Page.pageCount = 0;
        Page.pageLimit = 10;
        GameCanvas.paused = false;
        GameCanvas.stopped = false;
        GameCanvas.graphics = null;
        GameCanvas.frameStart = 0L;
        GameCanvas.frameTime = 0L;
        GameCanvas.frameCount = 0;
    }

    /**
     * Each construction replaces the static instance. It also replaces screens with two empty
     * slots and enables all nine modules before any server module list is read.
     */
    public GameApp() {
        instance = this;
        screens = new Widget[2];
        moduleEnabled = new boolean[9];
        for (int i = 0; i < moduleEnabled.length; i++) {
            moduleEnabled[i] = true;
        }
        // 99 is the start-up index. onTick uses it to start MainPageLoader, and onIndexChanged
        // uses it to wait for the canvas height and show the menu.
        pendingIndex = 99;
    }

    /**
     * Raises the busy flag, which shows the indicator and pauses screen input until endBusy.
     */
    public static void beginBusy() { busy = true; }

    public static void endBusy() { busy = false; }

    /**
     * Stores the application id and both keys used by every request. It must run before the first
     * request, because doRequest reads key and encodeKey on each call.
     */
    public static void setAppKeys(int appId, String key, String encodeKey) {
        GameApp.appId = appId;
        GameApp.key = key;
        GameApp.encodeKey = encodeKey;
        UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        UiUtil.log(new StringBuffer("ApplicationId:").append(appId).toString());
        // The key values are masked in the log. Only the application id is printed.
        UiUtil.log("Key:***");
        UiUtil.log("EncodeKey:***");
        UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Passes the device soft key codes to GameCanvas and logs them.
     */
    public static void setSoftKeys(int leftKey, int rightKey) {
        GameCanvas.softKeyLeft = leftKey;
        GameCanvas.softKeyRight = rightKey;
        UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        UiUtil.log(new StringBuffer("leftSoftKeyCode:").append(leftKey).toString());
        UiUtil.log(new StringBuffer("rightSoftKeyCode:").append(rightKey).toString());
        UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Tries auto-login up to three times, waiting one second before the second and third attempt.
     * The loop stops at the first non-null user. Each attempt goes through request, which can
     * itself retry once.
     */
    public static void loginWithRetry() {
        for (int retry = 0; retry < 3; retry++) {
            if (retry != 0) {
                try { Thread.sleep(1000L); } catch (InterruptedException ie) { }
            }
            // currentUser is overwritten on every attempt, so after three failures it stays null.
            currentUser = requestAutoLogin();
            if (currentUser != null) break;
        }
        System.out.println(currentUser);
    }

    /**
     * Registers or logs in the device user and returns the parsed user only when the reply status
     * is "0". Any other status shows the server's message as a toast and returns null.
     */
    private static UserInfo requestAutoLogin() {
        boolean connectionOk = false;
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/auto_reg").toString(), null);
            // Records whether any bytes arrived, so the catch block can tell a network failure
            // from a bad reply. A null response makes the String constructor below throw while
            // this flag is still false.
            connectionOk = response != null;
            String xml = new String(response, "UTF-8");
            UiUtil.log(xml);
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            KXmlParser parser = newParser(bais);
            // Parses the whole reply as a single user. parseHighScore reads fields until the first
            // closing user or highScore tag, or the end of the document.
            UserInfo user = parseHighScore(parser);
            bais.close();
            // Status is read separately by plain substring search on the raw XML. It does not
            // depend on the parser.
            String status = extractStatus(xml);
            if (status.equals("0")) return user;
            String msg = extractMessage(xml);
            showToast(msg);
            return null;
        } catch (Exception e) {
            // Picks one of two fixed toast texts, depending on whether the connection produced
            // bytes.
            if (!connectionOk) {
                UiUtil.log("net bad....!!!!!!!!!!");
                showToast("\u8fde\u63a5\u5931\u8d25,\u8bf7\u4fee\u6539\u7f51\u7edc\u8bbe\u7f6e,\u91c7\u7528CMWAP\u8fde\u63a5");
            } else {
                UiUtil.log("net ok....!!!!!!!!!!");
                showToast("\u7cfb\u7edf\u7ef4\u62a4\u4e2d,\u8bf7\u7a0d\u540e\u767b\u9646");
            }
            new StringBuffer("getLoginInfo:").append(e.getMessage()).toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the new nickname and returns true only for status "0". The server's message is shown
     * as a toast either way.
     */
    private static boolean updateNickName(String name) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/up_nick_name").toString(),
                new StringBuffer("name=").append(name).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("upNickName ").append(xml).toString());
            // Runs before the status check, so the user always sees the server's message. A reply
            // without message tags throws here and falls into the catch.
            showServerMessage(xml);
            String status = extractStatus(xml);
            return status.equals("0");
        } catch (Exception e) {
            new StringBuffer("upNickName:").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a message to a friend. It returns nothing, and the outcome is only visible through the
     * server's toast.
     */
    public static void sendMessage(String uid, String message) {
        try { UiUtil.log("sending message to.......");
            byte[] response = request("/op/message/send_message",
                new StringBuffer("friendId=").append(uid).append("&message=").append(message).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("sendMsgTo ").append(xml).toString());
            showServerMessage(xml);
        } catch (Exception e) {
            new StringBuffer("sendMsgTo:").append(e.getMessage()).toString();
            e.printStackTrace();
        }
    }

    /**
     * Friend removal. Like the friend methods below it, it calls request, shows the server's
     * message and reports success as status "0"; any exception yields false.
     */
    public static boolean deleteFriend(String friendId) {
        try {
            byte[] response = request("/op/friend_requests/friend_delete",
                new StringBuffer("friendId=").append(friendId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("deleteUserFriend ").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("deleteUserFriend:").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a friend request for the given id. It returns true only for status "0".
     */
    public static boolean addFriend(String friendId) {
        try {
            byte[] response = request("/op/friend_requests/friend_add",
                new StringBuffer("friendId=").append(friendId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("addFriend").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("addFriend").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts a pending friend request. It follows the same call, toast and status pattern as
     * addFriend.
     */
    public static boolean acceptFriend(String friendId) {
        try {
            byte[] response = request("/op/friend_requests/friend_accept",
                new StringBuffer("friendId=").append(friendId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("addFriend").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("addFriend").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Declines a pending friend request. Success is reported as status "0".
     */
    public static boolean ignoreFriend(String friendId) {
        try {
            byte[] response = request("/op/friend_requests/friend_ignore",
                new StringBuffer("friendId=").append(friendId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("ignoreFriend").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("ignoreFriend").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads a score to one leaderboard and returns a pair of status code and text. On success
     * the pair is "0" with the server message. On any other status or exception it is "999" with a
     * fixed failure text.
     */
    public static String[] uploadScore(int score, String leaderboardId) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/").toString(),
                new StringBuffer("leaderboard_id=").append(leaderboardId).append("&score=").append(score).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("uploadScore ").append(xml).toString());
            // On status "0", extractMessage pulls the server text. Otherwise the fixed text is
            // used and the server's message is not shown.
            String[] result = extractStatus(xml).equals("0") ? new String[]{"0", extractMessage(xml)} : new String[]{"999", "\u4e0a\u4f20\u6210\u7ee9\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"};
            UiUtil.log(new StringBuffer("+++++++++=+++++").append(result[0]).append(result[1]).toString());
            return result;
        } catch (Exception e) {
            new StringBuffer("uploadScore:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new String[]{"999", "\u4e0a\u4f20\u6210\u7ee9\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"};
        }
    }

    /**
     * Updates one user configuration value. It returns true only for status "0".
     */
    public static boolean updateSetting(String configId, String configValue) {
        try {
            byte[] response = request("/op/user/update_userCfg",
                new StringBuffer("config_id=").append(configId).append("&config_value=").append(configValue).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("updateUserSetting").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("updateUserSetting").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares against the "-1" sentinel, so any other id, including an empty string, counts as an
     * active challenge.
     */
    public static boolean isChallenging() {
        return !challengerId.equals("-1");
    }

    /**
     * Resets the sentinel so that isChallenging reports false.
     */
    public static void clearChallenge() {
        challengerId = "-1";
    }

    /**
     * Creates a challenge against one friend, sending fixed values for people_num, honor_use and
     * challenger_type. It returns a record holding the status, the record parsed from the reply,
     * or null on exception.
     */
    public static ChallengeRecord sponsorChallenge(int experimentNum, String timeLong, String friendUid, String leaderboardId) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/user_sponsor_challenge").toString(),
                new StringBuffer("experiment_num=").append(experimentNum)
                    .append("&time_long=").append(timeLong)
                    .append("&people_num=1")
                    .append("&honor_use=0")
                    .append("&challenger_type=0")
                    .append("&by_challenger_uid=").append(friendUid)
                    .append("&g_leaderboard_id=").append(leaderboardId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("sponsor_challenger ").append(xml).toString());
            String status = extractStatus(xml);
            // On a non-zero status the record carries only the status and message, so callers must
            // check record.status before reading other fields.
            if (!"0".equals(status)) {
                ChallengeRecord record = new ChallengeRecord();
                record.status = status;
                record.message = extractMessage(xml);
                return record;
            }
            // Parses from the start of the reply. parseChallenger collects fields until the first
            // closing challenger tag.
            ChallengeRecord created = parseChallenger(newParser(new ByteArrayInputStream(response)));
            created.status = "0";
            showToast("\u521b\u5efa\u6311\u6218\u6210\u529f");
            return created;
        } catch (Exception e) {
            new StringBuffer("sponsor_challenger:").append(e.getMessage()).toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the score of the active challenge using the static challengerId and leaderboardId.
     * It returns a status code and a display text.
     */
    public static String[] uploadChallengeResult(int score) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/upload_challenge_score").toString(),
                new StringBuffer("challenger_id=").append(challengerId)
                    .append("&leaderboard_id=").append(leaderboardId)
                    .append("&challenge_score=").append(score).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("uploadChallengerResult ").append(xml).toString());
            String[] result;
            if (extractStatus(xml).equals("0")) {
                // Tags are matched by position: index 0 is message, 1 is score and 2 is rank. Each
                // opening tag is paired with the closing tag at the same index.
                String[] openTags = {"<message>", "<challengeScore>", "<challengeRank>"};
                String[] closeTags = {"</message>", "</challengeScore>", "</challengeRank>"};
                String msg = "";
                // Any occurrence of "user" in the raw XML selects the detailed text: the message,
                // then fixed labels followed by the score and rank when those tags are present.
                if (xml.indexOf("user") != -1) {
                    if (xml.indexOf(openTags[0]) != -1) {
                        // Text sits between the end of the opening tag and the start of the
                        // closing tag. For example, "<message>ok</message>" yields "ok".
                        msg = new StringBuffer(String.valueOf(msg)).append(xml.substring(xml.indexOf(openTags[0]) + openTags[0].length(), xml.indexOf(closeTags[0]))).toString();
                    }
                    if (xml.indexOf(openTags[1]) != -1) {
                        msg = new StringBuffer(String.valueOf(msg)).append(" \u60a8\u7684\u64c2\u53f0\u5206\u6570\u4e3a:").toString();
                        msg = new StringBuffer(String.valueOf(msg)).append(xml.substring(xml.indexOf(openTags[1]) + openTags[1].length(), xml.indexOf(closeTags[1]))).toString();
                    }
                    if (xml.indexOf(openTags[2]) != -1) {
                        msg = new StringBuffer(String.valueOf(msg)).append(" \u64c2\u53f0\u6392\u540d\u4e3a:").toString();
                        msg = new StringBuffer(String.valueOf(msg)).append(xml.substring(xml.indexOf(openTags[2]) + openTags[2].length(), xml.indexOf(closeTags[2]))).toString();
                    }
                    result = new String[]{"0", msg};
                } else {
                    // Without "user" in the reply, only the message text is returned. It stays
                    // empty when there is no message tag.
                    if (xml.indexOf(openTags[0]) != -1) {
                        msg = xml.substring(xml.indexOf(openTags[0]) + openTags[0].length(), xml.indexOf(closeTags[0]));
                    }
                    result = new String[]{"0", msg};
                }
            } else {
                // A non-zero status yields "999" with a fixed failure text. The catch block
                // returns its own fixed text.
                result = new String[]{"999", "\u4e0a\u4f20\u6e38\u620f\u6311\u6218\u6210\u7ee9\u5931\u8d25,\u8bf7\u7a0d\u540e\u518d\u8bd5"};
            }
            UiUtil.log(new StringBuffer("++++++++++++++").append(result[0]).append(result[1]).toString());
            return result;
        } catch (Exception e) {
            new StringBuffer("uploadChallengerResult:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new String[]{"999", "\u4e0a\u4f20\u6311\u6218\u6210\u7ee9\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"};
        }
    }

    /**
     * Deletes a challenge by id. Only the parameter is used; the static challengerId is not
     * touched.
     */
    public static boolean deleteChallenger(String challengerId) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/delete_challenger").toString(),
                new StringBuffer("challengerId=").append(challengerId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("deleteChallenger ").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("deleteChallenger:").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the user's challenge statistics. Slots 0-3 hold victoryNum, failureNum, ratio and
     * honorPoints as text. On an exception it returns a three-slot array of nulls, so callers
     * should check for null slots.
     */
    public static String[] getUserChallenger() {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/user_challenger").toString(), null);
            UiUtil.log(new StringBuffer("getUserChallenger:").append(new String(response, "UTF-8")).toString());
            return parseUserChallenger(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getUserChallenger:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new String[3];
        }
    }

    /**
     * Fetches one page of friends' scores. Like the list getters below, it returns parseList's
     * Vector and an empty Vector on any exception, and it updates totalPages and currentPage as a
     * side effect.
     */
    public static Vector getFriendsScores(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/friends_scores").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("friends_scores").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("friends_scores:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of the high-score list with a fixed data_span of 0.
     */
    public static Vector getHighScores(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/high_scores").toString(),
                new StringBuffer("data_span=0")
                    .append("&pageNo=").append(pageNo)
                    .append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("highScoresTop10").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("highScoresTop10:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Same endpoint as getHighScores, with the leaderboard id and type added to the query.
     */
    public static Vector getLeaderboardScores(String leaderboardId, String leaderboardType, int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/high_scores").toString(),
                new StringBuffer("data_span=0")
                    .append("&pageNo=").append(pageNo)
                    .append("&pageSize=").append(pageSize)
                    .append("&leaderboard_id=").append(leaderboardId)
                    .append("&leaderboard_type=").append(leaderboardType).toString());
            UiUtil.log(new StringBuffer("highScoresTop10").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("highScoresTop10:").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Shows the text between the first <message> and </message> as a toast. A missing closing tag
     * makes substring throw, and each caller's catch handles that.
     */
    public static void showServerMessage(String xml) {
        String openTag = "<message>";
        String msg = xml.substring(xml.indexOf(openTag) + openTag.length(), xml.indexOf("</message>"));
        UiUtil.log(new StringBuffer("+++message:").append(msg).toString());
        showToast(msg);
    }

    /**
     * Returns the message text without showing it. It uses the same substring rule as
     * showServerMessage.
     */
    private static String extractMessage(String xml) {
        String openTag = "<message>";
        String msg = xml.substring(xml.indexOf(openTag) + openTag.length(), xml.indexOf("</message>"));
        return msg;
    }

    /**
     * Returns the text of the first status element. For example, "<r><status>0</status></r>"
     * yields "0". Callers compare it to "0" for success and "1003" for a required re-login.
     */
    public static String extractStatus(String xml) {
        String openTag = "<status>";
        return xml.substring(xml.indexOf(openTag) + openTag.length(), xml.indexOf("</status>"));
    }

    /**
     * Searches players. The name and phone filters are added only when non-null and non-empty, and
     * each is trimmed before it is appended.
     */
    public static Vector findPlayers(String name, String phone, int pageNo, int pageSize) {
        try {
            String data = new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString();
            // With both filters empty, only the paging parameters are sent.
            if (name != null && !"".equals(name)) {
                data = new StringBuffer(String.valueOf(data)).append("&name=").append(name.trim()).toString();
            }
            if (phone != null && !"".equals(phone)) {
                data = new StringBuffer(String.valueOf(data)).append("&tel=").append(phone.trim()).toString();
            }
            UiUtil.log(new StringBuffer("....................").append(data).toString());
            byte[] response = request("/op/friend_requests/friend_query", data);
            UiUtil.log(new StringBuffer("findPlayers").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("findPlayers").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of the friend list through parseList.
     */
    public static Vector getFriendList(int pageNo, int pageSize) {
        try {
            byte[] response = request("/op/friend_requests/friend_list",
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getFriendList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getFriendList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of incoming friend requests.
     */
    public static Vector getFriendApplyList(int pageNo, int pageSize) {
        try {
            byte[] response = request("/op/friend_requests/friend_applyList",
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getFriendApplyList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getFriendApplyList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Loads leaderboard data and routes it by the root element's name. For a list-type root it
     * fills RankingPage.allRanks. For a leaderboard root it fills RankScreen and asks for screen
     * 12. Errors are rethrown unchecked instead of being logged.
     */
    public static void loadLeaderboardTypes() {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/game_type_leaderboard_list").toString(), null);
            UiUtil.log(new StringBuffer("getLeadBoardTypeList").append(new String(response, "UTF-8")).toString());
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            InputStreamReader reader = new InputStreamReader(bais, "UTF-8");
            KXmlParser parser = new KXmlParser();
            parser.setInput(reader);
            // Two tokens are taken to reach the root element's start tag. If that position is not
            // a start tag, the switch matches nothing and the method returns without setting
            // anything.
            parser.nextToken();
            parser.nextToken();
            new StringBuffer("++++++++").append(parser.getName()).toString();
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("gameLeaderboardListResponse")) {
                        showLeaderboards = true;
                        // The reply is parsed again from a fresh stream, because this parser has
                        // already consumed the opening tokens.
                        RankingPage.allRanks = parseList(new ByteArrayInputStream(response));
                        break;
                    }
                    if (parser.getName().equals("leaderboardResponse")) {
                        showLeaderboards = false;
                        busy = false;
                        RankScreen.rankList = parseList(new ByteArrayInputStream(response));
                        // The paging fields are copied after parseList, which is what sets
                        // totalPages and currentPage.
                        RankScreen.totalCount = totalPages;
                        RankScreen.pageStart = RankScreen.friendCount = currentPage;
                        // Index 12 matches the onIndexChanged case that starts a ScreenLoader with
                        // code 12.
                        instance.pendingIndex = 12;
                        break;
                    }
                    // Any other root name is an error. It goes to the catch and leaves this method
                    // through sneakyThrow.
                    throw new Exception();
            }
        } catch (Throwable thrown) {
            // The Throwable is rethrown unchanged, so callers receive the original exception even
            // though no throws clause is declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetches game levels. parseList turns each levels element into a RankItem.
     */
    public static Vector getGameLevels() {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/leaderboards/game_levels").toString(), null);
            UiUtil.log(new StringBuffer("getGameLevels").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getGameLevels").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of game activity entries, parsed from movement elements into FriendEntry
     * objects.
     */
    public static Vector getMovementList(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/game_movement").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getMovementList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getMovementList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of friends' activity entries through the same parser path as
     * getMovementList.
     */
    public static Vector getFriendMovementList(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/friend_movement").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getFriendMovementList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getMovementList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of activity entries for the given user id.
     */
    public static Vector getUserMovementList(String uid, int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/user_movement").toString(),
                new StringBuffer("uid=").append(uid).append("&pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getUserMovementList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getUserMovementList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of the given user's games, parsed from userGame elements into GameInfo
     * objects.
     */
    public static Vector getUserGameList(String uid, int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/user_game_list").toString(),
                new StringBuffer("uid=").append(uid).append("&pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getUserGameList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getUserMovementList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches all achievements without paging. Each achievement element becomes an
     * AchievementInfo.
     */
    public static Vector getAchievementList() {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/achievements").toString(), null);
            UiUtil.log(new StringBuffer("getAchievementList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getAchievementList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Unlocks an achievement, sending its id both in the path and as a parameter. It returns the
     * raw status and message; on an exception it returns "999" with a fixed text.
     */
    public static String[] unlockAchievement(String achievementId) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/achievements/").append(achievementId).append("/unlock").toString(),
                new StringBuffer("achievementId=").append(achievementId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("unlockAchievement ").append(xml).toString());
            String status = extractStatus(xml);
            String msg = extractMessage(xml);
            return new String[]{status, msg};
        } catch (Exception e) {
            new StringBuffer("unlockAchievement").append(e.getMessage()).toString();
            e.printStackTrace();
            return new String[]{"999", "\u6253\u5f00\u6210\u5c31\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"};
        }
    }

    /**
     * Fetches one page of received messages through parseMessages, which reads message elements
     * rather than general list items.
     */
    public static Vector getMessageList(int pageNo, int pageSize) {
        try {
            byte[] response = request("/op/message/receive_messages",
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getMessageList").append(new String(response, "UTF-8")).toString());
            return parseMessages(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getMessageList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches system messages. With allFlag, paging and all_flag=1 are sent; without it, the
     * request carries no parameters at all.
     */
    public static Vector getSysMessageList(int pageNo, int pageSize, boolean allFlag) {
        try {
            byte[] response;
            if (allFlag) {
                response = request("/op/message/user_sys_msgList",
                    new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).append("&all_flag=1").toString());
            } else {
                response = request("/op/message/user_sys_msgList", null);
            }
            UiUtil.log(new StringBuffer("getSysMessageList").append(new String(response, "UTF-8")).toString());
            return parseMessages(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getSysMessageList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Deletes one message by id and reports success as status "0".
     */
    public static boolean deleteMessage(String messageId) {
        try {
            byte[] response = request("/op/message/delete_message", new StringBuffer("msgid=").append(messageId).toString());
            String xml = new String(response, "UTF-8");
            UiUtil.log(new StringBuffer("deleteMessage ").append(xml).toString());
            showServerMessage(xml);
            return extractStatus(xml).equals("0");
        } catch (Exception e) {
            new StringBuffer("deleteMessage").append(e.getMessage()).toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches one page of recommended games, parsed into GameInfo entries.
     */
    public static Vector getRecommendedGames(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/gameStore/recommended_game_list").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getMoreGame").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getMoreGame").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of the user's challenges, parsed from challenger elements into
     * ChallengeRecord objects.
     */
    public static Vector getMyChallengeList(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/my_challenge_list").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getChallengerArenaList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getChallengerArenaList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of challenge results through the same list parser.
     */
    public static Vector getChallengeResultList(int pageNo, int pageSize) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/my_challenge_exp").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).toString());
            UiUtil.log(new StringBuffer("getChallengerResultList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getChallengerResultList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches one page of a challenge's standings. challengeUser elements become UserInfo objects
     * with score and rank.
     */
    public static Vector getChallengeSituationList(int pageNo, int pageSize, String challengerId) {
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/challenger/challenge_situation").toString(),
                new StringBuffer("pageNo=").append(pageNo).append("&pageSize=").append(pageSize).append("&challenger_id=").append(challengerId).toString());
            UiUtil.log(new StringBuffer("getChallengerSituationList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getChallengerResultList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Fetches the user's setting entries. parseList turns cfgDetails, installType, synInstall and
     * clientMenu elements into InstallEntry or RankItem objects.
     */
    public static Vector getSettingList() {
        try {
            byte[] response = request("/op/user/user_install_list", null);
            UiUtil.log(new StringBuffer("getSettingList").append(new String(response, "UTF-8")).toString());
            return parseList(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getSettingList").append(e.getMessage()).toString();
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Reloads the feature switches from the server. It starts from all-enabled, so a failed
     * request leaves every module on.
     */
    public static void loadModules() {
        // A fresh array replaces the old one, so switches from an earlier load do not survive.
        moduleEnabled = new boolean[9];
        for (int i = 0; i < moduleEnabled.length; i++) {
            moduleEnabled[i] = true;
        }
        UiUtil.log("getModulesEnabled");
        try {
            byte[] response = request(new StringBuffer("/op/games/").append(appId).append("/product_module_list").toString(), null);
            UiUtil.log(new StringBuffer("getModulesEnabled").append(new String(response, "UTF-8")).toString());
            parseModules(new ByteArrayInputStream(response));
        } catch (Exception e) {
            new StringBuffer("getMoreGame").append(e.getMessage()).toString();
            e.printStackTrace();
        }
        // The toast appears only when every slot is false after parsing.
        boolean allDisabled = true;
        for (int i = 0; i < moduleEnabled.length; i++) {
            if (moduleEnabled[i]) {
                allDisabled = false;
                break;
            }
        }
        if (allDisabled) {
            showToast("\u5f31\u8054\u7f51\u529f\u80fd\u672a\u5f00\u542f");
        }
    }

    /**
     * Sets feature switches from the element text of known tags. Only the exact text "true", after
     * trimming, enables a module.
     */
    private static void parseModules(InputStream is) throws IOException, XmlPullParserException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        while (true) {
            int event = parser.nextToken();
            // Event 1 is END_DOCUMENT in the XmlPull API, so the loop reads to the end of the
            // reply.
            if (event == 1) {
                break;
            }
            switch (parser.getEventType()) {
                case 2:
                    // The token after the start tag is taken as the element's text. An element
                    // with no text would make getText return the following token's text instead.
                    if (parser.getName().equals("leaderboard")) {
                        parser.nextToken();
                        moduleEnabled[0] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("achievement")) {
                        parser.nextToken();
                        moduleEnabled[1] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("challenger")) {
                        parser.nextToken();
                        moduleEnabled[2] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("friend")) {
                        parser.nextToken();
                        moduleEnabled[3] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("message")) {
                        parser.nextToken();
                        moduleEnabled[5] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("stroll")) {
                        parser.nextToken();
                        moduleEnabled[6] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("userAccount")) {
                        parser.nextToken();
                        moduleEnabled[7] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("sharing")) {
                        parser.nextToken();
                        moduleEnabled[8] = "true".equals(parser.getText().trim());
                    }
                default:
            }
        }
    }

    /**
     * Collects MessageRecord objects from message and sysMsgList start tags. Paging is read from
     * the messages container. A record that fails to parse is logged and skipped.
     */
    private static Vector parseMessages(InputStream is) throws IOException, XmlPullParserException {
        totalPages = 1;
        currentPage = 1;
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        Vector list = new Vector();
        while (true) {
            int event = parser.nextToken();
            if (event == 1) {
                break;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("message")) {
                        try {
                            MessageRecord msg = parseMessage(parser);
                            list.addElement(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("messages")) {
                        // Paging is read only when the container has at least two attributes. A
                        // non-numeric value makes parseInt throw out of this method.
                        if (parser.getAttributeCount() >= 2) {
                            totalPages = Integer.parseInt(parser.getAttributeValue(null, "pagecount"));
                            currentPage = Integer.parseInt(parser.getAttributeValue(null, "currentPage"));
                        }
                    } else if (parser.getName().equals("sysMsgList")) {
                        try {
                            MessageRecord msg = parseMessage(parser);
                            list.addElement(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (parser.getName().equals("messages")) {
                    }
            }
        }
        return list;
    }

    /**
     * Generic list parser. It walks every start tag, hands known item elements to a dedicated
     * parser, and collects the results in document order. Each item's exceptions are caught, so a
     * bad item is skipped. Paging comes from the attributes of the container elements.
     */
    public static Vector parseList(InputStream is) throws IOException, XmlPullParserException {
        // Reset first, so a reply without paging attributes reports one page, page one.
        totalPages = 1;
        currentPage = 1;
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        Vector list = new Vector();
        while (true) {
            int event = parser.nextToken();
            if (event == 1) {
                break;
            }
            switch (parser.getEventType()) {
                case 2:
                    // A status other than "0" stops parsing and returns the items gathered so far,
                    // which is usually an empty list because the status comes first.
                    if (parser.getName().equals("status")) {
                        try {
                            parser.nextToken();
                            if (!"0".equals(parser.getText())) {
                                return list;
                            }
                        } catch (Exception e) {
                            new StringBuffer("parseComment: ").append(e.getMessage()).toString();
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("user") || parser.getName().equals("highScore")) {
                        try {
                            UserInfo user = parseHighScore(parser);
                            list.addElement(user);
                        } catch (Exception e) {
                            new StringBuffer("parseHighScore: ").append(e.getMessage()).toString();
                        }
                    } else if (parser.getName().equals("movement")) {
                        try {
                            FriendEntry entry = parseMovement(parser);
                            list.addElement(entry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("userGame")) {
                        try {
                            GameInfo info = parseGameInfo(parser);
                            list.addElement(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("game")) {
                        try {
                            GameInfo info = parseGameInfo(parser);
                            list.addElement(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("levels")) {
                        try {
                            RankItem level = parseLevels(parser);
                            list.addElement(level);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("achievement")) {
                        try {
                            AchievementInfo ach = parseAchievement(parser);
                            list.addElement(ach);
                        } catch (Exception e) {
                            new StringBuffer("parseAchievement: ").append(e.getMessage()).toString();
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("gameInfo")) {
                        try {
                            GameInfo info = parseGameInfo(parser);
                            list.addElement(info);
                        } catch (Exception e) {
                            new StringBuffer("parseGameNesting: ").append(e.getMessage()).toString();
                            e.printStackTrace();
                        }
                    } else if (!parser.getName().equals("users")
                        && !parser.getName().equals("highScores")
                        && !parser.getName().equals("applyList")
                        && !parser.getName().equals("comments")
                        && !parser.getName().equals("challengers")
                        && !parser.getName().equals("movements")
                        && !parser.getName().equals("gameList")) {
                        // Reached for any tag that is not a container. Only the names checked
                        // below become items; any other tag, such as a field of an unknown
                        // element, is passed over.
                        if (parser.getName().equals("leaderboard")) {
                            try {
                                RankItem board = parseLeaderboard(parser);
                                list.addElement(board);
                            } catch (Exception e) {
                                new StringBuffer("parseLeaderBoardType: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("message")) {
                            try {
                                UiUtil.log("this is praseXMl");
                                MessageRecord msg = parseMessage(parser);
                                list.addElement(msg);
                            } catch (Exception e) {
                                new StringBuffer("parseMessageType: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("challenger")) {
                            try {
                                UiUtil.log("this is praseXMl");
                                ChallengeRecord record = parseChallenger(parser);
                                list.addElement(record);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerInfo: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("challengeUser")) {
                            try {
                                UiUtil.log("this is praseXMl");
                                UserInfo u = parseChallengeUser(parser);
                                list.addElement(u);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerSituation: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("cfgDetails")) {
                            try {
                                UiUtil.log("cfgDetails");
                                InstallEntry cfg = parseConfigDetail(parser);
                                list.addElement(cfg);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerInfo: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("installType")) {
                            try {
                                UiUtil.log("installType");
                                InstallEntry cfg = parseInstallType(parser);
                                list.addElement(cfg);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerInfo: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("synInstall")) {
                            try {
                                UiUtil.log("synInstall");
                                InstallEntry cfg = parseSynInstall(parser);
                                list.addElement(cfg);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerInfo: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("clientMenu")) {
                            try {
                                UiUtil.log("clientMenu");
                                RankItem rank = parseClientMenu(parser);
                                list.addElement(rank);
                            } catch (Exception e) {
                                new StringBuffer("parseChallengerInfo: ").append(e.getMessage()).toString();
                                e.printStackTrace();
                            }
                        }
                    } else if (parser.getAttributeCount() >= 2) {
                        // Container elements carry the paging attributes. Parsing a value throws
                        // out of parseList, because this line is not inside an item try block.
                        totalPages = Integer.parseInt(parser.getAttributeValue(null, "pagecount"));
                        currentPage = Integer.parseInt(parser.getAttributeValue(null, "currentPage"));
                    }
                    break;
            }
        }
        return list;
    }

    /**
     * Wraps a stream in a UTF-8 reader and a kXML parser without reading any tokens. Callers start
     * from the document's first token.
     */
    private static KXmlParser newParser(InputStream is) throws IOException, XmlPullParserException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        return parser;
    }

    /**
     * Reads the four challenge statistics by tag name. It returns at the closing
     * userChallengerResponse tag or at the end of the document.
     */
    private static String[] parseUserChallenger(InputStream is) throws IOException, XmlPullParserException {
        String[] result = new String[4];
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);
        while (true) {
            int event = parser.nextToken();
            if (event == 1) {
                break;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("victoryNum")) {
                        parser.nextToken();
                        result[0] = parser.getText();
                    } else if (parser.getName().equals("failureNum")) {
                        parser.nextToken();
                        result[1] = parser.getText();
                    } else if (parser.getName().equals("ratio")) {
                        parser.nextToken();
                        result[2] = parser.getText();
                    } else if (parser.getName().equals("honorPoints")) {
                        parser.nextToken();
                        result[3] = parser.getText();
                    }
                    break;
                case 3:
                    // Event 3 is END_TAG. The response's closing tag ends the scan early.
                    if (parser.getName().equals("userChallengerResponse")) {
                        return result;
                    }
            }
        }
        return result;
    }

    /**
     * Builds an InstallEntry from an installType element. Only the title and requestPath are
     * stored. It returns at the closing installType tag.
     */
    private static InstallEntry parseInstallType(KXmlParser p) throws IOException, XmlPullParserException {
        InstallEntry entry = new InstallEntry();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("id")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().endsWith("title")) {
                        p.nextToken();
                        entry.title = p.getText();
                    } else if (p.getName().equals("description")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("requestPath")) {
                        p.nextToken();
                        entry.requestPath = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("installType")) {
                        return entry;
                    }
            }
        }
        return entry;
    }

    /**
     * Builds an InstallEntry from a synInstall element. configId goes to value, configName to
     * configName, configValue to text and action to icon. A nested params block becomes the steps
     * list.
     */
    private static InstallEntry parseSynInstall(KXmlParser p) throws IOException, XmlPullParserException {
        InstallEntry entry = new InstallEntry();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("configId")) {
                        p.nextToken();
                        entry.value = p.getText();
                    } else if (p.getName().endsWith("configName")) {
                        p.nextToken();
                        entry.configName = p.getText();
                    } else if (p.getName().equals("description")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("configValue")) {
                        p.nextToken();
                        entry.text = p.getText();
                    } else if (p.getName().equals("promptDialog")) {
                        // The mere presence of a promptDialog tag sets the flag. Its content is
                        // not read.
                        entry.promptFlag = "1";
                    } else if (p.getName().equals("action")) {
                        p.nextToken();
                        entry.icon = p.getText();
                    } else if (p.getName().equals("params")) {
                        // parseParams consumes tokens up to and including the closing params tag,
                        // so this loop resumes after the block.
                        Vector params = parseParams(p);
                        entry.steps = params;
                    }
                    break;
                case 3:
                    if (p.getName().equals("synInstall")) {
                        return entry;
                    }
            }
        }
        return entry;
    }

    /**
     * Builds a RankItem from a clientMenu element: menuName goes to label, action to text and
     * params to children. It returns the item at its closing tag only when a promptDialog tag set
     * value to "1"; otherwise it returns null once the document ends.
     */
    private static RankItem parseClientMenu(KXmlParser p) throws IOException, XmlPullParserException {
        RankItem menu = new RankItem();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("menuId")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("menuKey")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("menuName")) {
                        p.nextToken();
                        menu.label = p.getText();
                    } else if (p.getName().equals("requestPath")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("iconUrl")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("iconKey")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("showOrder")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("promptDialog")) {
                        // value doubles as the prompt flag, and it is tested by the return
                        // conditions below.
                        menu.value = "1";
                    } else if (p.getName().equals("action")) {
                        p.nextToken();
                        menu.text = p.getText();
                    } else if (p.getName().equals("params")) {
                        Vector params = parseParams(p);
                        menu.children = params;
                    }
                    break;
                case 3:
                    // Both conditions must hold. Reaching the closing tag without the flag does
                    // not end the loop.
                    if (p.getName().equals("clientMenu") && menu.value.equals("1")) {
                        return menu;
                    }
            }
        }
        if (menu.value.equals("1")) {
            return menu;
        }
        return null;
    }

    /**
     * Collects one ParamAttribute per attribute element, taking name, cname and value from the
     * element's attributes. It stops at the closing params tag.
     */
    private static Vector parseParams(KXmlParser p) throws IOException, XmlPullParserException {
        Vector result = new Vector();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("attribute")) {
                        ParamAttribute attr = new ParamAttribute();
                        // Attributes are read while the parser sits on the start tag, before any
                        // further token is taken.
                        attr.name = p.getAttributeValue(null, "name");
                        attr.cname = p.getAttributeValue(null, "cname");
                        attr.value = p.getAttributeValue(null, "value");
                        p.getAttributeValue(null, "type");
                        p.getAttributeValue(null, "orderNum");
                        result.addElement(attr);
                    }
                    break;
                case 3:
                    if (p.getName().equals("params")) {
                        return result;
                    }
            }
        }
        return result;
    }

    /**
     * Builds an InstallEntry from a cfgDetails element: configId goes to value, configName to
     * configName and configValue to text. It returns at the closing cfgDetails tag.
     */
    private static InstallEntry parseConfigDetail(KXmlParser p) throws IOException, XmlPullParserException {
        InstallEntry cfg = new InstallEntry();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("configId")) {
                        p.nextToken();
                        cfg.value = p.getText();
                    } else if (p.getName().equals("configName")) {
                        p.nextToken();
                        cfg.configName = p.getText();
                    } else if (p.getName().equals("description")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("configValue")) {
                        p.nextToken();
                        cfg.text = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("cfgDetails")) {
                        return cfg;
                    }
            }
        }
        return cfg;
    }

    /**
     * Builds a FriendEntry from a movement element, keeping only the message text. It returns at
     * the closing movement tag.
     */
    private static FriendEntry parseMovement(KXmlParser p) throws IOException, XmlPullParserException {
        FriendEntry friend = new FriendEntry();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("uid")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("name")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("profilePictureUrl")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("message")) {
                        p.nextToken();
                        friend.message = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("movement")) {
                        return friend;
                    }
            }
        }
        return friend;
    }

    /**
     * Builds an AchievementInfo from its title, description, feint, unlock flag and unlock date.
     * It returns at the closing achievement tag.
     */
    private static AchievementInfo parseAchievement(KXmlParser p) throws IOException, XmlPullParserException {
        AchievementInfo entry = new AchievementInfo();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("iconUrl")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("title")) {
                        p.nextToken();
                        entry.title = p.getText();
                    } else if (p.getName().equals("description")) {
                        p.nextToken();
                        entry.description = p.getText();
                    } else if (p.getName().equals("feint")) {
                        p.nextToken();
                        // Non-numeric feint text throws NumberFormatException. parseList's catch
                        // then drops this achievement.
                        entry.feint = Integer.parseInt(p.getText());
                    } else if (p.getName().equals("isUnlocked")) {
                        p.nextToken();
                        // Only the exact text "true" counts as unlocked. Nothing is trimmed here,
                        // unlike parseModules.
                        entry.isUnlocked = "true".equals(p.getText());
                    } else if (p.getName().equals("unlockDate")) {
                        p.nextToken();
                        entry.unlockDate = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("achievement")) {
                        return entry;
                    }
            }
        }
        return entry;
    }

    /**
     * Builds a ChallengeRecord from challengerId, content, challengerUid, challengerType and
     * leaderboardId. It stops at the first closing challenger tag, which also serves
     * sponsorChallenge when parsing a whole reply.
     */
    private static ChallengeRecord parseChallenger(KXmlParser p) throws IOException, XmlPullParserException {
        ChallengeRecord info = new ChallengeRecord();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("challengerId")) {
                        p.nextToken();
                        info.challengerId = p.getText();
                    } else if (p.getName().equals("content")) {
                        p.nextToken();
                        info.content = p.getText();
                    } else if (p.getName().equals("challengerUid")) {
                        p.nextToken();
                        info.challengerUid = p.getText();
                    } else if (p.getName().equals("ratio")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("honorPoints")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("challengerType")) {
                        p.nextToken();
                        // A non-numeric challengerType throws, so the whole record is lost to the
                        // caller's catch.
                        info.challengerType = Integer.parseInt(p.getText());
                    } else if (p.getName().equals("participantNum")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("score")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("availableTime")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("startTime")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("experimentNum")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("leaderboardId")) {
                        p.nextToken();
                        info.leaderboardId = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("challenger")) {
                        return info;
                    }
            }
        }
        return info;
    }

    /**
     * Builds a UserInfo from a challengeUser element: name, uid, challengeScore and challengeRank.
     * Either number throws when its text is not numeric.
     */
    private static UserInfo parseChallengeUser(KXmlParser p) throws IOException, XmlPullParserException {
        UserInfo info = new UserInfo();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("name")) {
                        p.nextToken();
                        info.userName = p.getText();
                    } else if (p.getName().equals("uid")) {
                        p.nextToken();
                        info.userId = p.getText();
                    } else if (p.getName().equals("challengeScore")) {
                        p.nextToken();
                        info.score = Integer.parseInt(p.getText());
                    } else if (p.getName().equals("challengeRank")) {
                        p.nextToken();
                        info.rank = Integer.parseInt(p.getText());
                    }
                    break;
                case 3:
                    if (p.getName().equals("challengeUser")) {
                        return info;
                    }
            }
        }
        return info;
    }

    /**
     * Builds a MessageRecord from msgid, msgfromid, msgfrom, content, dateline and a numeric
     * status. It returns at the first closing message tag, whichever element that tag belongs to.
     */
    private static MessageRecord parseMessage(KXmlParser p) throws IOException, XmlPullParserException {
        MessageRecord msg = new MessageRecord();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("msgid")) {
                        p.nextToken();
                        msg.msgId = p.getText();
                    } else if (p.getName().equals("msgfromid")) {
                        p.nextToken();
                        msg.msgFromId = p.getText();
                    } else if (p.getName().equals("msgfrom")) {
                        p.nextToken();
                        msg.msgFrom = p.getText();
                    } else if (p.getName().equals("content")) {
                        p.nextToken();
                        msg.content = p.getText();
                    } else if (p.getName().equals("dateline")) {
                        p.nextToken();
                        msg.dateline = p.getText();
                    } else if (p.getName().equals("status")) {
                        p.nextToken();
                        // The message status is parsed as an int, so non-numeric text throws out
                        // of this method.
                        msg.status = Integer.parseInt(p.getText());
                    } else if (p.getName().equals("msgTitle")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("message")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("type")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("createDate")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("subject")) {
                        p.nextToken();
                        p.getText();
                    }
                    break;
                case 3:
                    // A nested message child also ends with a closing message tag, so the record
                    // is returned there.
                    if (p.getName().equals("message")) {
                        return msg;
                    }
            }
        }
        return msg;
    }

    /**
     * Builds a UserInfo from a user or highScore element, or from a whole auto-login reply. Both
     * name and nickName go to userName, both gamerScore and score go to score, and both gameFeint
     * and feint go to gameFeint.
     */
    private static UserInfo parseHighScore(KXmlParser parser) throws IOException, XmlPullParserException {
        UserInfo user = new UserInfo();
        while (true) {
            int event = parser.nextToken();
            if (event == 1) {
                break;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("uid")) {
                        parser.nextToken();
                        user.userId = parser.getText();
                    } else if (parser.getName().equals("ub")) {
                        parser.nextToken();
                        user.nickname = parser.getText();
                    } else if (parser.getName().equals("gameFeint")) {
                        parser.nextToken();
                        user.gameFeint = parser.getText();
                    } else if (parser.getName().equals("rank")) {
                        parser.nextToken();
                        // Rank is parsed as an int. Non-numeric text throws and the caller loses
                        // the entry.
                        user.rank = Integer.parseInt(parser.getText());
                    } else if (!parser.getName().equals("name") && !parser.getName().equals("nickName")) {
                        if (!parser.getName().equals("gamerScore") && !parser.getName().equals("score")) {
                            if (parser.getName().equals("profilePictureUrl")) {
                                parser.nextToken();
                                user.profilePictureUrl = parser.getText();
                            } else if (parser.getName().equals("province")) {
                                parser.nextToken();
                                user.province = parser.getText();
                            } else if (parser.getName().equals("city")) {
                                parser.nextToken();
                                user.city = parser.getText();
                            } else if (parser.getName().equals("mood")) {
                                parser.nextToken();
                                // The mood element fills the signature field.
                                user.signature = parser.getText();
                            } else if (parser.getName().equals("feint")) {
                                parser.nextToken();
                                user.gameFeint = parser.getText();
                            } else if (parser.getName().equals("completeDate")) {
                                parser.nextToken();
                                // The completion date is kept as achieveText.
                                user.achieveText = parser.getText();
                            } else if (parser.getName().equals("achievementNum")) {
                                parser.nextToken();
                                parser.getText();
                            }
                        } else {
                            parser.nextToken();
                            user.score = Integer.parseInt(parser.getText());
                        }
                    } else {
                        parser.nextToken();
                        user.userName = parser.getText();
                    }
                    break;
                case 3:
                    // Either closing tag ends the record, matching the two start tags parseList
                    // sends here.
                    if (parser.getName().equals("user") || parser.getName().equals("highScore")) {
                        return user;
                    }
            }
        }
        return user;
    }

    /**
     * Builds a GameInfo: productName goes to title, gameImgUrl to cover, userNum to score and
     * gameDetailsUrl to url. It returns at a closing gameInfo or userGame tag, otherwise at the
     * end of the document.
     */
    private static GameInfo parseGameInfo(KXmlParser p) throws IOException, XmlPullParserException {
        GameInfo info = new GameInfo();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("productName")) {
                        p.nextToken();
                        info.title = p.getText();
                    } else if (p.getName().equals("productId")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("lastDate")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("typeName")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("gameImgUrl")) {
                        p.nextToken();
                        info.cover = p.getText();
                    } else if (p.getName().equals("userNum")) {
                        p.nextToken();
                        info.score = p.getText();
                    } else if (p.getName().equals("sharingNum")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("achievementNum")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("gameFeint")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("highestScore")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("rank")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("gameDetailsUrl")) {
                        p.nextToken();
                        info.url = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("gameInfo") || p.getName().equals("userGame")) {
                        return info;
                    }
            }
        }
        return info;
    }

    /**
     * Builds a RankItem from a leaderboard element. The leaderboardId attribute goes to text and
     * parent to parentId; the title child goes to label and type to value.
     */
    private static RankItem parseLeaderboard(KXmlParser p) throws IOException, XmlPullParserException {
        RankItem board = new RankItem();
        // Attributes must be read before nextToken moves the parser off the leaderboard start tag.
        board.text = p.getAttributeValue(null, "leaderboardId");
        board.parentId = p.getAttributeValue(null, "parent");
        UiUtil.log("this is parseLeaderBoardFromXml");
        UiUtil.log(board.parentId);
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("title")) {
                        p.nextToken();
                        board.label = p.getText();
                    } else if (p.getName().equals("type")) {
                        p.nextToken();
                        board.value = p.getText();
                    } else if (p.getName().equals("description")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("startTime")) {
                        p.nextToken();
                        p.getText();
                    } else if (p.getName().equals("endTime")) {
                        p.nextToken();
                        p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("leaderboard")) {
                        return board;
                    }
            }
        }
        return board;
    }

    /**
     * Builds a RankItem from a levels element, with the title as label and leaderboardId as text.
     */
    private static RankItem parseLevels(KXmlParser p) throws IOException, XmlPullParserException {
        RankItem board = new RankItem();
        while (true) {
            int event = p.nextToken();
            if (event == 1) {
                break;
            }
            switch (p.getEventType()) {
                case 2:
                    if (p.getName().equals("title")) {
                        p.nextToken();
                        board.label = p.getText();
                    } else if (p.getName().equals("leaderboardId")) {
                        p.nextToken();
                        board.text = p.getText();
                    }
                    break;
                case 3:
                    if (p.getName().equals("levels")) {
                        return board;
                    }
            }
        }
        return board;
    }

    /**
     * Plain GET without query data, using the same retry behaviour as request.
     */
    public static byte[] getBytesGet(String url) {
        return request(url, null);
    }

    /**
     * Sends through doRequest and retries once after one second when it gets null. For example, an
     * identical call 200 ms after the last one is refused, then sent on the retry at about 1200
     * ms, which is outside the 1000 ms window.
     */
    public static byte[] request(String url, String data) {
        byte[] result = doRequest(url, data);
        if (result == null) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            result = doRequest(url, data);
        }
        return result;
    }

    /**
     * Sends one signed GET and returns the body only when the Content-Type contains
     * application/octet-stream. A refused duplicate, any other content type or any exception
     * yields null. A status of "1003" triggers a re-login before the body is returned.
     */
    private static byte[] doRequest(String url, String data) {
        HttpConnection conn = null;
        InputStream is = null;
        try {
            // The same request repeated within the timeout is dropped
            if (System.currentTimeMillis() - lastRequestTime < cacheTimeout) {
                boolean sameRequestStr = true;
                // Requests without data match only when the previous request also had no data and
                // used the same URL.
                if (data == null) {
                    if (lastData != null || !url.equals(lastUrl)) {
                        sameRequestStr = false;
                    }
                } else if (!data.equals(lastData) || !url.equals(lastUrl)) {
                    sameRequestStr = false;
                }
                if (sameRequestStr) {
                    UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    UiUtil.log(new StringBuffer("url:").append(url).toString());
                    UiUtil.log(new StringBuffer("url_last:").append(lastUrl).toString());
                    UiUtil.log(new StringBuffer("data:").append(data).toString());
                    UiUtil.log(new StringBuffer("data_last:").append(lastData).toString());
                    UiUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    return null;
                }
            }
            byte[] body;
            // The request is recorded before it is sent, so a failed request still blocks an
            // identical one for the next second.
            lastUrl = url;
            lastData = data;
            lastRequestTime = System.currentTimeMillis();
            String fullRequestUrl = new StringBuffer("http://api.gamehub.example/cmgcenter").append(url).toString();
            if (data != null) {
                new StringBuffer(String.valueOf(fullRequestUrl)).append("?").append(encodeParams(data)).toString();
            }
            // The query string is built by encodeParams only when data is present; otherwise the
            // bare path is opened.
            if (data == null) {
                UiUtil.log(new StringBuffer("http://10.0.0.172:80/").append("cmgcenter").append(url).toString());
                conn = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80/").append("cmgcenter").append(url).toString());
            } else {
                conn = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80/").append("cmgcenter").append(url).append("?").append(encodeParams(data)).toString());
            }
            // The real host travels in the X-Online-Host header, because the connection is opened
            // on a fixed address.
            conn.setRequestProperty("X-Online-Host", "api.gamehub.example");
            conn.setRequestMethod("GET");
            // The header signs the sorted query from signParams. The logged signature below uses
            // the unsorted data, so the two can differ.
            conn.setRequestProperty("X-OF-Signature", buildSignature(url, signParams(data)));
            UiUtil.log(new StringBuffer(" sig  ").append(buildSignature(url, data)).toString());
            conn.setRequestProperty("X-OF-Key", key);
            conn.setRequestProperty("Response-Type", "xml");
            // Optional identity headers are added only when their values exist. The UB and UID
            // headers depend on a successful login.
            if (callingLine != null && !callingLine.equals("")) {
                conn.setRequestProperty("x-up-calling-line-id", callingLine);
            }
            if (currentUser != null && currentUser.nickname != null) {
                conn.setRequestProperty("UB", currentUser.nickname);
            }
            if (currentUser != null && currentUser.userId != null) {
                conn.setRequestProperty("UID", currentUser.userId);
            }
            conn.setRequestProperty("OS_TYPE", "2");
            is = conn.openInputStream();
            // Only an octet-stream reply is read. Other content types fall through to the final
            // null.
            if (conn.getHeaderField("Content-Type").indexOf("application/octet-stream") != -1) {
                body = readAll(is);
                // Status 1003 means re-login here. loginWithRetry calls a different URL, so the
                // duplicate check does not block it. The caller still receives this original body
                // carrying status 1003.
                boolean needsLogin = "1003".equals(extractStatus(new String(body, "UTF-8")));
                if (needsLogin) {
                    loginWithRetry();
                }
                return body;
            }
        } catch (Exception e) {
            // Every failure, including a missing Content-Type header, becomes null, which lets
            // request retry once.
            return null;
        } finally {
            // The stream is closed before the connection, and only if a connection was opened.
            if (conn != null) {
                try {
                    if (is != null) {
                        is.close();
                    }
                    conn.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        // Reached when the content type was not octet-stream.
        return null;
    }

    /**
     * URL-encodes each "key=value" pair as a whole with UrlCodec and joins them with "&". For
     * example, "a=1&b=2" becomes encode("a=1") + "&" + encode("b=2"). Null or empty data gives "".
     */
    private static String encodeParams(String data) {
        if (data != null && !"".equals(data)) {
            String params = "";
            String[] arr = UiUtil.split(data, "&");
            for (String element : arr) {
                params = new StringBuffer(String.valueOf(params)).append(UrlCodec.encode(element, "UTF-8")).append("&").toString();
            }
            // Drops the trailing "&" added after the last pair.
            return params.substring(0, params.length() - 1);
        }
        return "";
    }

    /**
     * Produces the parameter string that is signed. Pairs are split at "=", ordered by UiUtil.sort
     * with a SortEntry comparator, and joined back into "k=v&k=v" form without encoding. Null or
     * empty data gives "".
     */
    private static String signParams(String data) {
        if (data != null && !"".equals(data)) {
            String[] arr = UiUtil.split(data, "&");
            SortEntry[] entries = new SortEntry[arr.length];
            for (int i = 0; i < arr.length; i++) {
                String[] p = UiUtil.split(arr[i], "=");
                SortEntry entry = new SortEntry();
                entry.setKey(p[0]);
                // Index 1 is read unconditionally, so each pair must contain "=".
                entry.setValue(p[1]);
                entries[i] = entry;
            }
            // The sort makes the signature independent of the order in which callers build the
            // query.
            UiUtil.sort(entries, new SortEntry());
            StringBuffer params = new StringBuffer();
            for (int i = 0; i < entries.length; i++) {
                params.append(entries[i].getKey());
                params.append("=");
                params.append(entries[i].getValue());
                params.append("&");
            }
            String result = params.toString();
            return result.substring(0, result.length() - 1);
        }
        return "";
    }

    /**
     * Public entry point for downloading an image by full URL. It delegates to fetchImage.
     */
    public static Image loadImage(String url) {
        return fetchImage(url);
    }

    /**
     * Downloads an image and decodes it. Null is returned when the URL cannot be parsed or any
     * step fails.
     */
    private static Image fetchImage(String url) {
        // UiUtil.parseUrl supplies the host in slot 0 and the path in slot 1. A null result means
        // the URL was not usable.
        String[] arr = UiUtil.parseUrl(url);
        if (arr == null) return null;
        Image img = null;
        HttpConnection conn = null;
        InputStream is = null;
        try {
            UiUtil.log(new StringBuffer("get img ").append(url).toString());
            UiUtil.log(new StringBuffer("http://10.0.0.172:80").append(arr[1]).toString());
            UiUtil.log(arr[0]);
            // Opens the fixed address plus the path, and sends the real host in X-Online-Host as
            // doRequest does.
            conn = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(arr[1]).toString());
            conn.setRequestProperty("X-Online-Host", arr[0]);
            conn.setRequestProperty("Accept", "*/*");
            is = conn.openInputStream();
            byte[] imgData = readAll(is);
            // An empty or undecodable body makes createImage throw, and the catch then leaves img
            // null.
            img = Image.createImage(imgData, 0, imgData.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (is != null) {
                        is.close();
                    }
                    conn.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return img;
    }

    /**
     * Copies the stream to the end in 256-byte chunks and returns all the bytes.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Signs the string url + "+" + encodeKey + "+GET+" + params, using encodeKey + "&" as the
     * signing key, and returns it as hex. For example, "/op/x" with "a=1" signs
     * "/op/x+<encodeKey>+GET+a=1".
     */
    private static String buildSignature(String url, String params) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("+");
        sb.append(encodeKey);
        // Both branches add "+GET+". A null params value only leaves out the trailing parameters.
        if (params != null) {
            sb.append("+GET+");
            sb.append(params);
        } else {
            sb.append("+GET+");
        }
        // UiUtil.sign produces the raw signature and UiUtil.toHex turns it into the header text.
        return UiUtil.toHex(UiUtil.sign(sb.toString(), new StringBuffer(String.valueOf(encodeKey)).append("&").toString()));
    }

    /**
     * Replaces the page layer only. Any toast in slot 1 stays.
     */
    public static void setScreen(Widget screen) {
        screens[0] = screen;
    }

    /**
     * Builds the screen for a requested index. Most indexes start a ScreenLoader with the same
     * code. A few build a screen directly in slot 0, and 99 and 100 block until the canvas height
     * changes before showing a menu. Indexes without a case leave the screens unchanged.
     */
    public final void onIndexChanged(int newIndex) {
        switch (newIndex) {
            case 0:
                // Clears busy first, because the main page is already loaded and input must
                // resume.
                busy = false;
                DynamicPage page = mainPage;
                screens[0] = page;
                break;
            case 1:
                // ScreenLoader receives this instance and the code. Its own code decides what it
                // loads.
                new ScreenLoader(this, (byte) 1);
                break;
            case 2:
                new ScreenLoader(this, (byte) 2);
                break;
            case 3:
                new ScreenLoader(this, (byte) 3);
                break;
            case 5:
                new ScreenLoader(this, (byte) 5);
                break;
            case 6:
                new ScreenLoader(this, (byte) 6);
                break;
            case 7:
                new ScreenLoader(this, (byte) 7);
                break;
            case 8:
                new ScreenLoader(this, (byte) 8);
                break;
            case 9:
                // The compose screen reads these static fields, so they must be set before it is
                // constructed.
                ComposeMessageScreen.selectedIndex = 5;
                ComposeMessageScreen.mode = 9;
                ComposeMessageScreen compose = new ComposeMessageScreen();
                screens[0] = compose;
                break;
            case 10:
                new ScreenLoader(this, (byte) 10);
                break;
            case 11:
                new ScreenLoader(this, (byte) 11);
                break;
            case 12:
                new ScreenLoader(this, (byte) 12);
                break;
            case 16:
                MessageDetailScreen mds = new MessageDetailScreen();
                screens[0] = mds;
                break;
            case 17:
                ComposeMessageScreen.mode = 17;
                ComposeMessageScreen.selectedIndex = 6;
                ComposeMessageScreen reply = new ComposeMessageScreen();
                screens[0] = reply;
                break;
            case 32:
                new ScreenLoader(this, (byte) 32);
                break;
            case 52:
                AddFriendPage ap = new AddFriendPage();
                screens[0] = ap;
                break;
            case 53:
                new ScreenLoader(this, (byte) 53);
                break;
            case 99:
                // Polls every 100 ms on the calling thread until the canvas height differs from
                // its initial value. The menu is built only after the canvas has been resized.
                while (true) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    if (GameCanvas.initialHeight != GameCanvas.height) break;
                }
                MenuScreen ms = new MenuScreen();
                // The first menu label is empty, and the second is a fixed return-to-game text.
                ms.menuLabels = new String[]{"", "\u8fd4\u56de\u6e38\u620f"};
                screens[0] = ms;
                break;
            case 100:
                while (true) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    if (GameCanvas.initialHeight != GameCanvas.height) break;
                }
                // The offline path uses the download menu subclass and sets both labels on the
                // array that subclass provides.
                MenuScreen dms = new DownloadMenuScreen();
                dms.menuLabels[0] = "\u4e0b\u8f7d";
                dms.menuLabels[1] = "\u8fd4\u56de\u6e38\u620f";
                screens[0] = dms;
                break;
            case 111:
                new ScreenLoader(this, (byte) 111);
                break;
            case 112:
                new ScreenLoader(this, (byte) 112);
                break;
        }
    }

    /**
     * Paints each visible layer in slot order, then the busy indicator on top. The clip is reset
     * before every layer, so a screen that narrows the clip cannot hide the next one.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, pageWidth, pageHeight);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null && screens[i].visible) {
                g.setClip(0, 0, pageWidth, pageHeight);
                screens[i].paint(g);
            }
        }
        // The indicator is a square that moves across the screen's centre line. It is drawn only
        // while busy and keeps the previous colour.
        if (busy) {
            g.setClip(0, 0, pageWidth, pageHeight);
            int oldColor = g.getColor();
            g.setColor(13303664);
            int centerX = pageWidth >> 1;
            int startX = 0;
            // Phases 0 to 4 place the square at -20, -10, 0, +10 and +20 pixels from the
            // horizontal centre.
            if (blinkPhase == 0) {
                startX = centerX - 20;
            } else if (blinkPhase == 1) {
                startX = centerX - 10;
            } else if (blinkPhase == 2) {
                startX = centerX;
            } else if (blinkPhase == 3) {
                startX = centerX + 10;
            } else if (blinkPhase == 4) {
                startX = centerX + 20;
            }
            // The square grows with the phase, from 5x5 at phase 0 to 9x9 at phase 4, at half the
            // page height.
            g.fillRect(startX, pageHeight >> 1, 5 + blinkPhase, 5 + blinkPhase);
            g.setColor(oldColor);
            // The phase advances on even ticks only. Ticks 0, 2, 4 move it to 1, 2, 3, and it
            // wraps from 5 back to 0.
            if (blinkTick % 2 == 0) {
                blinkPhase++;
            }
            blinkTick++;
            if (blinkPhase >= 5) {
                blinkPhase = 0;
            }
        }
    }

    /**
     * Shows text in a new HeaderBar on the overlay slot, replacing any earlier toast. Nothing
     * happens while the layer is not running.
     */
    public static void showToast(String text) {
        if (running) {
            HeaderBar bar = new HeaderBar();
            // Leaves 5 + 6 pixels of the inner width as margin for wrapping.
            int textWidth = bar.innerWidth - 5 - 6;
            int lineCount = UiUtil.wrapText(text, UiUtil.font, textWidth).length;
            int textHeight = lineCount * (UiUtil.font.getHeight() + 1);
            ItemList list = InnerList.createTextList(text, textWidth, UiUtil.font);
            bar.addItem(list);
            // Short text fills the bar's default inner area. Longer text enlarges the bar instead.
            if (textHeight < bar.innerHeight) {
                list.setBounds(bar.innerX, bar.innerY, bar.innerWidth, bar.innerHeight);
            } else {
                // The bar grows to the text height plus 25 pixels for its header. The inner area
                // starts 25 pixels below the bar's top.
                bar.height = 25 + textHeight;
                bar.innerHeight = textHeight;
                // Centres the bar and clamps it at 0. For example, 6 lines with a 14-pixel font
                // give 90 pixels, so the height is 115; on a 320-pixel canvas y is (320-115)/2 =
                // 102 and innerY is 127.
                bar.y = (GameCanvas.height - bar.height) / 2 > 0 ? (GameCanvas.height - bar.height) / 2 : 0;
                bar.innerY = 25 + bar.y;
                list.setBounds(bar.innerX, bar.innerY, bar.innerWidth, textHeight);
            }
            // Slot 1 is the top layer, so the toast both covers the page and takes its input.
            screens[1] = bar;
        }
    }

    /**
     * Handles start-up indexes 99 and 100 by starting their loader once and moving on when the
     * loaded page appears. Then, unless busy, it updates and routes pointer events to the topmost
     * visible screen only.
     */
    public final void onTick() {
        if (index == 99) {
            // idleTicks is 0 only on the first tick at this index, so the loader thread starts
            // once.
            if (idleTicks == 0) {
                busy = true;
                new MainPageLoader(this).start();
            }
            // Once the loader has set mainPage, busy is cleared and index 0 is requested. That
            // index's case in onIndexChanged installs mainPage.
            if (mainPage != null) {
                UiUtil.log(".........base_Main_Page is not null.........1");
                busy = false;
                UiUtil.log(".........base_Main_Page is not null.........2");
                UiUtil.log(".........base_Main_Page is not null.........3");
                pendingIndex = 0;
                UiUtil.log(".........base_Main_Page is not null.........4");
            }
        } else if (index == 100) {
            // The offline start-up mirrors the 99 path, with LoaderThread and loginPage, and moves
            // on to index 7.
            if (idleTicks == 0) {
                busy = true;
                new LoaderThread(this).start();
            }
            if (loginPage != null) {
                busy = false;
                pendingIndex = 7;
            }
        }
        // While busy, screens get no update or pointer events.
        if (!busy) {
            // Scans from the highest slot down, so a visible toast receives the update instead of
            // the page beneath it.
            for (int i = screens.length - 1; i >= 0; i--) {
                if (screens[i] != null && screens[i].visible) {
                    screens[i].update();
                    // A MenuScreen gets focus on its first item after every update.
                    if (screens[i] instanceof MenuScreen) {
                        ((MenuScreen) screens[i]).focusFirst();
                    }
                    break;
                }
            }
            // Only the topmost visible screen gets the pointer event, and the method returns right
            // after it.
            if (GameCanvas.pointerDown || GameCanvas.pointerUp) {
                for (int i = screens.length - 1; i >= 0; i--) {
                    if (screens[i] != null && screens[i].visible) {
                        if (GameCanvas.pointerDown) {
                            UiUtil.log("+++++++++++++RuoLianWang pointerPressed");
                            // A pointer press is routed to onShow, not to a press handler.
                            screens[i].onShow();
                        } else if (GameCanvas.pointerUp) {
                            UiUtil.log("+++++++++++++RuoLianWang pointerReleased");
                            screens[i].onPointerReleased();
                        }
                        return;
                    }
                }
            }
        }
    }

    // Static initializer
    static {
        // The sheet is loaded inside the first crop call, so spriteSheet is set before the crops
        // below use it. Each crop takes x, y, width and height on the sheet.
        iconAvatar = UiUtil.cropImage(spriteSheet = UiUtil.loadImage("/res/p.png"), 1, 1, 32, 32);
        // The remaining crops all read regions of the same sheet. Reordering them has no effect,
        // as long as the first line stays first.
        buttonImage = UiUtil.cropImage(spriteSheet, 70, 1, 32, 32);
        iconArrow = UiUtil.cropImage(spriteSheet, 81, 37, 11, 8);
        panelBackground = UiUtil.cropImage(spriteSheet, 1, 55, 100, 50);
        iconCheck = UiUtil.cropImage(spriteSheet, 103, 17, 15, 15);
        iconWarning = UiUtil.cropImage(spriteSheet, 103, 1, 15, 15);
        iconStar = UiUtil.cropImage(spriteSheet, 34, 1, 35, 35);
        iconClose = UiUtil.cropImage(spriteSheet, 1, 37, 80, 17);
    }

    /**
     * Returns the single shared input box, creating it on first use with instance as listener.
     * instance must already exist, or the listener stays null.
     */
    public static InputForm getInputBox() {
        if (inputBox == null) {
            inputBox = new InputForm();
            inputBox.listener = instance;
        }
        return inputBox;
    }

    /**
     * Handles input-box results. The code says which field the typed text belongs to: nickname,
     * phone, name, account or sharing fields, or message text. Events from any source other than
     * inputBox are ignored.
     */
    public final void onItemEvent(Object source, int code) {
        if (source == inputBox) {
            InputForm inputForm = inputBox;
            String typedText = inputForm.getString();
            switch (code) {
                case 1:
                    // The nickname is checked for special characters first, then for length. Each
                    // failure shows a toast and keeps the old name.
                    if (UiUtil.hasSpecialChars(typedText)) {
                        showToast("\u542b\u6709\u7279\u6b8a\u5b57\u7b26");
                        return;
                    }
                    // charLength must be between 4 and 16, inclusive.
                    if (UiUtil.charLength(typedText) > 16 || UiUtil.charLength(typedText) < 4) {
                        showToast("\u8f93\u5165\u7684\u6635\u79f0\u957f\u5ea6\u8bf7\u5927\u4e8e4,\u5c0f\u4e8e16");
                        return;
                    }
                    if (UiUtil.charLength(typedText) == 0) {
                        showToast("\u4e0d\u80fd\u4e3a\u7a7a!");
                        return;
                    }
                    // The local user is renamed only after the server confirms with status "0".
                    boolean success = updateNickName(typedText);
                    if (success) {
                        currentUser.userName = typedText;
                        // The profile card is removed, rebuilt and added again, so the page shows
                        // the new name.
                        if (screens[0] instanceof DynamicPage) {
                            DynamicPage page = (DynamicPage) screens[0];
                            page.children.removeElement(page.profileCard);
                            page.buildProfile();
                            page.addItem(page.profileCard);
                        }
                    }
                    break;
                case 3:
                    // Codes 3 and 6 assume an AddFriendPage in slot 0. Any other screen there
                    // makes the cast throw.
                    AddFriendPage afp = (AddFriendPage) screens[0];
                    afp.phoneInput.text = typedText;
                    break;
                case 6:
                    AddFriendPage afp2 = (AddFriendPage) screens[0];
                    afp2.nameInput.text = typedText;
                    break;
                case 90:
                    AccountSettingScreen accSet = (AccountSettingScreen) screens[0];
                    accSet.nameField.text = typedText;
                    break;
                case 91:
                    AccountSettingScreen accSet2 = (AccountSettingScreen) screens[0];
                    // Codes 91 and 93 show one '*' per typed character. For example, "abc" is
                    // displayed as "***".
                    char[] stars = new char[typedText.length()];
                    for (int i = 0; i < typedText.length(); i++) {
                        stars[i] = '*';
                    }
                    // The real password is stored on the screen, while the visible field holds
                    // only the mask.
                    accSet2.password = typedText;
                    String starStr = new String(stars);
                    accSet2.passwordField.text = starStr;
                    break;
                case 92:
                    SharingScreen sharSet = (SharingScreen) screens[0];
                    sharSet.nameField.text = typedText;
                    break;
                case 93:
                    SharingScreen sharSet2 = (SharingScreen) screens[0];
                    char[] stars2 = new char[typedText.length()];
                    for (int i = 0; i < typedText.length(); i++) {
                        stars2[i] = '*';
                    }
                    sharSet2.password = typedText;
                    String starStr2 = new String(stars2);
                    sharSet2.passwordField.text = starStr2;
                    break;
                case 11:
                    ComposeMessageScreen compose = (ComposeMessageScreen) screens[0];
                    // Codes 11, 13 and 14 copy the text box's current string into a
                    // ComposeMessageScreen, which must be in slot 0.
                    compose.messageInput.setText(inputBox.getTextBox().getString());
                    break;
                case 13:
                    ComposeMessageScreen reply = (ComposeMessageScreen) screens[0];
                    reply.messageInput.setText(inputBox.getTextBox().getString());
                    break;
                case 14:
                    ComposeMessageScreen message = (ComposeMessageScreen) screens[0];
                    message.messageInput.setText(inputBox.getTextBox().getString());
                    break;
            }
        }
    }

    // Lets a checked exception escape a method that does not declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked and becomes a cast to Throwable at run
        // time, so any throwable passes through unchanged.
        throw (T) thrown;
    }
}
