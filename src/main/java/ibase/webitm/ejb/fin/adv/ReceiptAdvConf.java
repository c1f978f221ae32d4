/*
 * Confirms one receipt through a chain of private steps, each returning an empty string on success
 * or an error message that stops the chain. confirm reads the header and rejects it before
 * anything is written, then sets a savepoint and hands the header and the detail lines from
 * getDetails to postReceipt. postReceipt calls postLine for each GL trace and sundry balance entry
 * and adjustReceivable for each settled receivable. The only shared state is the caller's
 * connection: confirm rolls it back to the savepoint on any message, on any exception, or after a
 * successful preview.
 */
package ibase.webitm.ejb.fin.adv;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Stateless;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

/**
 * Confirms a receipt (RECEIPT) on the caller's connection. It posts the receipt the way
 * MiscRcpConf posts a misc receipt: the bank debit (GL trace, sundry balance, bank log), one
 * credit per detail line against the receivable it settles (GL trace, sundry balance, receivable
 * adjusted), the unadjusted rest of the cheque as an advance of the customer, then the confirmed
 * flag. It returns the VTCICONF3 message on success and a getErrorString message otherwise. It
 * neither commits nor closes the connection; a failed confirmation leaves nothing behind, and so
 * does a preview.
 */
@Stateless
public class ReceiptAdvConf extends ActionHandlerEJB implements ReceiptAdvConfLocal, ReceiptAdvConfRemote {

