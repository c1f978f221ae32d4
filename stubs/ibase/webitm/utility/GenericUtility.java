/*
 * Stand-in for the host platform's older utility singleton; it offers the same helpers as
 * E12GenericUtility.
 */
package ibase.webitm.utility;

public class GenericUtility extends ibase.utility.E12GenericUtility {
	private static final GenericUtility INSTANCE = new GenericUtility();

	public static GenericUtility getInstance() {
		return INSTANCE;
	}
}
