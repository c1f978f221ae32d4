/*
 * Stand-in for the host platform's string, number and date helpers.
 */
package ibase.webitm.ejb.sys;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;

public class UtilMethods {
	private static final UtilMethods INSTANCE = new UtilMethods();

	public static UtilMethods getInstance() {
		return INSTANCE;
	}

	/** The first count characters (all of them when shorter). */
	public String left(String value, int count) {
		return value == null ? "" : value.substring(0, Math.min(count, value.length()));
	}

	/** The last count characters (all of them when shorter). */
	public String right(String value, int count) {
		return value == null ? "" : value.substring(Math.max(0, value.length() - count));
	}

	/** The date moved by the given number of days. */
	public Timestamp RelativeDate(Timestamp date, int days) {
		return new Timestamp(date.getTime() + days * 86400000L);
	}

	/** The number rounded half up to the given decimals, as a plain string (Infinity, NaN as they are). */
	public String getReqDecString(double value, int decimals) {
		if (Double.isInfinite(value) || Double.isNaN(value)) {
			return String.valueOf(value);
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
