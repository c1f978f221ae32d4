/*
 * Adds or removes quantity on one STOCK row, keyed by site, item, location, lot and lot serial
 * taken from the caller's map. updateStock first locks the row, then inserts a new row (a receipt
 * with no row, using the NEW_ROW attributes) or applies a signed change to the existing quantity.
 * It returns VTSTK when an issue finds no row or would take the stock below zero. str and num turn
 * map values into key text and numbers, and close releases each statement. Nothing here commits,
 * so the write stays in the caller's transaction.
 */
package ibase.webitm.ejb.dis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * Moves an item's stock quantity at a site and location.
 */
public class StockUpdate {

	/** STOCK columns set from the map on a new stock row: { column, map key, N for a number / D for a date / S }. */
	private static final String[][] NEW_ROW = { { "ITEM_SER", "item_ser", "S" }, { "UNIT", "unit", "S" }, { "UNIT__ALT", "unit__alt", "S" },
			{ "RATE", "rate", "N" }, { "GROSS_RATE", "gross_rate", "N" }, { "INV_STAT", "inv_stat", "S" }, { "SITE_CODE__MFG", "site_code__mfg", "S" },
			{ "SUPP_CODE__MFG", "supp_code__mfg", "S" }, { "MFG_DATE", "mfg_date", "D" }, { "EXP_DATE", "exp_date", "D" },
			{ "RETEST_DATE", "retest_date", "D" }, { "POTENCY_PERC", "potency_perc", "N" }, { "PACK_CODE", "pack_code", "S" },
			{ "PACK_INSTR", "pack_instr", "S" }, { "GROSS_WEIGHT", "gross_weight", "N" }, { "TARE_WEIGHT", "tare_weight", "N" },
			{ "NET_WEIGHT", "net_weight", "N" }, { "DIMENSION", "dimension", "S" }, { "ACCT_CODE__INV", "acct_code_inv", "S" },
			{ "CCTR_CODE__INV", "cctr_code_inv", "S" }, { "RATE__OH", "rate_oh", "N" }, { "ACCT_CODE__OH", "acct_code_OH", "S" },
			{ "CCTR_CODE__OH", "cctr_code_OH", "S" }, { "GRADE", "grade", "S" }, { "CONV__QTY_STDUOM", "conv__qty_stduom", "N" },
			{ "BATCH_NO", "batch_no", "S" }, { "NO_ART", "no_art", "N" }, { "LAST_PHYC_DATE", "last_phyc_date", "D" } };

