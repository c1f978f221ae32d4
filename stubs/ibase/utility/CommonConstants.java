/*
 * Stand-in for the host platform's constants. DB_NAME is ORACLE, so the code takes its Oracle
 * branches (the H2 database runs in Oracle mode).
 */
package ibase.utility;

public class CommonConstants {
	public static String DB_NAME = "ORACLE";

	/** The platform reads its home folder here; the stand-in has none to read. */
	public static void setIBASEHOME() {
	}
}