	/**
	 * A real confirmation, with isPreview false, so a successful posting stays on the connection
	 * for the caller to commit.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException, ITMException {
		return confirm(tranId, xtraParams, forcedFlag, conn, false);
	}

	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn, boolean isPreview) throws RemoteException, ITMException {
		BaseLogger.log("3", getUserInfo(), null, "ReceiptAdvConf confirm tranId[" + tranId + "] isPreview[" + isPreview + "]");
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDbAccess = new ITMDBAccessEJB();
		String userId = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
		String loginEmpCode = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode"));
		String retString = "";
		Savepoint savepoint = null;
		try {
			// getHeader returns null only when no receipt row has this tranId.
			HashMap<String, Object> hdr = getHeader(tranId, conn);
			if (hdr == null) {
				return itmDbAccess.getErrorString("tran_id", "VTMCONF20", userId, "", conn);
			}
			// confirmed went through checkNull in getHeader, so it is never null here.
			if ("Y".equalsIgnoreCase((String) hdr.get("confirmed"))) {
				return itmDbAccess.getErrorString("confirmed", "VTMCONF1", userId, "", conn);
			}
			// The approver is stored in emp_code__aprv, so a login without an employee code
			// cannot confirm.
			if (loginEmpCode.length() == 0) {
				return itmDbAccess.getErrorString("", "EMPAPRV", userId, "", conn);
			}
			// chq_amt was read with getDouble, so a SQL NULL arrives as 0 and passes this check;
			// only a negative amount such as -10 gives VTAMT1.
			if ((Double) hdr.get("chq_amt") < 0) {
				return itmDbAccess.getErrorString("chq_amt", "VTAMT1", userId, "", conn);
			}
			// The savepoint is set only after every header check has passed, so the early returns
			// above have nothing to undo and the catch block rolls back only when a savepoint
			// exists.
			savepoint = conn.setSavepoint();
			retString = postReceipt(hdr, getDetails(tranId, conn), xtraParams, userId, loginEmpCode, conn);
			if (retString.length() == 0) {
				retString = itmDbAccess.getErrorString("", "VTCICONF3", userId, "", conn);
				// A preview undoes every posting yet still returns the success message VTCICONF3.
				if (isPreview) {
					conn.rollback(savepoint);
				}
			} else {
				conn.rollback(savepoint);
			}
			BaseLogger.log("3", getUserInfo(), null, "ReceiptAdvConf retString[" + retString + "]");
			return retString;
		} catch (Exception e) {
			// A failure of the rollback itself is only printed, so the original exception is the
			// one wrapped and thrown.
			try {
				if (savepoint != null) {
					conn.rollback(savepoint);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			BaseLogger.log("3", getUserInfo(), null, "Exception in ReceiptAdvConf confirm[" + e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}
	}

	/** Bank debit, detail credits, advance, balance check, confirmed flag; the first message ends it. */
	private String postReceipt(HashMap<String, Object> hdr, ArrayList<HashMap<String, Object>> details, String xtraParams, String userId,
			String loginEmpCode, Connection conn) throws Exception {
		FinCommon finCommon = new FinCommon();
		ITMDBAccessEJB itmDbAccess = new ITMDBAccessEJB();
		String tranId = (String) hdr.get("tran_id");
		double chqAmt = (Double) hdr.get("chq_amt");
		String retString = "";

		// Bank side: the cheque amount is debited to the bank's balance account.
		retString = postLine(hdr, "B", (String) hdr.get("bank_code"), (String) hdr.get("acct_code__bal"), (String) hdr.get("cctr_code__bal"),
				chqAmt, 0, true, finCommon, conn);
		if (retString.length() > 0) {
			return retString;
		}
		// The bank log entry is filed as receipt series RCP, type R, for the header customer, with
		// the receipt date also used as the due date.
		HashMap<String, Object> bankTranLog = new HashMap<String, Object>();
		bankTranLog.put("tran_date", hdr.get("tran_date"));
		bankTranLog.put("tran_ser", "RCP");
		bankTranLog.put("tran_no", tranId);
		bankTranLog.put("bank_code", hdr.get("bank_code"));
		bankTranLog.put("ref_no", hdr.get("ref_no"));
		bankTranLog.put("ref_date", hdr.get("ref_date"));
		bankTranLog.put("ref_mode", hdr.get("rcp_mode"));
		bankTranLog.put("amount", chqAmt);
		bankTranLog.put("tran_type", "R");
		bankTranLog.put("site_code", hdr.get("site_code"));
		bankTranLog.put("acct_code", hdr.get("acct_code__bal"));
		bankTranLog.put("cctr_code", hdr.get("cctr_code__bal"));
		bankTranLog.put("sundry_type", "C");
		bankTranLog.put("sundry_code", hdr.get("cust_code"));
		bankTranLog.put("remarks", hdr.get("remarks"));
		bankTranLog.put("due_date", hdr.get("tran_date"));
		bankTranLog.put("exch_rate", hdr.get("exch_rate"));
		bankTranLog.put("entry_batch_no", hdr.get("entry_batch_no"));
		retString = checkNull(finCommon.bankTranLogUpdate(bankTranLog, xtraParams, conn));
		if (retString.length() > 0) {
			return retString;
		}

		// Customer side: each line credits its receivable's account and settles the receivable.
		double adjusted = 0;
		// Each line's credit is posted before its receivable is adjusted. If the adjustment then
		// fails, the message returned makes confirm roll back the credit already posted.
		for (HashMap<String, Object> det : details) {
			double rcpAmt = (Double) det.get("rcp_amt");
			String custCode = checkNull((String) det.get("cust_code"));
			if (custCode.length() == 0) {
				custCode = (String) hdr.get("cust_code");
			}
			retString = postLine(hdr, "C", custCode, (String) det.get("acct_code__ar"), (String) det.get("cctr_code__ar"), rcpAmt, 0, false,
					finCommon, conn);
			if (retString.length() == 0) {
				retString = adjustReceivable((String) det.get("ref_ser"), (String) det.get("ref_no"), (String) det.get("line_no__ref"), rcpAmt,
						userId, conn);
			}
			if (retString.length() > 0) {
				return retString;
			}
			// adjusted only counts lines that posted without a message.
			adjusted = adjusted + rcpAmt;
		}
		// What the lines leave of the cheque stays with the customer as an advance.
		double advAmt = chqAmt - adjusted;
		if (advAmt != 0) {
			retString = postLine(hdr, "C", (String) hdr.get("cust_code"), (String) hdr.get("acct_code__ar"), (String) hdr.get("cctr_code__ar"),
					advAmt, advAmt, false, finCommon, conn);
			if (retString.length() > 0) {
				return retString;
			}
			// The receipt screens read a customer's advances as RECEIVABLES rows of series R-ADV.
			PreparedStatement pstmt = conn.prepareStatement("insert into receivables (tran_ser, ref_no, line_no__ref, tran_date, ref_date, due_date, site_code,"
					+ " cust_code, curr_code, exch_rate, acct_code, cctr_code, tot_amt, adj_amt) select 'R-ADV', tran_id, 1, tran_date, tran_date, tran_date,"
					+ " site_code, cust_code, curr_code, exch_rate, acct_code__ar, cctr_code__ar, ?, 0 from receipt where tran_id = ?");
			pstmt.setDouble(1, -advAmt);
			pstmt.setString(2, tranId);
			pstmt.executeUpdate();
			pstmt.close();
		}

		// The debit-credit balance check of the receipt's GL entries runs only when the
		// POST_ON_LINE parameter of site 999999 is Y, and only after every trace entry has been
		// written.
		if ("Y".equalsIgnoreCase(checkNull(finCommon.getFinparams("999999", "POST_ON_LINE", conn)))) {
			retString = checkNull(finCommon.checkGlTranDrCr("RCP", tranId, conn));
			if (retString.length() > 0) {
				return retString;
			}
		}

		PreparedStatement pstmt = conn.prepareStatement("update receipt set confirmed = 'Y', conf_date = ?, emp_code__aprv = ? where tran_id = ?");
		pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
		pstmt.setString(2, loginEmpCode);
		pstmt.setString(3, tranId);
		int count = pstmt.executeUpdate();
		pstmt.close();
		// Any count other than one row updated gives DS000NR, which makes confirm roll back
		// everything posted.
		if (count != 1) {
			return itmDbAccess.getErrorString("", "DS000NR", userId, "", conn);
		}
		return "";
	}

