/*
 * Stand-in for the host platform's database access bean: message strings from the MESSAGES
 * table, FINPARM settings and amount rounding.
 */
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.system.config.ConnDriver;
import ibase.webitm.utility.ITMException;

public class ITMDBAccessEJB {

	/** getErrorString on a connection of its own. */
	public String getErrorString(String fieldName, String msgCode, String userId) throws ITMException {
		try (Connection conn = ConnDriver.open()) {
			return getErrorString(fieldName, msgCode, userId, "", conn);
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/**
	 * The message XML for the code: an error element whose id is the code, with the message, its
	 * description, its type and an empty trace. A code missing from MESSAGES gives itself as the
	 * message. Without a connection (null) it reads MESSAGES on a connection of its own.
	 */
	public String getErrorString(String fieldName, String msgCode, String userId, String traceInfo, Connection conn) throws ITMException {
		if (conn == null) {
			try (Connection own = ConnDriver.open()) {
				return getErrorString(fieldName, msgCode, userId, traceInfo, own);
			} catch (ITMException e) {
				throw e;
			} catch (Exception e) {
				throw new ITMException(e);
			}
		}
		String code = msgCode == null ? "" : msgCode.trim();
		String message = code, description = "", type = "E";
		try (PreparedStatement pstmt = conn.prepareStatement("SELECT MSG_STR, MSG_DESCR, MSG_TYPE FROM MESSAGES WHERE MSG_NO = ?")) {
			pstmt.setString(1, code);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					message = rs.getString(1);
					description = rs.getString(2) == null ? "" : rs.getString(2);
					type = rs.getString(3) == null ? "E" : rs.getString(3);
				}
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
		return "<?xml version=\"1.0\"?><Root><Errors><error id=\"" + code + "\" type=\"" + type + "\" column_name=\""
				+ (fieldName == null ? "" : fieldName) + "\"><message><![CDATA[" + message + "]]></message><description><![CDATA["
				+ description + "]]></description><type>" + type + "</type><trace>" + (traceInfo == null ? "" : traceInfo)
				+ "</trace></error></Errors></Root>";
	}

	/** The FINPARM value of the variable for the product code (or 999999); NULLFOUND when unset. */
	public String getEnvFin(String prdCode, String varName, Connection conn) throws ITMException {
		try (PreparedStatement pstmt = conn.prepareStatement(
				"SELECT VAR_VALUE FROM FINPARM WHERE PRD_CODE IN (?, '999999') AND VAR_NAME = ? ORDER BY CASE WHEN PRD_CODE = ? THEN 0 ELSE 1 END")) {
			pstmt.setString(1, prdCode);
			pstmt.setString(2, varName);
			pstmt.setString(3, prdCode);
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() && rs.getString(1) != null ? rs.getString(1).trim() : "NULLFOUND";
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/** Rounds the amount to a multiple of roundTo: R to the nearest, P up, M down; other modes keep it. */
	public double getRndamt(double amount, char mode, double roundTo) {
		if (roundTo == 0) {
			return amount;
		}
		double steps = amount / roundTo;
		switch (Character.toUpperCase(mode)) {
		case 'R':
			return Math.round(steps) * roundTo;
		case 'P':
			return Math.ceil(steps) * roundTo;
		case 'M':
			return Math.floor(steps) * roundTo;
		default:
			return amount;
		}
	}
}