	/**
	 * Moves the quantity of the stock row (site, item, location, lot, lot serial): tran_type R
	 * receives it (a missing row is created with the map's attributes), any other type (ID issue)
	 * takes it out. Returns "" or an error code: VTSTK when an issue finds no row or not enough
	 * stock.
	 */
	public String updateStock(HashMap stockMap, String xtraParams, Connection conn) throws ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Blank or missing key parts become one space (str), so a key without a lot matches a
			// row stored with a space lot.
			String[] key = { str(stockMap.get("site_code")), str(stockMap.get("item_code")), str(stockMap.get("loc_code")),
					str(stockMap.get("lot_no")), str(stockMap.get("lot_sl")) };
			// A missing quantity counts as 0; non-numeric text throws, and the catch rethrows it
			// as ITMException.
			double quantity = num(stockMap.get("quantity"));
			// Only "R" (any case, trimmed) is a receipt; any other value, blank included, is
			// handled as an issue.
			boolean receipt = "R".equalsIgnoreCase(str(stockMap.get("tran_type")).trim());
			String user = new E12GenericUtility().getValueFromXTRA_PARAMS(xtraParams, "loginCode");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			BaseLogger.log("3", null, null, "updateStock " + (receipt ? "receive" : "issue") + " [" + quantity + "] of [" + key[1] + "] at [" + key[0] + "/"
					+ key[2] + "] for [" + stockMap.get("tran_ser") + "/" + stockMap.get("tran_id") + "]");
			String where = " WHERE SITE_CODE = ? AND ITEM_CODE = ? AND LOC_CODE = ? AND LOT_NO = ? AND LOT_SL = ?";
			Double stockQty = null;
			// FOR UPDATE holds the row lock until the caller's transaction ends, so the stock
			// check and the update act on the same quantity.
			pstmt = conn.prepareStatement("SELECT QUANTITY FROM STOCK" + where + " FOR UPDATE");
			for (int i = 0; i < key.length; i++) {
				pstmt.setString(i + 1, key[i]);
			}
			rs = pstmt.executeQuery();
			if (rs.next()) {
				stockQty = rs.getDouble(1);
			}
			// Closed and nulled here so pstmt can be reused and the finally block does not close
			// these twice.
			close(rs, pstmt);
			rs = null;
			pstmt = null;
			// Example: an issue of 5 gives delta -5, and a receipt of 5 gives +5.
			double delta = receipt ? quantity : -quantity;
			if (stockQty == null) {
				if (!receipt) {
					return "VTSTK";
				}
				// Each NEW_ROW column adds one name and one "?" mark, so the column list and the
				// values stay the same length.
				StringBuilder cols = new StringBuilder("SITE_CODE, ITEM_CODE, LOC_CODE, LOT_NO, LOT_SL, QUANTITY, CHG_DATE, CHG_USER");
				StringBuilder marks = new StringBuilder("?, ?, ?, ?, ?, ?, ?, ?");
				for (String[] col : NEW_ROW) {
					cols.append(", ").append(col[0]);
					marks.append(", ?");
				}
				pstmt = conn.prepareStatement("INSERT INTO STOCK (" + cols + ") VALUES (" + marks + ")");
				int i = 0;
				for (String k : key) {
					pstmt.setString(++i, k);
				}
				pstmt.setDouble(++i, delta);
				pstmt.setTimestamp(++i, now);
				pstmt.setString(++i, user);
				// Blank values are stored as null; D text must be in the Timestamp.valueOf form
				// (yyyy-mm-dd hh:mm:ss), otherwise the call throws.
				for (String[] col : NEW_ROW) {
					Object value = stockMap.get(col[1]);
					boolean blank = value == null || value.toString().trim().length() == 0;
					if ("N".equals(col[2])) {
						pstmt.setObject(++i, blank ? null : num(value));
					} else if ("D".equals(col[2])) {
						pstmt.setObject(++i, blank ? null : value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString()));
					} else {
						pstmt.setString(++i, blank ? null : value.toString());
					}
				}
				pstmt.executeUpdate();
				return "";
			}
			// Example: with stock 3, an issue of 5 gives 3 + (-5) = -2, which is below zero, so it
			// returns VTSTK and writes nothing.
			if (stockQty + delta < 0) {
				return "VTSTK";
			}
			// COALESCE keeps the stored LAST_PHYC_DATE when the map gives none.
			pstmt = conn.prepareStatement("UPDATE STOCK SET QUANTITY = QUANTITY + ?, LAST_PHYC_DATE = COALESCE(?, LAST_PHYC_DATE), CHG_DATE = ?, CHG_USER = ?" + where);
			pstmt.setDouble(1, delta);
			Object phyc = stockMap.get("last_phyc_date");
			pstmt.setTimestamp(2, phyc == null || phyc.toString().trim().length() == 0 ? null : phyc instanceof java.util.Date ? new Timestamp(((java.util.Date) phyc).getTime()) : Timestamp.valueOf(phyc.toString()));
			pstmt.setTimestamp(3, now);
			pstmt.setString(4, user);
			for (int i = 0; i < key.length; i++) {
				// The key parameters follow the four SET parameters, so they start at index 5.
				pstmt.setString(5 + i, key[i]);
			}
			pstmt.executeUpdate();
			return "";
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "StockUpdate.updateStock: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/** A key value: null and blank become one space, so rows match with "=". */
	private static String str(Object value) {
		String s = value == null ? "" : value.toString();
		// A non-blank value is returned untrimmed, so stray spaces in a code stay part of the key.
		return s.trim().length() == 0 ? " " : s;
	}

	private static double num(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String s = value == null ? "" : value.toString().trim();
		// Numbers pass through as they are; null or blank text gives 0.
		return s.length() == 0 ? 0 : Double.parseDouble(s);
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
			// A failed close is only logged, so it never hides the method's own result or
			// exception.
			BaseLogger.log("0", null, null, "StockUpdate close: " + e.getMessage());
		}
	}
}
