package ibase.webitm.ejb.fin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database procedures that rebuild the adjustment trace of one reference before it is read:
 * DP_MPAY_TRACE_REFNO for a misc payable (PAYABLES_TRACE) and DP_RECV_TRACE_REFNO for a
 * receivable (RECEIVABLES_TRACE), run as H2 aliases. Each confirmed adjustment of the reference
 * gives one trace row, in date order, with the amount outstanding before and after it; its tran_id
 * is the reference and a number from 1 (INV1-0001). The reference's earlier trace rows are replaced.
 */
public class TraceProcedures {

	/** DP_MPAY_TRACE_REFNO: misc payments (M-PAY) adjust the payable, their cancellations (MPCANC) undo it. */
	public static void payablesTrace(Connection conn, String tranSer, String refNo) throws SQLException {
		String adjSql = "SELECT 'M-PAY' ADJ_SER, P.TRAN_ID ADJ_NO, P.TRAN_DATE ADJ_DATE, D.PAY_AMT ADJ_AMT FROM MISC_PAYMENT P, MISC_PAYDET D"
				+ " WHERE D.TRAN_ID = P.TRAN_ID AND P.CONFIRMED = 'Y' AND D.TRAN_SER = ? AND D.VOUCH_NO = ?"
				+ " UNION ALL SELECT 'MPCANC', C.TRAN_ID, C.TRAN_DATE, 0 - D.PAY_AMT FROM MISC_PAYMENT_CANC C, MISC_PAYDET D"
				+ " WHERE D.TRAN_ID = C.PAYMENT_NO AND C.CONFIRMED = 'Y' AND D.TRAN_SER = ? AND D.VOUCH_NO = ?";
		rebuild(conn, "PAYABLES_TRACE", "SELECT REF_DATE, TOT_AMT, SITE_CODE, SUNDRY_CODE, SUNDRY_TYPE FROM MISC_PAYABLES WHERE TRAN_SER = ? AND REF_NO = ?",
				adjSql, tranSer, refNo);
	}

	/**
	 * DP_RECV_TRACE_REFNO: receipts (RCP) adjust the receivable, their dishonours (R-DIS) undo it.
	 * For the series R-DIS, refNo is a dishonour: the receivables of its receipt are traced.
	 */
	public static void receivablesTrace(Connection conn, String tranSer, String refNo) throws SQLException {
		if ("R-DIS".equalsIgnoreCase(tranSer)) {
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT DISTINCT D.REF_SER, D.REF_NO FROM RCPDISHNR H, RCPDET D WHERE D.TRAN_ID = H.RECEIPT_NO AND H.TRAN_ID = ?")) {
				pstmt.setString(1, refNo);
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						receivablesTrace(conn, rs.getString(1), rs.getString(2));
					}
				}
			}
			return;
		}
		String adjSql = "SELECT 'RCP' ADJ_SER, R.TRAN_ID ADJ_NO, R.TRAN_DATE ADJ_DATE, D.RCP_AMT ADJ_AMT FROM RECEIPT R, RCPDET D"
				+ " WHERE D.TRAN_ID = R.TRAN_ID AND R.CONFIRMED = 'Y' AND D.REF_SER = ? AND D.REF_NO = ?"
				+ " UNION ALL SELECT 'R-DIS', H.TRAN_ID, H.TRAN_DATE, 0 - D.RCP_AMT FROM RCPDISHNR H, RCPDET D"
				+ " WHERE D.TRAN_ID = H.RECEIPT_NO AND H.CONFIRMED = 'Y' AND D.REF_SER = ? AND D.REF_NO = ?";
		rebuild(conn, "RECEIVABLES_TRACE", "SELECT REF_DATE, TOT_AMT, SITE_CODE FROM RECEIVABLES WHERE TRAN_SER = ? AND REF_NO = ?",
				adjSql, tranSer, refNo);
	}

	private static void rebuild(Connection conn, String table, String refSql, String adjSql, String tranSer, String refNo) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + table + " WHERE REF_SER = ? AND REF_NO = ?")) {
			pstmt.setString(1, tranSer);
			pstmt.setString(2, refNo);
			pstmt.executeUpdate();
		}
		boolean payables = "PAYABLES_TRACE".equals(table);
		try (PreparedStatement ref = conn.prepareStatement(refSql)) {
			ref.setString(1, tranSer);
			ref.setString(2, refNo);
			try (ResultSet refRs = ref.executeQuery()) {
				if (!refRs.next()) {
					return;
				}
				BigDecimal balance = refRs.getBigDecimal("TOT_AMT") == null ? BigDecimal.ZERO : refRs.getBigDecimal("TOT_AMT");
				String insert = "INSERT INTO " + table + " (TRAN_ID, REF_SER, REF_NO, REF_DATE, STATUS_DATE, ADJ_AMT, REF_SER__ADJ, REF_NO__ADJ, AMT_BEFORE, AMT_AFTER, SITE_CODE"
						+ (payables ? ", SUNDRY_CODE, SYNDRY_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" : ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				try (PreparedStatement adj = conn.prepareStatement("SELECT * FROM (" + adjSql + ") ORDER BY ADJ_DATE, ADJ_NO");
						PreparedStatement ins = conn.prepareStatement(insert)) {
					adj.setString(1, tranSer);
					adj.setString(2, refNo);
					adj.setString(3, tranSer);
					adj.setString(4, refNo);
					int lineNo = 0;
					try (ResultSet adjRs = adj.executeQuery()) {
						while (adjRs.next()) {
							BigDecimal amount = adjRs.getBigDecimal("ADJ_AMT") == null ? BigDecimal.ZERO : adjRs.getBigDecimal("ADJ_AMT");
							ins.setString(1, refNo + "-" + String.format("%04d", ++lineNo));
							ins.setString(2, tranSer);
							ins.setString(3, refNo);
							ins.setTimestamp(4, refRs.getTimestamp("REF_DATE"));
							ins.setTimestamp(5, adjRs.getTimestamp("ADJ_DATE"));
							ins.setBigDecimal(6, amount);
							ins.setString(7, adjRs.getString("ADJ_SER"));
							ins.setString(8, adjRs.getString("ADJ_NO"));
							ins.setBigDecimal(9, balance);
							balance = balance.subtract(amount);
							ins.setBigDecimal(10, balance);
							ins.setString(11, refRs.getString("SITE_CODE"));
							if (payables) {
								ins.setString(12, refRs.getString("SUNDRY_CODE"));
								ins.setString(13, refRs.getString("SUNDRY_TYPE"));
							}
							ins.executeUpdate();
						}
					}
				}
			}
		}
	}
}
