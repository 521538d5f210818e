/*
 * Sends one HTTP POST to an activation server and turns the reply into a message for the player,
 * while setting a shared activation flag. Before sending, run compares an app property with a hash
 * built from a fixed byte seed; the result picks the target URL, the X-Online-Host header, and
 * whether a name value is added to the final message. The reply's status code is looked up in a
 * fixed list of codes. Callers read the outcome through getResultMessage and the static activated
 * field, and MenuController.finishUpload is called once the message is set.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ActivationChecker implements Runnable {
	/**
	 * Cleared at the start of each run; it holds the raw response body until the status parsing
	 * replaces it with the text shown to the user.
	 */
	private String resultMessage = "";

	public final String getResultMessage() {
	   	return resultMessage;
	}

	private String requestBody = "";
	private String lastMessage = "";
	/**
	 * Static, so it is shared by every instance; each run sets it again from the app property.
	 */
	private static boolean trustedBuild = false;
	/**
	 * Becomes true only for status 1300 or 1301; every other outcome, including parse failures,
	 * sets it to false.
	 */
	public static boolean activated = false;
	/**
	 * These byte arrays are turned into strings by bytesToString, which maps each byte to one
	 * char.
	 */
	private static byte[] hostName = new byte[]{103,109,112,46,105,49,51,57,46,99,110};
	private static byte[] servicePath = new byte[]{98,105,122,99,111,110,116,114,111,108,47,79,114,100,101,114,83,105,110,103,108,101,71,97,109,101};
	private static final byte[] hashSeed = new byte[]{99,111,108,111,114};
	private static byte[] primaryHost = new byte[]{119,119,119,46,99,110,100,99,111,108,111,114,46,99,111,109,58,56,48,56,48};
	private static byte[] primaryPath = new byte[]{116,101,115,116,47,71,97,109,101,84,101,115,116,47,79,114,100,101,114,83,105,110,103,108,101,71,97,109,101,46,97,115,112,120};
	private static byte[] appPropertyKey = new byte[]{90,73,68};
	private static byte[] slash = new byte[]{47};
	private static byte[] httpScheme = new byte[]{104,116,116,112,58,47,47};
	private static byte[] localBaseUrl = new byte[]{104,116,116,112,58,47,47,49,48,46,48,46,48,46,49,55,50,58,56,48,47};
	/**
	 * Holds the HTTP response code, or -1 when the request throws.
	 */
	private int errCode = 0;

	/**
	 * Synchronized, so two runs on the same instance never overlap; the static fields are still
	 * shared between instances.
	 */
	@Override
	public synchronized void run() {
		resultMessage = "";
		HttpConnection hc = null;
		DataOutputStream os = null;
		InputStream is = null;
		String httpUrl = null;
		String appProperty = DCmDollars.getInstance().getAppProperty(bytesToString(appPropertyKey));

		if (appProperty != null && appProperty.length() != 0) {
			// Each seed byte becomes lowercase hex with no padding, so a byte of 10 gives "a", not
			// "0a". The decimal hashCode of the joined string must equal the property text.
			final byte[] b = hashSeed;
			String str = "";
			for (int i = 0; i < b.length; i++) {
				str = new StringBuffer().append(str).append(Integer.toHexString(b[i])).toString();
			}
			trustedBuild = appProperty.equals(Integer.toString(str.hashCode()));
		} else {
			trustedBuild = false;
		}

		try {
			if (trustedBuild) {
				httpUrl = new StringBuffer().append(bytesToString(httpScheme)).append(bytesToString(primaryHost)).append(bytesToString(slash)).append(bytesToString(primaryPath)).toString();
			} else {
				httpUrl = new StringBuffer().append(bytesToString(localBaseUrl)).append(bytesToString(servicePath)).toString();
			}
			System.out.println(httpUrl);

			hc = (HttpConnection) Connector.open(httpUrl);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("X-Online-Host", trustedBuild ? bytesToString(primaryHost) : bytesToString(hostName));
			hc.setRequestProperty("Accept", "*/*");
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// The body uses the platform default encoding, and Content-Length is its byte count.
			final byte[] body = this.requestBody.toString().getBytes();
			hc.setRequestProperty("Content-Length", Integer.toString(body.length));
			os = hc.openDataOutputStream();
			os.write(body);
			// The output stream is closed before the response code is read, so the request has
			// been written by then.
			os.close();

			errCode = hc.getResponseCode();
			System.out.println(new StringBuffer().append("errCode = ").append(errCode).toString());
			if (errCode == HttpConnection.HTTP_OK) {
				is = hc.openInputStream();
				// getLength returns -1 when the length is unknown; resultMessage then stays empty.
				int len = (int) hc.getLength();
				if (len > 0) {
					final byte[] b = new byte[len];
					// a single read may return only part of the body
					int off = 0;
					while (off < len) {
						int count = is.read(b, off, len - off);
						if (count < 0) {
							break;
						}
						off += count;
					}
					resultMessage = new String(b);
				}
			} else {
				resultMessage = "1";
				resultMessage = "请检查手机的联网配置 ";
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("error").append(e.getMessage()).toString());
			errCode = -1;
			resultMessage = "2";
			resultMessage = "请检查手机的联网配置 ";
		} finally {
			// Close errors are ignored, so they never replace the message that has already been
			// set.
			try {
				if (hc != null) {
					hc.close();
				}
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}

		// 解析处理resultmessage
		lastMessage = resultMessage;
		try {
			// result unused; only fails on a too-short response
			resultMessage.substring(resultMessage.indexOf("hRet=") + 5);
			String str = resultMessage.substring(resultMessage.indexOf("status=") + 7);
			// The status is the text between "status=" and the next carriage return. For
			// "hRet=0\r\nstatus=1300\r\n" it is "1300". An empty body or a missing "\r" throws
			// here and ends in the catch below.
			str = str.substring(0, str.indexOf("\r")).trim();
			if (str.trim().equals("1300")) {
				activated = true;
				resultMessage = "您已购买成功，本次激活扣费8元,请继续游戏。（状态码：1300）";
			} else if (str.trim().equals("1301")) {
				activated = true;
				resultMessage = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
			} else if (str.trim().equals("1312")) {
				activated = false;
				resultMessage = "用户请求消费业务所属的套餐不存在订购关系（状态码：1312）";
			} else if (str.trim().equals("1316")) {
				activated = false;
				resultMessage = "用户不存在该套餐订购关系（状态码：1316）";
			} else if (str.trim().equals("115")) {
				activated = false;
				resultMessage = "您还没有订购本业务，请先订购（状态码：115）";
			} else if (str.trim().equals("118")) {
				activated = false;
				resultMessage = "您已经订购本业务（状态码：118）";
			} else if (str.trim().equals("139")) {
				activated = false;
				resultMessage = "您的手机号码无法使用本业务（状态码：139）";
			} else if (str.trim().equals("140")) {
				activated = false;
				resultMessage = "您没有点播本业务（状态码：140）";
			} else if (str.trim().equals("141")) {
				activated = false;
				resultMessage = "您的手机号码无法使用本业务（状态码：141）";
			} else if (str.trim().equals("1832")) {
				activated = false;
				resultMessage = "此业务未上线，敬请期待（状态码：1832）";
			} else if (str.trim().equals("1836")) {
				activated = false;
				resultMessage = "此业务代测试（状态码：1836）";
			} else if (str.trim().equals("1874")) {
				activated = false;
				resultMessage = "您的手机号码无法使用本业务（状态码：1874）";
			} else if (str.trim().equals("1875")) {
				activated = false;
				resultMessage = "无法获取您的手机号，请稍候再试（状态码：1875）";
			} else if (str.trim().equals("1877")) {
				activated = false;
				resultMessage = "请使用手机访问（状态码：1877）";
			} else if (parseCode(str) >= 9000) {
				activated = false;
				resultMessage = new StringBuffer().append("系统繁忙,现在无法使用,请您稍后再试（状态码：").append(parseCode(str)).append("）").toString();
			} else {
				activated = false;
				resultMessage = new StringBuffer().append("激活失败（状态码：").append(str).append("），请重试").toString();
			}
		} catch (Exception e) {
			// Any parsing failure shows the raw response text inside a generic retry message.
			activated = false;
			resultMessage = new StringBuffer().append("激活失败：").append(lastMessage).append("，请重试").toString();
		}

		// The text after "name" in the raw response is added only when the build check passed.
		if (trustedBuild) {
			resultMessage = new StringBuffer().append(resultMessage).append(" (").append(extractNameValue(lastMessage)).append(")").toString();
		}

		MenuController.finishUpload();
	}

	private static String bytesToString(byte[] b) {
		String s = "";
		for (int i = 0; i < b.length; i++) {
			s = new StringBuffer().append(s).append((char) b[i]).toString();
		}
		return s;
	}

	/**
	 * Skips the four letters of "name" plus one more character, such as "=". If "name" is absent,
	 * indexOf gives -1, so the text from index 4 is returned.
	 */
	private static String extractNameValue(String response) {
		try {
			int idx = response.indexOf("name") + 5;
			return new String(response.substring(idx).getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Throws NumberFormatException on text that is not a decimal integer; the caller relies on
	 * that for its fallback.
	 */
	private static int parseCode(String s) {
		Integer result = Integer.valueOf(s);
		return result.intValue();
	}
}
