/*
 * STAND-IN for the operator's gateway (10.0.0.172:80) and the servers behind it,
 * which cannot be had here: the game community's server (api.gamehub.example,
 * /cmgcenter), the operator's billing order (gmp.i139.cn, /bizcontrol/OrderSingleGame)
 * and the image hosts. It listens on 127.0.0.1; the MIDlet reaches it through the
 * JVM's proxy settings (http.proxyHost/http.proxyPort), so the request line carries
 * the absolute URL. The community server is a plain in-memory game server: users,
 * friends, friend requests, messages, scores, challenges and achievements, answered
 * in the XML the client reads, from what it was sent. The billing order always
 * answers unpaid (status 115) unless a test's own call sets it paid.
 *
 *   java stubs/Gateway.java [port]      (default 8880)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Gateway {
	static final class User {
		String uid, name, phone, province = "广东", city = "深圳", mood = "开心";
		final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
		final List<String[]> messages = new ArrayList<>();   // id, fromId, from, content, date, status
		final List<String> movements = new ArrayList<>();
		final Map<String, Integer> scores = new HashMap<>();
		final Map<String, String> achievements = new LinkedHashMap<>();   // id, the day of its unlock
		final Set<String> settingsOff = new LinkedHashSet<>();
		int wins, losses, honour;
		User(String uid, String name, String phone) {
			this.uid = uid;
			this.name = name;
			this.phone = phone;
		}
	}

	private static HttpServer server;
	private static final Map<String, User> users = new LinkedHashMap<>();
	private static final List<String[]> challenges = new ArrayList<>();  // id, fromUid, toUid, board, content, type, status
	private static final Map<String, Map<String, Integer>> challengeScores = new HashMap<>();  // id: uid, score
	private static final List<String[]> systemMessages = new ArrayList<>();
	private static final Map<String, String> settings = new LinkedHashMap<>();
	private static final Set<String> modulesOff = new LinkedHashSet<>();
	private static boolean paid;
	private static String refusal;
	/** what the last share was sent (name, password), for a test to read */
	public static Map<String, String> shared;
	private static int nextId = 100;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8880);
	}

	/** starts the gateway on 127.0.0.1 with the community's own players, and returns its port */
	public static synchronized int start(int port) throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Gateway::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** a test's own switch: the billing order answers paid (1300) */
	public static synchronized void setPaid(boolean value) {
		paid = value;
	}

	/** a test's own switch: a module of the client off (leaderboard, achievement, challenger, friend, message, stroll, userAccount, sharing) */
	public static synchronized void setModule(String module, boolean on) {
		if (on) {
			modulesOff.remove(module);
		} else {
			modulesOff.add(module);
		}
	}

	/** a test's own switch: the server refuses every log-in with this message (null: accepts again) */
	public static synchronized void refuseLogIn(String message) {
		refusal = message;
	}

	static synchronized void reset() {
		users.clear();
		challenges.clear();
		challengeScores.clear();
		systemMessages.clear();
		settings.clear();
		modulesOff.clear();
		paid = false;
		refusal = null;
		User ann = add(new User("2", "安妮", "13800000002"));
		User bob = add(new User("3", "鲍勃", "13800000003"));
		User cat = add(new User("4", "小猫", "13800000004"));
		ann.friends.add(bob.uid);
		bob.friends.add(ann.uid);
		ann.scores.put("1", 5200);
		bob.scores.put("1", 3100);
		cat.scores.put("1", 800);
		ann.movements.add("安妮 的城市升到了5级");
		bob.movements.add("鲍勃 建成了商场");
		systemMessages.add(new String[] { "s1", "0", "系统", "欢迎来到游戏圈圈", "1765000000", "1" });
		systemMessages.add(new String[] { "s2", "0", "系统", "新游戏上线了", "1765100000", "0" });
		challenges.add(new String[] { "a1", "0", null, "1", "城市价值擂台赛", "5", "0" });
		settings.put("1", "接收消息");
		settings.put("2", "显示在线");
	}

	private static User add(User user) {
		users.put(user.uid, user);
		return user;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/octet-stream";
		synchronized (Gateway.class) {
			if (path.startsWith("/bizcontrol/")) {
				readAll(ex.getRequestBody());
				body = ("hRet=" + (paid ? 0 : 1) + "\r\nstatus=" + (paid ? 1300 : 115) + "\r\n").getBytes("UTF-8");
				type = "text/plain";
			} else if (path.startsWith("/cmgcenter/")) {
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer(path.substring(10), q, ex.getRequestHeaders().getFirst("UID")))
						.getBytes("UTF-8");
			} else {
				// Every other path gets the same blank 48x48 PNG, whatever image it names, where a
				// real image host returns the picture that was asked for.
				body = blankPng();
				type = "image/png";
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String p = URLDecoder.decode(pair, "UTF-8");
				int eq = p.indexOf('=');
				if (eq > 0) {
					q.put(p.substring(0, eq), p.substring(eq + 1));
				}
			}
		}
		return q;
	}

	private static String ok(String message) {
		return "<r><status>0</status><message>" + message + "</message></r>";
	}

	private static String fail(String message) {
		return "<r><status>1</status><message>" + message + "</message></r>";
	}

	private static String user(String tag, User u, int rank, int score) {
		return "<" + tag + "><uid>" + u.uid + "</uid><ub>" + u.name + "</ub><name>" + u.name + "</name><rank>" + rank
				+ "</rank><score>" + score + "</score><province>" + u.province + "</province><city>" + u.city
				+ "</city><mood>" + u.mood + "</mood><feint>" + u.achievements.size() * 10 + "</feint></" + tag + ">";
	}

	// a page of a list: <status>0</status><container pagecount currentPage>items</container>
	private static String page(String container, List<String> items, Map<String, String> q) {
		int size = Math.max(1, intOf(q.get("pageSize"), 10));
		int pages = Math.max(1, (items.size() + size - 1) / size);
		int no = Math.min(Math.max(1, intOf(q.get("pageNo"), 1)), pages);
		StringBuilder b = new StringBuilder("<r><status>0</status><" + container + " pagecount=\"" + pages + "\" currentPage=\"" + no + "\">");
		for (int i = (no - 1) * size; i < Math.min(items.size(), no * size); i++) {
			b.append(items.get(i));
		}
		return b.append("</" + container + "></r>").toString();
	}

	private static int intOf(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String answer(String path, Map<String, String> q, String uid) {
		User me = uid == null ? null : users.get(uid);
		if (path.endsWith("/auto_reg")) {
			if (refusal != null) {
				return fail(refusal);
			}
			if (me == null) {
				me = add(new User(String.valueOf(nextId++), "玩家" + nextId, "1390000" + nextId));
				users.get("4").requests.add(me.uid);
				me.requests.add("4");
				me.messages.add(new String[] { "m" + nextId++, "2", "安妮", "你好，欢迎来玩！", "1765200000", "1" });
			}
			return "<r><status>0</status>" + user("user", me, 0, 0) + "</r>";
		}
		if (me == null) {
			return "<r><status>1003</status><message>请重新登录</message></r>";
		}
		String friendId = q.get("friendId");
		User other = friendId == null ? null : users.get(friendId);
		List<String> items = new ArrayList<>();
		if (path.endsWith("/up_nick_name")) {
			me.name = q.get("name");
			me.movements.add(me.name + " 修改了昵称");
			return ok("修改成功");
		} else if (path.endsWith("/product_module_list")) {
			StringBuilder b = new StringBuilder("<r><status>0</status>");
			for (String m : new String[] { "leaderboard", "achievement", "challenger", "friend", "message", "stroll", "userAccount", "sharing" }) {
				b.append("<" + m + ">" + !modulesOff.contains(m) + "</" + m + ">");
			}
			return b.append("</r>").toString();
		} else if (path.endsWith("/game_movement") || path.endsWith("/user_movement")) {
			User who = path.endsWith("/user_movement") && users.containsKey(q.get("uid")) ? users.get(q.get("uid")) : me;
			for (String m : who.movements) {
				items.add("<movement><message>" + m + "</message></movement>");
			}
			return page("movements", items, q);
		} else if (path.endsWith("/friend_movement")) {
			for (String f : me.friends) {
				for (String m : users.get(f).movements) {
					items.add("<movement><message>" + m + "</message></movement>");
				}
			}
			return page("movements", items, q);
		} else if (path.endsWith("/user_game_list")) {
			items.add("<userGame><productName>百万富翁城</productName><gameImgUrl>http://img.gamehub.example/city.png</gameImgUrl>"
					+ "<userNum>" + users.size() + "</userNum><gameDetailsUrl>http://wap.gamehub.example/city</gameDetailsUrl></userGame>");
			return page("gameList", items, q);
		} else if (path.endsWith("/friend_list")) {
			for (String f : me.friends) {
				items.add(user("user", users.get(f), 0, 0));
			}
			return page("users", items, q);
		} else if (path.endsWith("/friend_applyList")) {
			for (String f : me.requests) {
				items.add(user("user", users.get(f), 0, 0));
			}
			return page("applyList", items, q);
		} else if (path.endsWith("/friend_query")) {
			String name = q.get("name"), tel = q.get("tel");
			for (User u : users.values()) {
				if (u != me && (name != null && u.name.contains(name) || tel != null && u.phone.equals(tel))) {
					items.add(user("user", u, 0, 0));
				}
			}
			return page("users", items, q);
		} else if (path.endsWith("/friend_add") && other != null && !me.requests.contains(other.uid)) {
			other.requests.add(me.uid);
			return ok("已发送好友请求");
		} else if (path.endsWith("/friend_add") || path.endsWith("/friend_accept")) {
			if (other == null) {
				return fail("没有这个玩家");
			}
			me.friends.add(other.uid);
			other.friends.add(me.uid);
			me.requests.remove(other.uid);
			me.movements.add(me.name + " 和 " + other.name + " 成了好友");
			return ok("已成为好友");
		} else if (path.endsWith("/friend_ignore")) {
			me.requests.remove(friendId);
			return ok("已忽略");
		} else if (path.endsWith("/friend_delete")) {
			me.friends.remove(friendId);
			if (other != null) {
				other.friends.remove(me.uid);
			}
			return ok("已删除");
		} else if (path.endsWith("/send_message")) {
			if (other == null) {
				return fail("没有这个玩家");
			}
			other.messages.add(new String[] { "m" + nextId++, me.uid, me.name, q.get("message"), String.valueOf(System.currentTimeMillis() / 1000), "1" });
			return ok("发送成功");
		} else if (path.endsWith("/receive_messages") || path.endsWith("/user_sys_msgList")) {
			List<String[]> list = path.endsWith("/receive_messages") ? me.messages : systemMessages;
			boolean all = q.containsKey("all_flag") || path.endsWith("/receive_messages");
			for (int i = list.size() - 1; i >= 0 && (all || items.isEmpty()); i--) {
				String[] m = list.get(i);
				items.add("<message><msgid>" + m[0] + "</msgid><msgfromid>" + m[1] + "</msgfromid><msgfrom>" + m[2] + "</msgfrom><content>"
						+ m[3] + "</content><dateline>" + m[4] + "</dateline><status>" + m[5] + "</status></message>");
			}
			return page("messages", items, q);
		} else if (path.endsWith("/delete_message")) {
			me.messages.removeIf(m -> m[0].equals(q.get("msgid")));
			return ok("已删除");
		}
		return more(path, q, me, items);
	}

	private static String more(String path, Map<String, String> q, User me, List<String> items) {
		if (path.endsWith("/game_type_leaderboard_list")) {
			return "<gameLeaderboardListResponse><status>0</status>"
					+ "<leaderboard leaderboardId=\"0\" parent=\"-1\"><title>总排行</title><type>0</type></leaderboard>"
					+ "<leaderboard leaderboardId=\"10\" parent=\"-1\"><title>关卡排行</title><type>10</type></leaderboard>"
					+ "<leaderboard leaderboardId=\"1\" parent=\"10\"><title>城市价值</title><type>1</type></leaderboard>"
					+ "<leaderboard leaderboardId=\"4\" parent=\"-1\"><title>等级</title><type>4</type></leaderboard>"
					+ "</gameLeaderboardListResponse>";
		} else if (path.endsWith("/high_scores") || path.endsWith("/friends_scores")) {
			String board = q.containsKey("leaderboard_id") ? q.get("leaderboard_id") : "1";
			List<User> ranked = new ArrayList<>();
			for (User u : users.values()) {
				// the friends' ranking: the player and the friends, whether they scored or not
				if (path.endsWith("/high_scores") ? u.scores.containsKey(board) : u == me || me.friends.contains(u.uid)) {
					ranked.add(u);
				}
			}
			ranked.sort((a, b) -> b.scores.getOrDefault(board, 0) - a.scores.getOrDefault(board, 0));
			for (int i = 0; i < ranked.size(); i++) {
				items.add(user("highScore", ranked.get(i), i + 1, ranked.get(i).scores.getOrDefault(board, 0)));
			}
			return page("highScores", items, q);
		} else if (path.endsWith("/leaderboards/") || path.endsWith("/leaderboards")) {
			String board = q.get("leaderboard_id");
			int score = intOf(q.get("score"), 0);
			if (!me.scores.containsKey(board) || me.scores.get(board) < score) {
				me.scores.put(board, score);
			}
			return ok("上传成功");
		} else if (path.endsWith("/game_levels")) {
			return "<r><status>0</status><levels><title>城市价值</title><leaderboardId>1</leaderboardId></levels></r>";
		} else if (path.endsWith("/user_sponsor_challenge")) {
			String id = "c" + nextId++;
			challenges.add(new String[] { id, me.uid, q.get("by_challenger_uid"), q.get("g_leaderboard_id"), me.name + " 发起了挑战", "0", "0" });
			return "<r><status>0</status><challenger><challengerId>" + id + "</challengerId><content>挑战</content><challengerUid>"
					+ q.get("by_challenger_uid") + "</challengerUid><challengerType>0</challengerType><leaderboardId>"
					+ q.get("g_leaderboard_id") + "</leaderboardId></challenger></r>";
		} else if (path.endsWith("/upload_challenge_score")) {
			for (String[] c : challenges) {
				if (c[0].equals(q.get("challenger_id"))) {
					c[6] = q.get("challenge_score");
				}
			}
			// the rank among the scores uploaded to this challenge
			Map<String, Integer> scores = challengeScores.computeIfAbsent(q.get("challenger_id"), id -> new HashMap<>());
			int score = intOf(q.get("challenge_score"), 0), rank = 1;
			scores.put(me.uid, score);
			for (int other : scores.values()) {
				if (other > score) {
					rank++;
				}
			}
			return "<r><status>0</status><message>成绩已上传</message><user><challengeScore>" + score
					+ "</challengeScore><challengeRank>" + rank + "</challengeRank></user></r>";
		} else if (path.endsWith("/user_challenger")) {
			return "<userChallengerResponse><status>0</status><victoryNum>" + me.wins + "</victoryNum><failureNum>" + me.losses
					+ "</failureNum><ratio>" + (me.wins + me.losses == 0 ? 0 : 100 * me.wins / (me.wins + me.losses))
					+ "%</ratio><honorPoints>" + me.honour + "</honorPoints></userChallengerResponse>";
		} else if (path.endsWith("/my_challenge_list") || path.endsWith("/my_challenge_exp")) {
			boolean results = path.endsWith("/my_challenge_exp");
			for (String[] c : challenges) {
				if ((c[1].equals(me.uid) || me.uid.equals(c[2]) || c[5].equals("5")) && results == !c[6].equals("0")) {
					items.add("<challenger><challengerId>" + c[0] + "</challengerId><content>" + c[4] + (results ? " 成绩 " + c[6] : "")
							+ "</content><challengerUid>" + c[1] + "</challengerUid><challengerType>" + c[5]
							+ "</challengerType><leaderboardId>" + c[3] + "</leaderboardId></challenger>");
				}
			}
			return page("challengers", items, q);
		} else if (path.endsWith("/challenge_situation")) {
			int rank = 1;
			List<User> ranked = new ArrayList<>(users.values());
			ranked.sort((a, b) -> b.scores.getOrDefault("1", 0) - a.scores.getOrDefault("1", 0));
			for (User u : ranked) {
				if (u.scores.containsKey("1")) {
					items.add("<challengeUser><name>" + u.name + "</name><uid>" + u.uid + "</uid><challengeScore>" + u.scores.get("1")
							+ "</challengeScore><challengeRank>" + rank++ + "</challengeRank></challengeUser>");
				}
			}
			return page("challengers", items, q);
		} else if (path.endsWith("/delete_challenger")) {
			challenges.removeIf(c -> c[0].equals(q.get("challengerId")));
			return ok("已删除");
		} else if (path.contains("/achievements/") && path.endsWith("/unlock")) {
			me.achievements.putIfAbsent(path.split("/")[path.split("/").length - 2], java.time.LocalDate.now().toString());
			return ok("成就已解锁");
		} else if (path.endsWith("/achievements")) {
			StringBuilder b = new StringBuilder("<r><status>0</status>");
			String[][] all = { { "1", "百万富翁", "城市价值达到一百万" }, { "2", "房东", "签订10份租约" }, { "3", "大亨", "建成一座奇观" } };
			for (String[] a : all) {
				b.append("<achievement><title>" + a[1] + "</title><description>" + a[2] + "</description><feint>10</feint><isUnlocked>"
						+ me.achievements.containsKey(a[0]) + "</isUnlocked><unlockDate>" + me.achievements.getOrDefault(a[0], "")
						+ "</unlockDate></achievement>");
			}
			return b.append("</r>").toString();
		} else if (path.endsWith("/recommended_game_list")) {
			String[][] games = { { "百万富翁城", "city" }, { "疯狂赛车", "racing" }, { "泡泡龙", "bubble" } };
			for (String[] g : games) {
				items.add("<gameInfo><productName>" + g[0] + "</productName><gameImgUrl>http://img.gamehub.example/" + g[1]
						+ ".png</gameImgUrl><userNum>" + users.size() + "</userNum><gameDetailsUrl>http://wap.gamehub.example/" + g[1]
						+ "</gameDetailsUrl></gameInfo>");
			}
			return page("gameList", items, q);
		} else if (path.endsWith("/user_install_list")) {
			StringBuilder b = new StringBuilder("<r><status>0</status>");
			for (Map.Entry<String, String> s : settings.entrySet()) {
				b.append("<cfgDetails><configId>" + s.getKey() + "</configId><configName>" + s.getValue()
						+ "</configName><configValue>" + (me.settingsOff.contains(s.getKey()) ? 0 : 1) + "</configValue></cfgDetails>");
			}
			return b.append("<installType><id>1</id><title>分享</title><requestPath>/op/user/share</requestPath></installType></r>").toString();
		} else if (path.endsWith("/update_userCfg")) {
			String id = q.get("config_id");
			if ("0".equals(q.get("config_value"))) {
				me.settingsOff.add(id);
			} else {
				me.settingsOff.remove(id);
			}
			return ok("设置已保存");
		} else if (path.endsWith("/share")) {
			shared = q;
			return ok("分享成功");
		}
		return fail("未知的请求");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** a blank 48x48 PNG, for any image the data names */
	static byte[] blankPng() throws IOException {
		int w = 48, h = 48;
		byte[] raw = new byte[(w * 3 + 1) * h];
		java.util.Arrays.fill(raw, (byte)0xE0);
		for (int y = 0; y < h; y++) {
			raw[y * (w * 3 + 1)] = 0;
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] zip = new byte[raw.length + 64];
		int zipped = deflater.deflate(zip);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte)w, 0, 0, 0, (byte)h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", java.util.Arrays.copyOf(zip, zipped));
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(new byte[] { (byte)(data.length >> 24), (byte)(data.length >> 16), (byte)(data.length >> 8), (byte)data.length });
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte)(c >> 24), (byte)(c >> 16), (byte)(c >> 8), (byte)c });
	}
}