	/**
	 * One GL trace entry and the matching sundry balance. A positive amount goes to the debit side
	 * when debit is set and to the credit side otherwise; a negative one to the other side by its
	 * absolute value.
	 */
	private String postLine(HashMap<String, Object> hdr, String sundryType, String sundryCode, String acctCode, String cctrCode, double amount,
			double advAmt, boolean debit, FinCommon finCommon, Connection conn) throws Exception {
		// The side is chosen by whether debit matches the amount's sign: debit true with 500 gives
		// dr 500, debit false with 500 gives cr 500, and debit false with -50 gives dr 50. An
		// amount of 0 leaves both sides 0.
		double drAmt = (debit == amount > 0) ? Math.abs(amount) : 0.0;
		double crAmt = (debit == amount > 0) ? 0.0 : Math.abs(amount);
		HashMap<String, Object> glTrace = new HashMap<String, Object>();
		glTrace.put("tran_date", hdr.get("tran_date"));
		glTrace.put("eff_date", hdr.get("eff_date"));
		glTrace.put("fin_entity", hdr.get("fin_entity"));
		glTrace.put("site_code", hdr.get("site_code"));
		glTrace.put("sundry_type", sundryType);
		glTrace.put("sundry_code", sundryCode);
		glTrace.put("acct_code", acctCode);
		glTrace.put("cctr_code", cctrCode);
		glTrace.put("emp_code", "");
		glTrace.put("anal_code", "");
		glTrace.put("curr_code", hdr.get("curr_code"));
		glTrace.put("exch_rate", hdr.get("exch_rate"));
		glTrace.put("dr_amt", drAmt);
		glTrace.put("cr_amt", crAmt);
		glTrace.put("ref_type", "F");
		glTrace.put("ref_ser", "RCP");
		glTrace.put("ref_id", hdr.get("tran_id"));
		glTrace.put("remarks", hdr.get("remarks"));
		// The GL trace is written first, and the sundry balance is left untouched when the trace
		// fails.
		String retString = checkNull(finCommon.glTraceUpdate(glTrace, conn));
		if (retString.length() > 0) {
			return retString;
		}
		HashMap<String, Object> sundryBal = new HashMap<String, Object>();
		sundryBal.put("tran_date", hdr.get("tran_date"));
		sundryBal.put("eff_date", hdr.get("eff_date"));
		sundryBal.put("fin_entity", hdr.get("fin_entity"));
		sundryBal.put("site_code", hdr.get("site_code"));
		sundryBal.put("sundry_type", sundryType);
		sundryBal.put("sundry_code", sundryCode);
		sundryBal.put("acct_code", acctCode);
		sundryBal.put("cctr_code", cctrCode);
		sundryBal.put("curr_code", hdr.get("curr_code"));
		sundryBal.put("exch_rate", hdr.get("exch_rate"));
		sundryBal.put("dr_amt", drAmt);
		sundryBal.put("cr_amt", crAmt);
		sundryBal.put("adv_amt", advAmt);
		// Banks get an empty contact code; every other sundry type has its contact code looked up
		// by type and code.
		sundryBal.put("contact_code", "B".equals(sundryType) ? "" : checkNull(finCommon.getContactCode(sundryType, sundryCode, conn)));
		return checkNull(finCommon.gbf_sundrybal_upd(sundryBal, conn));
	}

