package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.utility.ITMException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Action handler that confirms a miscellaneous payment ("M-PAY"). It posts the totals, GL trace,
 * sundry balance and bank transaction log through FinCommon, all on the caller's connection.
 */
@Stateless
public class MiscPayConfirm extends ActionHandlerEJB {

	E12GenericUtility genericUtility = new E12GenericUtility();

	FinCommon finCommon = new FinCommon();

	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

	/**
	 * Posts one payment header with its detail rows. Returns "" or null when every step passes,
	 * otherwise the first error string; later postings are then skipped. It never commits, so
	 * keeping or undoing the rows already written on conn is left to the caller. Any exception is
	 * wrapped in ITMException.
	 */
	private String gbfPostMiscPayhdr(String tranId, HashMap mPayHdrMap, ArrayList<HashMap> mPayDetList, Connection conn, String xtraParams)
			throws ITMException {
		BaseLogger.log("3", getUserInfo(), null, "gbfPostMiscPayhdr Called............");
		String errString = "";
		String sql = "";
		String payMode = "";
		String stanCode = "";
		String stancd = "";
		String tranType = "";
		String acctCodeDisc = "";
		String cctrCodeDisc = "";
		String cctrCodeCf = "";
		String confirmed = "";
		String loginEmpCode = "";
		String lsWfStatus = "";
		String dataStr = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double hexchRate = 0.00;
		double exchRate = 0.00;
		double payAmt = 0.00;
		double taxAmt = 0.00;
		double discountAmt = 0.00;
		double netAmt = 0.00;
		double totNetAmt = 0.00;
		double netAmtBc = 0.00;
		double lcAmt = 0.00;
		double lcBnkchg = 0.00;
		double lcDiscAmt = 0.00;
		HashMap mPayDetMap = null;
		HashMap lstrGltrace = new HashMap();
		HashMap lstrSundrybal = new HashMap();
		HashMap lstrBanktranlog = new HashMap();
		boolean lbBchg = false;
		int lsEdiOption = 0;
		java.sql.Timestamp tranDate = null;
		java.sql.Timestamp today = null;
		int count = 0;
		int ctr = 0;
		int updCnt = 0;
		try {
			BaseLogger.log("3", getUserInfo(), null, "@V@ xtraParams :- [" + xtraParams + "]");

			// A missing header rate becomes 0, and it is used below as a divisor and as a
			// multiplier.
			hexchRate = Double.valueOf(mPayHdrMap.get("exch_rate") == null ? "0.00" : mPayHdrMap.get("exch_rate").toString());

			today = new java.sql.Timestamp(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
			// Timestamp.valueOf only accepts yyyy-[m]m-[d]d hh:mm:ss[.f], so this depends on the
			// DB date format giving that date layout. The result is today at midnight.
			tranDate = java.sql.Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");

			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");

			BaseLogger.log("3", getUserInfo(), null, "@@ hexchRate[" + hexchRate + "]" + "tranId[" + tranId + "]" + "loginEmpCode[" + loginEmpCode + "]"
					+ "tranDate[" + tranDate + "]");
			BaseLogger.log("3", getUserInfo(), null, "mPayDetList[" + mPayDetList.toString() + "]");
			BaseLogger.log("3", getUserInfo(), null, "mPayHdrMap[" + mPayHdrMap.toString() + "]");
			for (ctr = 0; ctr < (mPayDetList.size()); ctr++) {
				mPayDetMap = new HashMap();
				mPayDetMap = mPayDetList.get(ctr);

				exchRate = Double.valueOf(mPayDetMap.get("exch_rate") == null ? "0.00" : mPayDetMap.get("exch_rate").toString());

				// String.valueOf never returns null, so only a zero or missing detail rate falls
				// back to the header rate.
				if (String.valueOf(exchRate) == null || exchRate == 0) {
					exchRate = hexchRate;
				}

				payAmt = Double.valueOf(mPayDetMap.get("pay_amt") == null ? "0.00" : mPayDetMap.get("pay_amt").toString());

				taxAmt = Double.valueOf(mPayDetMap.get("tax_amt") == null ? "0.00" : mPayDetMap.get("tax_amt").toString());

				discountAmt = Double.valueOf(mPayDetMap.get("discount_amt") == null ? "0.00" : mPayDetMap.get("discount_amt").toString());

				// Converts each row into header currency. For example, pay 100, tax 18, discount 8
				// at a row rate of 2 and a header rate of 4 gives 110 * 2 / 4 = 55.
				netAmt = (payAmt + taxAmt - discountAmt) * (exchRate / hexchRate);

				totNetAmt = totNetAmt + netAmt;
				BaseLogger.log("3", getUserInfo(), null, "@@exchRate[" + exchRate + "]" + "payAmt[" + payAmt + "]" + "taxAmt[" + taxAmt + "]"
						+ "discountAmt[" + discountAmt + "]" + "netAmt[" + netAmt + "]" + "totNetAmt[" + totNetAmt + "]");
			}
			payMode = (mPayHdrMap.get("pay_mode") == null) ? "" : mPayHdrMap.get("pay_mode").toString();
			sql = "select count(*) as cnt from misc_paydet where tran_id =? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt("cnt");
			}
			BaseLogger.log("3", getUserInfo(), null, "Detail count[" + count + "]");
			closeRsPstmt(rs, pstmt);

			BaseLogger.log("3", getUserInfo(), null, "@payMode[" + payMode + "]" + "stanCode[" + stanCode + "]");

			// Continuing the example, 55 * 4 = 220 in base currency, which equals 110 * 2.
			netAmtBc = totNetAmt * hexchRate;
			BaseLogger.log("3", getUserInfo(), null, "netAmtBc[" + netAmtBc + "]");
			sql = "update misc_payment set net_amt = ?,net_amt__bc = ? where tran_id =?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setDouble(1, totNetAmt);
			pstmt.setDouble(2, netAmtBc);
			pstmt.setString(3, tranId);
			updCnt = pstmt.executeUpdate();
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", getUserInfo(), null, "@V@ updCnt misc_payment :- [" + updCnt + "]");
			lstrGltrace.put("cr_amt", totNetAmt);

			// The misc_payment update above has already run on conn when this rejects a negative
			// total.
			if (totNetAmt < 0) {
				errString = itmDBAccessEJB.getErrorString("", "VTAMT1", "", "", conn);
				return errString;
			}

			tranType = mPayHdrMap.get("tran_type").toString();
			BaseLogger.log("3", getUserInfo(), null, "tranType[" + tranType + "]");

			// A negative total is already rejected, so a "J" type passes only when the total is
			// exactly zero.
			if ("J".equalsIgnoreCase(tranType.trim()) && totNetAmt > 0) {
				errString = itmDBAccessEJB.getErrorString("", "VTPAYJVAMT", "", "", conn);
				return errString;
			}

			lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
			lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
			lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
			lstrGltrace.put("sundry_type", 'B');
			lstrGltrace.put("sundry_code", mPayHdrMap.get("bank_code"));
			lstrGltrace.put("acct_code", mPayHdrMap.get("acct_code__bal"));
			lstrGltrace.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));

