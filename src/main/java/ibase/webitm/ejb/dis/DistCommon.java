package ibase.webitm.ejb.dis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.utility.BaseLogger;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

/**
 * Distribution settings and tax lookups used by the finance jobs. The tax lookups return "" when
 * nothing is set, so the caller keeps the field blank.
 */
public class DistCommon {

	/** The DISPARM value of the variable for the product code (or 999999); NULLFOUND when unset. */
	public String getDisparams(String prdCode, String varName, Connection conn) throws ITMException {
		return FinCommon.readParam("DISPARM", prdCode, varName, conn);
	}

	/**
	 * The tax chapter of an item bought from (sundryType S) or sold to (C) a party: the item's own
	 * TAX_CHAP, else the party's, else the item series'.
	 */
	public String getTaxChap(String itemCode, String itemSer, String sundryType, String sundryCode, String siteCode, Connection conn) throws ITMException {
		String taxChap = first(conn, "SELECT TAX_CHAP FROM ITEM WHERE ITEM_CODE = ?", trim(itemCode));
		if (isBlank(taxChap)) {
			taxChap = partyValue("TAX_CHAP", sundryType, sundryCode, conn);
		}
		if (isBlank(taxChap)) {
			taxChap = first(conn, "SELECT TAX_CHAP FROM ITEMSER WHERE ITEM_SER = ?", trim(itemSer));
		}
		return isBlank(taxChap) ? "" : taxChap.trim();
	}

	/** The tax class of a party (sundryType S supplier, C customer), else the item's; "" when neither has one. */
	public String getTaxClass(String sundryType, String sundryCode, String itemCode, String siteCode, Connection conn) throws ITMException {
		String taxClass = partyValue("TAX_CLASS", sundryType, sundryCode, conn);
		if (isBlank(taxClass)) {
			taxClass = first(conn, "SELECT TAX_CLASS FROM ITEM WHERE ITEM_CODE = ?", trim(itemCode));
		}
		return isBlank(taxClass) ? "" : taxClass.trim();
	}

	/**
	 * The tax environment of a movement from one station to another in TAXENV_DETR: the best row
	 * for the stations, chapter and class, where a column left blank matches any value and the
	 * stations weigh more than the chapter, the chapter more than the class.
	 */
	public String getTaxEnv(String stationFr, String stationTo, String taxChap, String taxClass, String siteCode, Connection conn) throws ITMException {
		String[] given = { trim(stationFr), trim(stationTo), trim(taxChap), trim(taxClass) };
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT STAN_CODE__FR, STAN_CODE__TO, TAX_CHAP, TAX_CLASS, TAX_ENV FROM TAXENV_DETR");
			rs = pstmt.executeQuery();
			String taxEnv = "";
			int bestScore = -1;
			while (rs.next()) {
				int score = 0;
				for (int i = 0; i < given.length && score >= 0; i++) {
					String rowVal = trim(rs.getString(i + 1));
					if (rowVal.length() > 0) {
						score = rowVal.equals(given[i]) ? score + (1 << (given.length - i)) : -1;
					}
				}
				if (score > bestScore) {
					bestScore = score;
					taxEnv = trim(rs.getString(5));
				}
			}
			return taxEnv;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "DistCommon.getTaxEnv: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/** A column of the party's master: SUPPLIER for S, CUSTOMER for C; null for other types. */
	private String partyValue(String column, String sundryType, String sundryCode, Connection conn) throws ITMException {
		String type = trim(sundryType).toUpperCase();
		if ("S".equals(type)) {
			return first(conn, "SELECT " + column + " FROM SUPPLIER WHERE SUPP_CODE = ?", trim(sundryCode));
		}
		if ("C".equals(type)) {
			return first(conn, "SELECT " + column + " FROM CUSTOMER WHERE CUST_CODE = ?", trim(sundryCode));
		}
		return null;
	}

	private static String first(Connection conn, String sql, String... params) throws ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			rs = pstmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "DistCommon: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static void close(ResultSet rs, PreparedStatement pstmt) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "DistCommon close: " + e.getMessage());
		}
	}
}