	/**
	 * Adds the amount to the receivable's adjusted amount: status A once fully adjusted, P before.
	 * VTBAL1 when the amount is larger than its open balance, DS000NR when there is no such
	 * receivable.
	 */
	private String adjustReceivable(String refSer, String refNo, String lineNoRef, double rcpAmt, String userId, Connection conn) throws Exception {
		ITMDBAccessEJB itmDbAccess = new ITMDBAccessEJB();
		// A blank line_no__ref falls back to "1", the line number the R-ADV advance rows carry.
		lineNoRef = checkNull(lineNoRef).length() == 0 ? "1" : checkNull(lineNoRef);
		String where = " where tran_ser = ? and ref_no = ? and line_no__ref = ?";
		// FOR UPDATE locks the receivable row, so the adjusted amount read here cannot change
		// before the update below. A null adj_amt is read as 0.
		PreparedStatement pstmt = conn.prepareStatement("select tot_amt, case when adj_amt is null then 0 else adj_amt end from receivables" + where + " for update");
		pstmt.setString(1, refSer);
		pstmt.setString(2, refNo);
		pstmt.setString(3, lineNoRef);
		ResultSet rs = pstmt.executeQuery();
		boolean found = rs.next();
		double tot = found ? rs.getDouble(1) : 0, adj = found ? rs.getDouble(2) : 0;
		rs.close();
		pstmt.close();
		if (!found) {
			return itmDbAccess.getErrorString("ref_no", "DS000NR", userId, "", conn);
		}
		// Absolute values are compared, so the check also holds for negative amounts. With tot
		// 1000 and adj 400 the open balance is 600: a receipt of 700 gives VTBAL1, one of 600
		// passes.
		if (BigDecimal.valueOf(tot).subtract(BigDecimal.valueOf(adj)).abs().compareTo(BigDecimal.valueOf(rcpAmt).abs()) < 0) {
			return itmDbAccess.getErrorString("rcp_amt", "VTBAL1", userId, "", conn);
		}
		BigDecimal newAdj = BigDecimal.valueOf(adj).add(BigDecimal.valueOf(rcpAmt));
		pstmt = conn.prepareStatement("update receivables set adj_amt = ?, status = ?, status_date = ?" + where);
		pstmt.setDouble(1, newAdj.doubleValue());
		// compareTo ignores scale, so 1000 and 1000.0 count as equal. With adj 400 plus 600
		// reaching tot 1000 the status is A; anything short of it stays P.
		pstmt.setString(2, BigDecimal.valueOf(tot).compareTo(newAdj) == 0 ? "A" : "P");
		pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		pstmt.setString(4, refSer);
		pstmt.setString(5, refNo);
		pstmt.setString(6, lineNoRef);
		pstmt.executeUpdate();
		pstmt.close();
		return "";
	}

	/** The receipt header, or null when there is none. */
	private HashMap<String, Object> getHeader(String tranId, Connection conn) throws Exception {
		// Text columns come back trimmed and never null, dates may be null, and chq_amt and
		// exch_rate are always stored as Double (0 for NULL). That is why the (Double) casts in
		// confirm and postReceipt always find a value.
		PreparedStatement pstmt = conn.prepareStatement("select tran_id, tran_date, eff_date, site_code, fin_entity, bank_code, cust_code, rcp_mode,"
				+ " ref_no, ref_date, chq_amt, curr_code, exch_rate, acct_code__bal, cctr_code__bal, acct_code__ar, cctr_code__ar, remarks,"
				+ " entry_batch_no, confirmed from receipt where tran_id = ?");
		pstmt.setString(1, tranId);
		ResultSet rs = pstmt.executeQuery();
		HashMap<String, Object> hdr = null;
		if (rs.next()) {
			hdr = new HashMap<String, Object>();
			for (String col : new String[] { "tran_id", "site_code", "fin_entity", "bank_code", "cust_code", "rcp_mode", "ref_no", "curr_code",
					"acct_code__bal", "cctr_code__bal", "acct_code__ar", "cctr_code__ar", "remarks", "entry_batch_no", "confirmed" }) {
				hdr.put(col, checkNull(rs.getString(col)));
			}
			for (String col : new String[] { "tran_date", "eff_date", "ref_date" }) {
				hdr.put(col, rs.getTimestamp(col));
			}
			hdr.put("chq_amt", rs.getDouble("chq_amt"));
			hdr.put("exch_rate", rs.getDouble("exch_rate"));
		}
		rs.close();
		pstmt.close();
		return hdr;
	}

	/** The receipt's detail lines in line order. */
	private ArrayList<HashMap<String, Object>> getDetails(String tranId, Connection conn) throws Exception {
		// Lines come in line_no order, which sets the order of the GL entries and receivable
		// adjustments. A NULL rcp_amt is read as 0.
		PreparedStatement pstmt = conn.prepareStatement("select ref_ser, ref_no, line_no__ref, cust_code, rcp_amt, acct_code__ar, cctr_code__ar"
				+ " from rcpdet where tran_id = ? order by line_no");
		pstmt.setString(1, tranId);
		ResultSet rs = pstmt.executeQuery();
		ArrayList<HashMap<String, Object>> details = new ArrayList<HashMap<String, Object>>();
		while (rs.next()) {
			HashMap<String, Object> det = new HashMap<String, Object>();
			for (String col : new String[] { "ref_ser", "ref_no", "line_no__ref", "cust_code", "acct_code__ar", "cctr_code__ar" }) {
				det.put(col, checkNull(rs.getString(col)));
			}
			det.put("rcp_amt", rs.getDouble("rcp_amt"));
			details.add(det);
		}
		rs.close();
		pstmt.close();
		return details;
	}

	/**
	 * Trims as well as replacing null, so codes are stored and compared without surrounding
	 * blanks.
	 */
	private String checkNull(String input) {
		return input == null ? "" : input.trim();
	}
}