			lstrGltrace.put("emp_code", "");
			lstrGltrace.put("anal_code", "");
			lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code"));
			lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate"));
			lstrGltrace.put("dr_amt", 0.00);

			// With bank charges, the bank credit comes from the detail rows' net_pay_amt and
			// bank_charges sums rather than totNetAmt. The charges are folded in only when the
			// payment currency matches the charge currency. Otherwise lbBchg makes them post
			// separately in curr_code__bc further down.
			if (Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()) > 0) {
				sql = "select sum(case when net_pay_amt is null then 0 else net_pay_amt end) as lc_amt, sum(case when bank_charges is null then 0 else bank_charges end) as lc_bnkchg from misc_paydet where tran_id =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();

				if (rs.next()) {
					lcAmt = rs.getDouble("lc_amt");
					lcBnkchg = rs.getDouble("lc_bnkchg");
				}
				BaseLogger.log("3", getUserInfo(), null, "lcAmt[" + lcAmt + "]" + "lcBnkchg[" + lcBnkchg + "]");
				closeRsPstmt(rs, pstmt);

				// curr_code and curr_code__bc must both be present whenever bank_charges is
				// positive.
				if (mPayHdrMap.get("curr_code").toString().equalsIgnoreCase((mPayHdrMap.get("curr_code__bc").toString()))) {
					lstrGltrace.put("cr_amt", lcAmt + lcBnkchg);
				} else {
					lstrGltrace.put("cr_amt", lcAmt);
					lbBchg = true;
				}
			} else {
				lstrGltrace.put("cr_amt", totNetAmt);
			}

			lstrGltrace.put("ref_type", "F");
			lstrGltrace.put("ref_ser", "M-PAY");
			lstrGltrace.put("ref_id", mPayHdrMap.get("tran_id"));
			lstrGltrace.put("remarks", mPayHdrMap.get("remarks"));
			/* function for gl_trace update */
			errString = finCommon.glTraceUpdate(lstrGltrace, conn);

			BaseLogger.log("3", getUserInfo(), null, "@V@1198 errString after glTraceUpdate [" + errString + "]");
			if (errString != null && errString.trim().length() > 0) {
				return errString;
			}

			// lstrGltrace is reused for every posting, and keys set here (such as sundry_type "O")
			// stay in it. Each later block must reset every key it depends on.
			if (Double.valueOf(mPayHdrMap.get("discount_amt") == null ? "0.00" : mPayHdrMap.get("discount_amt").toString()) > 0) {
				// One discount credit is posted for each discount account and cost centre pair.
				// Pairs that sum to zero are skipped.
				sql = "select sum(case when discount_amt is null then 0 else discount_amt end) as lc_disc_amt, acct_code__disc,cctr_code__disc from misc_paydet where tran_id = ? group by acct_code__disc,cctr_code__disc";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();

				while (rs.next()) {
					lcDiscAmt = rs.getDouble("lc_disc_amt");
					acctCodeDisc = rs.getString("acct_code__disc");
					cctrCodeDisc = rs.getString("cctr_code__disc");
					BaseLogger.log("3", getUserInfo(), null, "1218@ lcDiscAmt[" + lcDiscAmt + "]" + "acctCodeDisc[" + acctCodeDisc + "]"
							+ "cctrCodeDisc[" + cctrCodeDisc + "]");

					if (lcDiscAmt != 0.00) {
						lstrGltrace.put("acct_code", acctCodeDisc);
						lstrGltrace.put("cctr_code", cctrCodeDisc);
						lstrGltrace.put("dr_amt", 0.00);
						lstrGltrace.put("cr_amt", lcDiscAmt);
						lstrGltrace.put("sundry_type", "O");

						errString = finCommon.glTraceUpdate(lstrGltrace, conn);
						BaseLogger.log("3", getUserInfo(), null, "@V@1227 errString after glTraceUpdate [" + errString + "]");
						if (errString != null && errString.trim().length() > 0) {
							// Returning here leaves rs and pstmt open; the finally block closes
							// them.
							return errString;
						}
					} // lc_disc_amt <> 0
				}

				closeRsPstmt(rs, pstmt);

			} // disc_amt gt 0

			// The charges are debited to the bank-charge account in the charge currency, using
			// that currency's rate.
			if (Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()) > 0) {
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type", "O");
				lstrGltrace.put("sundry_code", " ");
				lstrGltrace.put("acct_code", mPayHdrMap.get("acct_code__bc"));
				lstrGltrace.put("cctr_code", mPayHdrMap.get("cctr_code__bc"));
				lstrGltrace.put("emp_code", "");
				lstrGltrace.put("anal_code", "");
				lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code__bc"));
				lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate__bc"));
				lstrGltrace.put("dr_amt", mPayHdrMap.get("bank_charges"));
				lstrGltrace.put("cr_amt", 0.00);
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id", mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks", mPayHdrMap.get("remarks"));
				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@1260 errString after glTraceUpdate:- [" + errString + "]");
				if (errString != null && errString.trim().length() > 0) {
					return errString;
				}
			}

			// The exchange difference is posted at rate 1 in the payment currency. A positive
			// difference is a credit; a negative one is a debit of its absolute value, so -12.5
			// debits 12.5.
			if (Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null ? "0.00" : mPayHdrMap.get("diff_amt__exch").toString()).doubleValue() != 0) {
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type", "O");
				lstrGltrace.put("sundry_code", " ");
				lstrGltrace.put("acct_code", mPayHdrMap.get("acct_code__cf"));
				// A blank header cost centre falls back to cctr_code__ap of the last detail row,
				// which mPayDetMap still holds from the loop above.
				cctrCodeCf = mPayHdrMap.get("cctr_code__cf").toString();
				if (cctrCodeCf == null || cctrCodeCf.trim().length() <= 0) {
					cctrCodeCf = mPayDetMap.get("cctr_code__ap").toString();
				}
				lstrGltrace.put("cctr_code", cctrCodeCf);
				lstrGltrace.put("emp_code", "");
				lstrGltrace.put("anal_code", "");
				lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code"));
				lstrGltrace.put("exch_rate", 1);
				if (Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null ? "0.00" : mPayHdrMap.get("diff_amt__exch").toString()) > 0) {
					lstrGltrace.put("dr_amt", 0.00);
					lstrGltrace.put("cr_amt", mPayHdrMap.get("diff_amt__exch"));
				} else {
					lstrGltrace.put("dr_amt", (0.00 - (Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null ? "0.00" : mPayHdrMap.get("diff_amt__exch")
							.toString()))));
					lstrGltrace.put("cr_amt", 0.00);
				}
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id", mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks", mPayHdrMap.get("remarks"));
				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@1305 errString after glTraceUpdate [" + errString + "]");
				if (errString != null && errString.trim().length() > 0) {
					return errString;
				}
			}
			/*************************
			 * sundry_balance
			 ***************************************************/

			lstrSundrybal.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrSundrybal.put("eff_date", mPayHdrMap.get("ref_date"));
			lstrSundrybal.put("fin_entity", mPayHdrMap.get("fin_entity"));
			lstrSundrybal.put("site_code", mPayHdrMap.get("site_code"));
			lstrSundrybal.put("sundry_type", "B");
			lstrSundrybal.put("sundry_code", mPayHdrMap.get("bank_code"));
			lstrSundrybal.put("acct_code", mPayHdrMap.get("acct_code__bal"));
			lstrSundrybal.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));
			lstrSundrybal.put("curr_code", mPayHdrMap.get("curr_code"));
			lstrSundrybal.put("exch_rate", mPayHdrMap.get("exch_rate"));
			lstrSundrybal.put("dr_amt", 0.00);
			// The bank's sundry balance includes the charges only when the currencies match.
			// Otherwise the charges are added in the lbBchg block.
			if (Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()) > 0
					&& ((mPayHdrMap.get("curr_code")).toString().equalsIgnoreCase(mPayHdrMap.get("curr_code__bc").toString()))) {
				lstrSundrybal.put("cr_amt", totNetAmt
						+ Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()));
			} else {
				lstrSundrybal.put("cr_amt", totNetAmt);
			}
			lstrSundrybal.put("adv_amt", 0.00);
			lstrSundrybal.put("contact_code", " ");
			errString = finCommon.gbf_sundrybal_upd(lstrSundrybal, conn);
			BaseLogger.log("3", getUserInfo(), null, "@V@1337 errString after gbf_sundrybal_upd called [" + errString + "]");
			if (errString != null && errString.trim().length() > 0) {
				return errString;
			}
			/* function for bank transaction log */

			lstrBanktranlog.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrBanktranlog.put("tran_ser", "M-PAY");
			lstrBanktranlog.put("tran_no", mPayHdrMap.get("tran_id"));
			lstrBanktranlog.put("bank_code", mPayHdrMap.get("bank_code"));
			lstrBanktranlog.put("ref_no", mPayHdrMap.get("ref_no"));
			lstrBanktranlog.put("ref_date", mPayHdrMap.get("ref_date"));
			lstrBanktranlog.put("ref_mode", mPayHdrMap.get("pay_mode"));
			// Uses the same currency rule as the sundry balance, so the bank log amount agrees
			// with the credit posted to the bank.
			if (Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()) > 0) {
				if (mPayHdrMap.get("curr_code").toString().equalsIgnoreCase(mPayHdrMap.get("curr_code__bc").toString())) {
					lstrBanktranlog.put("amount", totNetAmt
							+ Double.valueOf(mPayHdrMap.get("bank_charges") == null ? "0.00" : mPayHdrMap.get("bank_charges").toString()));
				} else {
					lstrBanktranlog.put("amount", totNetAmt);
				}
			} else {
				lstrBanktranlog.put("amount", totNetAmt);
			}
			lstrBanktranlog.put("tran_type", "P");
			lstrBanktranlog.put("site_code", mPayHdrMap.get("site_code"));
			lstrBanktranlog.put("acct_code", mPayHdrMap.get("acct_code__bal"));
			lstrBanktranlog.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));
			lstrBanktranlog.put("sundry_type", mPayHdrMap.get("sundry_type"));
			lstrBanktranlog.put("sundry_code", mPayHdrMap.get("sundry_code"));
			lstrBanktranlog.put("remarks", mPayHdrMap.get("remarks"));
			lstrBanktranlog.put("due_date", mPayHdrMap.get("tran_date"));
			lstrBanktranlog.put("exch_rate", mPayHdrMap.get("exch_rate"));
			errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
			BaseLogger.log("3", getUserInfo(), null, "1377@V@ errString after bankTranLogUpdate called [" + errString + "]");
			if (errString != null && errString.trim().length() > 0) {
				return errString;
			}
			// This is true only when bank charges are positive and the payment and charge
			// currencies differ. The charges then get their own GL credit, sundry balance and bank
			// log entry in the charge currency.
			if (lbBchg) {
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type", "B");
				lstrGltrace.put("sundry_code", mPayHdrMap.get("bank_code"));
				lstrGltrace.put("acct_code", mPayHdrMap.get("acct_code__bal"));
				lstrGltrace.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));
				lstrGltrace.put("emp_code", "");
				lstrGltrace.put("anal_code", "");
				lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code__bc"));
				lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate__bc"));
				lstrGltrace.put("dr_amt", 0.00);
				lstrGltrace.put("cr_amt", mPayHdrMap.get("bank_charges"));
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id", mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks", mPayHdrMap.get("remarks"));
				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@1409 errString after glTraceUpdate called [" + errString + "]");
				if (errString != null && errString.trim().length() > 0) {
					return errString;
				}

				// sundry balance update for the bank charges
				lstrSundrybal.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrSundrybal.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrSundrybal.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrSundrybal.put("site_code", mPayHdrMap.get("site_code"));
				lstrSundrybal.put("sundry_type", "B");
				lstrSundrybal.put("sundry_code", mPayHdrMap.get("bank_code"));
				lstrSundrybal.put("acct_code", mPayHdrMap.get("acct_code__bal"));
				lstrSundrybal.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));
				lstrSundrybal.put("curr_code", mPayHdrMap.get("curr_code__bc"));
				lstrSundrybal.put("exch_rate", mPayHdrMap.get("exch_rate__bc"));
				lstrSundrybal.put("dr_amt", 0.00);
				lstrSundrybal.put("cr_amt", mPayHdrMap.get("bank_charges"));
				lstrSundrybal.put("adv_amt", 0.00);
				lstrSundrybal.put("contact_code", " ");
				errString = finCommon.gbf_sundrybal_upd(lstrSundrybal, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ 1432 errString after gbf_sundrybal_upd called [" + errString + "]");
				if (errString != null && errString.trim().length() > 0) {
					return errString;
				}
				// function for bank transaction log update
				lstrBanktranlog.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrBanktranlog.put("tran_ser", "M-PAY");
				lstrBanktranlog.put("tran_no", mPayHdrMap.get("tran_id"));
				lstrBanktranlog.put("bank_code", mPayHdrMap.get("bank_code"));
				// The separate charges entry carries no reference number.
				lstrBanktranlog.put("ref_no", "");
				lstrBanktranlog.put("ref_date", mPayHdrMap.get("ref_date"));
				lstrBanktranlog.put("ref_mode", mPayHdrMap.get("pay_mode"));
				lstrBanktranlog.put("amount", mPayHdrMap.get("bank_charges"));
				lstrBanktranlog.put("tran_type", "P");
				lstrBanktranlog.put("site_code", mPayHdrMap.get("site_code"));
				lstrBanktranlog.put("acct_code", mPayHdrMap.get("acct_code__bal"));
				lstrBanktranlog.put("cctr_code", mPayHdrMap.get("cctr_code__bal"));
				lstrBanktranlog.put("sundry_type", mPayHdrMap.get("sundry_type"));
				lstrBanktranlog.put("sundry_code", mPayHdrMap.get("sundry_code"));
				lstrBanktranlog.put("remarks", mPayHdrMap.get("remarks"));
				lstrBanktranlog.put("due_date", mPayHdrMap.get("tran_date"));
				lstrBanktranlog.put("exch_rate", mPayHdrMap.get("exch_rate__bc"));
				errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@1458 errString after bankTranLogUpdate called [" + errString + "]");
				if (errString != null && errString.trim().length() > 0) {
					return errString;
				}

			}

			// A missing row or an edi_option of 0 skips the EDI step entirely.
			sql = "select edi_option from transetup where tran_window = 'w_misc_pay'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				lsEdiOption = rs.getInt("edi_option");
			}
			closeRsPstmt(rs, pstmt);

			BaseLogger.log("3", getUserInfo(), null, "@V@ lsEdiOption :-[" + lsEdiOption + "]");
			// These values are written into the caller's header map before the transaction XML is
			// built.
			if (lsEdiOption > 0) {
				/*
				 * updating the edi option flag values here
				 */
				mPayHdrMap.put("confirmed", "Y");
				mPayHdrMap.put("conf_date", tranDate);
				mPayHdrMap.put("emp_code__aprv", loginEmpCode);

				// Option 2 and any other positive option both end up returning the batch load
				// result. In the other branch a non-SUCCESS result reaches the final return
				// unchanged.
				if (lsEdiOption == 2) {
					CreateRCPXML createRCPXML = new CreateRCPXML("w_misc_pay", "tran_id");
					dataStr = createRCPXML.getTranXML(tranId, conn);

					BaseLogger.log("3", getUserInfo(), null, "dataStr 1273=[ " + dataStr + "]");

					Document ediDataDom = genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay", "0", xtraParams, conn);
					createRCPXML = null;
					e12CreateBatchLoad = null;
					if (errString != null && "SUCCESS".equals(errString)) {
						BaseLogger.log("3", getUserInfo(), null, "retString from batchload = [" + errString + "]");
					}
					return errString;
				} else {
					CreateRCPXML createRCPXML = new CreateRCPXML("w_misc_pay", "tran_id");
					dataStr = createRCPXML.getTranXML(tranId, conn);

					BaseLogger.log("3", getUserInfo(), null, "dataStr 1273=[ " + dataStr + "]");

					Document ediDataDom = genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay", "0", xtraParams, conn);
					createRCPXML = null;
					e12CreateBatchLoad = null;
					if (errString != null && "SUCCESS".equals(errString)) {
						BaseLogger.log("3", getUserInfo(), null, "retString from batchload = [" + errString + "]");
						return errString;
					}

					BaseLogger.log("3", getUserInfo(), null, "retString from batchload 1447[" + errString + "]");
				}

			}

		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfPostMiscPayHdr==>" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			// Closes whatever an early return or an exception left open; errors while closing are
			// only printed.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return errString;
	}

}
