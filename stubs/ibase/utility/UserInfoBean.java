/*
 * Stand-in for the host platform's user information. It is built from the platform's user XML
 * (elements such as loginCode, loginSiteCode, empCode, transDB), or from an xtraParams string of
 * key=value pairs joined by ~~. Without a transDB the transaction database is null.
 */
package ibase.utility;

import java.util.HashMap;
import java.util.Map;

public class UserInfoBean {
	private final Map<String, String> values = new HashMap<String, String>();

	public UserInfoBean() {
	}

	public UserInfoBean(String userInfo) {
		if (userInfo == null) {
			return;
		}
		if (userInfo.trim().startsWith("<")) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+)>\\s*(?:<!\\[CDATA\\[)?([^<\\]]*)(?:\\]\\]>)?\\s*</\\1>").matcher(userInfo);
			while (m.find()) {
				values.put(m.group(1).toLowerCase(), m.group(2).trim());
			}
		} else {
			for (String pair : userInfo.split("~~")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
				}
			}
		}
	}

	public String getTransDB() {
		return values.get("transdb");
	}

	public String getLoginCode() {
		return values.getOrDefault("logincode", "");
	}
}
