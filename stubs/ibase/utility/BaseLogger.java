/*
 * Stand-in for the host platform's logger. A message is printed to standard error when its level
 * is at or below the setting itm.log.level (system property) or ITM_LOG_LEVEL (environment);
 * the default 0 prints nothing but level-0 messages.
 */
package ibase.utility;

public class BaseLogger {
	private static final int LEVEL = Integer.parseInt(System.getProperty("itm.log.level",
			System.getenv("ITM_LOG_LEVEL") == null ? "0" : System.getenv("ITM_LOG_LEVEL")));

	public static void log(String level, UserInfoBean userInfo, String className, String message) {
		if (Integer.parseInt(level) <= LEVEL) {
			System.err.println("[" + level + "] " + (userInfo == null ? "" : userInfo.getLoginCode() + " ") + message);
		}
	}
}
