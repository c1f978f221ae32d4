package ibase.webitm.ejb.adm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.utility.BaseLogger;
import ibase.webitm.utility.ITMException;

/**
 * Administration settings used by the finance jobs.
 */
public class AdmCommon {

	/** The ADMPARM value of the variable for the product code (or 999999); NULLFOUND when unset. */
	public String getEnv(String prdCode, String varName, Connection conn) throws ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT VAR_VALUE FROM ADMPARM WHERE PRD_CODE IN (?, '999999') AND VAR_NAME = ?"
					+ " ORDER BY CASE WHEN PRD_CODE = ? THEN 0 ELSE 1 END");
			pstmt.setString(1, prdCode);
			pstmt.setString(2, varName);
			pstmt.setString(3, prdCode);
			rs = pstmt.executeQuery();
			String value = rs.next() ? rs.getString(1) : null;
			return value == null ? "NULLFOUND" : value.trim();
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "AdmCommon.getEnv " + varName + ": " + e.getMessage());
			throw new ITMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				BaseLogger.log("0", null, null, "AdmCommon close: " + e.getMessage());
			}
		}
	}
}
