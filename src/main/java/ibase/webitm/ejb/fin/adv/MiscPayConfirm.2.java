package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Stateless;

/**
 * Stateless action handler for confirming miscellaneous payments. The helper objects held in
 * fields carry no per-call data, and all per-call state is kept in local variables.
 */
@Stateless
public class MiscPayConfirm extends ActionHandlerEJB {
	E12GenericUtility genericUtility = new E12GenericUtility();
	FinCommon finCommon = new FinCommon();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

	/**
	 * Confirms the unconfirmed miscellaneous payment identified by tranId at siteCode. Each
	 * payment is locked, its detail total and bank balance are checked, and it is posted through
	 * either the supplier or the miscellaneous path depending on pay_type. The method returns an
	 * error message string, or the CONFSUCCES message when all steps pass. Any unexpected
	 * exception is rethrown as an ITMException.
	 */
	private String gbfRetrieveMiscPay(String tranId, String siteCode,
			Connection conn, String xtraParams) throws RemoteException,
			ITMException {
		BaseLogger.log("3", getUserInfo(), null,
				"gbfRetrieveMiscPay Called...........");

		String errString = "";
		String sql = "";
		String bankCode = "";
		String payType = "";
		String ignoreWarnings = "";
		String tranIDMiscPay = "";
		Timestamp tranDate = null;
		double netAmt = 0.0D;
		double totAmt = 0.0D;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		HashMap mPayHdrMap = new HashMap();
		Timestamp today = null;
		HashMap ldsHdrSuppPay = new HashMap();
		HashMap mPayDetMap = null;
		HashMap ldsDetSuppPayMap = null;
		ArrayList<String> tranIDList = new ArrayList<String>();
		ArrayList<HashMap> mPayDetList = new ArrayList<HashMap>();
		ArrayList<HashMap> ldsDetSuppPayList = new ArrayList<HashMap>();
		try {
			// Used only on the "P" pay-type path.
			PostSuppPay postsupppay = new PostSuppPay();

			today = new Timestamp(System.currentTimeMillis());

			SimpleDateFormat sdf = new SimpleDateFormat(
					this.genericUtility.getDBDateFormat());
			// Timestamp.valueOf accepts only the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" layout. The
			// database date format therefore has to produce a year-month-day string, or
			// IllegalArgumentException is raised and wrapped as an ITMException. This value is
			// replaced by the row's tran_date once a payment is locked.
			tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");
			BaseLogger.log("3", getUserInfo(), null,
					"479@ tranId[" + tranId + "]" + "tranDate[" + tranDate
							+ "]");

			// Both bounds take the same tranId, so this range matches only rows whose tran_id
			// equals it, and only unconfirmed ones at the given site. If nothing matches, the loop
			// never runs, errString stays empty and the method returns the CONFSUCCES message.
			sql = " select tran_id from misc_payment where tran_id \t>= ? and tran_id <= ? and  site_code =  ? and confirmed = 'N' order by tran_id asc ";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			pstmt.setString(2, tranId);
			pstmt.setString(3, siteCode);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				tranIDMiscPay = rs.getString("tran_id");
				tranIDList.add(tranIDMiscPay);
			}
			closeRsPstmt(rs, pstmt);

			BaseLogger.log("3", getUserInfo(), null,
					"494@ tranIDList[" + tranIDList.toString() + "]");

			// Every payment is locked, checked and posted on the same connection, so all of them
			// share that connection's transaction.
			for (int i = 0; i < tranIDList.size(); i++) {
				tranIDMiscPay = (String) tranIDList.get(i);

				BaseLogger.log("3", getUserInfo(), null,
						"499@tranIDMiscPay [" + tranIDMiscPay + "]");

				// lock the payment row using the syntax of the current database
				if (("db2".equalsIgnoreCase(CommonConstants.DB_NAME))
						|| ("mysql".equalsIgnoreCase(CommonConstants.DB_NAME)))

					sql = "select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment where tran_id = ? for update";
				else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME))
					sql = "select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment (updlock) where tran_id = ?";
				else {
					sql = "select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment where tran_id = ? for update nowait";
				}

				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranIDMiscPay);
				rs = pstmt.executeQuery();
				// The values from the locked row replace the siteCode argument and the
				// midnight-of-today tranDate. The balance check and the log that follow use the
				// payment's own site and transaction date.
				if (rs.next()) {
					tranIDMiscPay = checkNull(rs.getString("tran_id"));
					bankCode = checkNull(rs.getString("bank_code"));
					netAmt = rs.getDouble("net_amt");
					siteCode = checkNull(rs.getString("site_code"));
					tranDate = rs.getTimestamp("tran_date");
					payType = checkNull(rs.getString("pay_type"));
				}

				closeRsPstmt(rs, pstmt);
				BaseLogger.log("3", getUserInfo(), null, "526@ bankCode ["
						+ bankCode + "] netAmt [" + netAmt + "]" + "siteCode"
						+ siteCode + "]" + "tranDate[" + tranDate + "]"
						+ "payType[" + payType + "]");

				// An aggregate without GROUP BY always returns exactly one row, so totAmt is
				// overwritten on every pass. With no detail lines, SUM is NULL and getDouble reads
				// it as 0.0, which passes the negative check below.
				sql = "select sum(pay_amt) as lc_totamt from misc_paydet where tran_id =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranIDMiscPay);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					totAmt = rs.getDouble("lc_totamt");
				}
				closeRsPstmt(rs, pstmt);

				BaseLogger.log("3", getUserInfo(), null, "537@ totAmt ["
						+ totAmt + "]");

				// Only a negative detail total is rejected, and it is rejected before any posting.
				// A total of zero goes through.
				if (totAmt < 0.0D) {
					errString = itmDBAccessEJB.getErrorString("", "VTAMTMIS1",
							"", "", conn);
					return errString;
				}

				// The parameter is read on every pass of the loop under the "999999" key.
				ignoreWarnings = this.finCommon.getFinparams("999999",
						"IGNORE_WARNINGS", conn);
				// A missing, blank or "NULLFOUND" parameter value counts as "N", so by default the
				// bank balance check runs. Any value other than "N" skips the check.
				if ((ignoreWarnings == null)
						|| (ignoreWarnings.trim().length() == 0)
						|| ("NULLFOUND".equalsIgnoreCase(ignoreWarnings.trim())))
					ignoreWarnings = "N";
				if (ignoreWarnings.equalsIgnoreCase("N")) {
					// The check uses the header net_amt, not the detail total summed above. Any
					// non-blank result stops confirmation before posting.
					errString = this.finCommon.gbfBalChk(bankCode, siteCode,
							tranDate, netAmt, conn);
					if ((errString != null) && (errString.trim().length() > 0)) {
						return errString;
					}

				}

				// Pay type "P" goes to the supplier-payment posting with its own header and detail
				// shapes. Every other pay type, including an empty one, goes to the miscellaneous
				// posting.
				if ("P".equalsIgnoreCase(payType)) {
					// BANK, SITE A and ACCOUNTS are inner joins, so the payment needs a bank, a
					// site and a balance account to return a row. The "(+)" on SITE B keeps
					// payments without a billing site; their bill-site fields come back null.
					sql = "SELECT MISC_PAYMENT.TRAN_ID,MISC_PAYMENT.TRAN_TYPE,MISC_PAYMENT.TRAN_DATE,MISC_PAYMENT.SUNDRY_TYPE,MISC_PAYMENT.SUNDRY_CODE,MISC_PAYMENT.SITE_CODE, "
							+ "MISC_PAYMENT.FIN_ENTITY,MISC_PAYMENT.PAY_MODE,MISC_PAYMENT.BANK_CODE,  MISC_PAYMENT.REF_NO,MISC_PAYMENT.REF_DATE,MISC_PAYMENT.NET_AMT,  "
							+ "MISC_PAYMENT.CURR_CODE,MISC_PAYMENT.NET_AMT__BC,MISC_PAYMENT.AUTO_PAID,  MISC_PAYMENT.ACCT_CODE__BAL,MISC_PAYMENT.CCTR_CODE__BAL,  "
							+ "MISC_PAYMENT.BANK_CHARGES,MISC_PAYMENT.CURR_CODE__BC,  MISC_PAYMENT.ACCT_CODE__BC,MISC_PAYMENT.CCTR_CODE__BC, MISC_PAYMENT.ACCT_CODE__CF,MISC_PAYMENT.CCTR_CODE__CF, "
							+ "MISC_PAYMENT.DIFF_AMT__EXCH,MISC_PAYMENT.REMARKS,MISC_PAYMENT.CONFIRMED, MISC_PAYMENT.CONF_DATE,MISC_PAYMENT.EMP_CODE__APRV,MISC_PAYMENT.CHG_DATE, MISC_PAYMENT.CHG_USER,"
							+ "MISC_PAYMENT.CHG_TERM,BANK.BANK_NAME,A.DESCR, ACCOUNTS.DESCR,MISC_PAYMENT.EXCH_RATE,MISC_PAYMENT.EXCH_RATE__BC, MISC_PAYMENT.CHQ_NAME, 0 as balance,"
							+ " FN_GETBANKTRANID(MISC_PAYMENT.SITE_CODE,'M-PAY',MISC_PAYMENT.TRAN_ID) as banktran_log_tran_id, "
							+ "MISC_PAYMENT.TAX_CHAP,MISC_PAYMENT.TAX_CLASS,  MISC_PAYMENT.TAX_ENV,MISC_PAYMENT.TAX_AMT,MISC_PAYMENT.TAX_DATE,MISC_PAYMENT.EFF_DATE,  "
							+ "FN_SUNDRY_NAME(misc_payment.sundry_type,misc_payment.sundry_code,'') as sundry_name, MISC_PAYMENT.SITE_CODE__BILL,B.DESCR,MISC_PAYMENT.PAY_TYPE "
							+ " FROM MISC_PAYMENT,BANK,SITE A,ACCOUNTS,SITE B "
							+ " WHERE ( MISC_PAYMENT.BANK_CODE = BANK.BANK_CODE )  AND  ( MISC_PAYMENT.SITE_CODE = A.SITE_CODE ) "
							+ " AND  ( MISC_PAYMENT.SITE_CODE__BILL = B.SITE_CODE (+) ) "
							+ " AND ( MISC_PAYMENT.ACCT_CODE__BAL = ACCOUNTS.ACCT_CODE ) and "
							+ " ( ( misc_payment.tran_id = ? ) )  ";

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDMiscPay);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						ldsHdrSuppPay = new HashMap();
						ldsHdrSuppPay.put("tran_id", checkNull(rs
								.getString("tran_id")));
						ldsHdrSuppPay.put("tran_type", checkNull(rs
								.getString("tran_type")));
						ldsHdrSuppPay.put("tran_date", rs
								.getTimestamp("tran_date"));
						ldsHdrSuppPay.put("sundry_type", checkNull(rs
								.getString("sundry_type")));
						ldsHdrSuppPay.put("sundry_code", checkNull(rs
								.getString("sundry_code")));
						ldsHdrSuppPay.put("site_code", checkNull(rs
								.getString("site_code")));
						ldsHdrSuppPay.put("fin_entity", checkNull(rs
								.getString("fin_entity")));
						ldsHdrSuppPay.put("pay_mode", checkNull(rs
								.getString("pay_mode")));
						ldsHdrSuppPay.put("bank_code", checkNull(rs
								.getString("bank_code")));
						ldsHdrSuppPay.put("ref_no", checkNull(rs
								.getString("ref_no")));
						ldsHdrSuppPay.put("ref_date", rs
								.getTimestamp("ref_date"));
						ldsHdrSuppPay.put("bank_charges", rs
								.getDouble("bank_charges"));
						ldsHdrSuppPay.put("curr_code__bc", checkNull(rs
								.getString("curr_code__bc")));
						ldsHdrSuppPay
								.put("net_amt", rs.getDouble("net_amt"));
						ldsHdrSuppPay.put("curr_code", checkNull(rs
								.getString("curr_code")));
						ldsHdrSuppPay.put("net_amt__bc", rs
								.getDouble("net_amt__bc"));
						ldsHdrSuppPay.put("auto_paid", checkNull(rs
								.getString("auto_paid")));
						ldsHdrSuppPay.put("acct_code__bal", checkNull(rs
								.getString("acct_code__bal")));
						ldsHdrSuppPay.put("cctr_code__bal", checkNull(rs
								.getString("cctr_code__bal")));
						ldsHdrSuppPay.put("acct_code__bc", checkNull(rs
								.getString("acct_code__bc")));
						ldsHdrSuppPay.put("cctr_code__bc", checkNull(rs
								.getString("cctr_code__bc")));
						ldsHdrSuppPay.put("acct_code__cf", checkNull(rs
								.getString("acct_code__cf")));
						ldsHdrSuppPay.put("cctr_code__cf", checkNull(rs
								.getString("cctr_code__cf")));
						ldsHdrSuppPay.put("diff_amt__exch", rs
								.getDouble("diff_amt__exch"));
						ldsHdrSuppPay.put("remarks", checkNull(rs
								.getString("remarks")));
						ldsHdrSuppPay.put("confirmed", checkNull(rs
								.getString("confirmed")));
						ldsHdrSuppPay.put("conf_date", rs
								.getTimestamp("conf_date"));
						ldsHdrSuppPay.put("emp_code__aprv", checkNull(rs
								.getString("emp_code__aprv")));
						ldsHdrSuppPay.put("bank_name", checkNull(rs
								.getString("bank_name")));
						ldsHdrSuppPay.put("exch_rate", rs
								.getDouble("exch_rate"));
						ldsHdrSuppPay.put("exch_rate__bc", rs
								.getDouble("exch_rate__bc"));
						ldsHdrSuppPay.put("chq_name", checkNull(rs
								.getString("chq_name")));
						ldsHdrSuppPay.put("balance", rs.getDouble("balance"));
						ldsHdrSuppPay.put("banktran_log_tran_id", checkNull(rs
								.getString("banktran_log_tran_id")));
						ldsHdrSuppPay.put("tax_chap", checkNull(rs
								.getString("tax_chap")));
						ldsHdrSuppPay.put("tax_class", checkNull(rs
								.getString("tax_class")));
						ldsHdrSuppPay.put("tax_env", checkNull(rs
								.getString("tax_env")));
						ldsHdrSuppPay.put("tax_amt", rs.getDouble("tax_amt"));
						ldsHdrSuppPay.put("tax_date", rs
								.getTimestamp("tax_date"));
						ldsHdrSuppPay.put("eff_date", rs
								.getTimestamp("eff_date"));
						ldsHdrSuppPay.put("sundry_name", checkNull(rs
								.getString("sundry_name")));
						ldsHdrSuppPay.put("site_code__bill", checkNull(rs
								.getString("site_code__bill")));
						ldsHdrSuppPay.put("pay_type", checkNull(rs
								.getString("pay_type")));
					}
					// The variables are nulled after closing, so the finally block does not try to
					// close these two again.
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					
					// The detail query and the supplier posting are keyed by the tran_id read back
					// from the header map, not by the method argument.
					tranId = (String) ldsHdrSuppPay.get("tran_id");
					BaseLogger.log("3", getUserInfo(), null, "@V@ ldsHdrSuppPay["
							+ ldsHdrSuppPay.toString() + "]" + "tranId[" + tranId
							+ "]");

					// The inner joins to misc_payables on tran_ser and vouch_no = ref_no mean only
					// detail lines with a matching payable reach the posting. The "(+)" on
					// accounts keeps lines whose AP account has no accounts row.
					sql = "select  MISC_PAYDET.tran_id,MISC_PAYDET.tran_ser,MISC_PAYDET.vouch_no,MISC_PAYDET.vouch_date,MISC_PAYDET.net_amt,MISC_PAYDET.pay_amt,"
							+ "MISC_PAYDET.curr_code,MISC_PAYDET.diff_amt__exch,MISC_PAYDET.acct_code__ap,MISC_PAYDET.cctr_code__ap,MISC_PAYDET.sundry_type,MISC_PAYDET.sundry_code,"
							+ "MISC_PAYDET.bank_charges,MISC_PAYDET.exch_rate__vouch,MISC_PAYDET.stan_code,MISC_PAYDET.tax_chap,MISC_PAYDET.tax_class,MISC_PAYDET.tax_env,"
							+ "MISC_PAYDET.net_pay_amt,MISC_PAYDET.tax_amt,MISC_PAYDET.line_no,MISC_PAYABLES.bill_no,MISC_PAYABLES.bill_date,MISC_PAYABLES.due_date,"
							+ "MISC_PAYDET.exch_rate,MISC_PAYMENT.site_code__bill "
							+ "from misc_paydet,accounts,misc_payables,MISC_PAYMENT WHERE ( MISC_PAYDET.ACCT_CODE__AP = ACCOUNTS.ACCT_CODE (+))"
							+ "AND ( MISC_PAYABLES.TRAN_SER = MISC_PAYDET.TRAN_SER ) AND (  MISC_PAYABLES.REF_NO = MISC_PAYDET.VOUCH_NO ) "
							+ "and (misc_paydet.tran_id  = MISC_PAYMENT.tran_id)AND  ( misc_paydet.tran_id = ? ) ";

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						ldsDetSuppPayMap = new HashMap();
						ldsDetSuppPayMap.put("tran_id", checkNull(rs
								.getString("tran_id")));
						ldsDetSuppPayMap.put("tran_ser", checkNull(rs
								.getString("tran_ser")));
						ldsDetSuppPayMap.put("vouch_no", checkNull(rs
								.getString("vouch_no")));
						ldsDetSuppPayMap.put("vouch_date", rs
								.getTimestamp("vouch_date"));
						ldsDetSuppPayMap
								.put("net_amt", rs.getDouble("net_amt"));
						ldsDetSuppPayMap
								.put("pay_amt", rs.getDouble("pay_amt"));
						ldsDetSuppPayMap.put("curr_code", rs
								.getString("curr_code"));
						ldsDetSuppPayMap.put("diff_amt__exch", rs
								.getDouble("diff_amt__exch"));
						ldsDetSuppPayMap.put("acct_code__ap", checkNull(rs
								.getString("acct_code__ap")));
						ldsDetSuppPayMap.put("cctr_code__ap", checkNull(rs
								.getString("cctr_code__ap")));
						ldsDetSuppPayMap.put("sundry_type", checkNull(rs
								.getString("sundry_type")));
						ldsDetSuppPayMap.put("sundry_code", checkNull(rs
								.getString("sundry_code")));
						ldsDetSuppPayMap.put("bank_charges", checkNull(rs
								.getString("bank_charges")));
						ldsDetSuppPayMap.put("exch_rate__vouch", rs
								.getDouble("exch_rate__vouch"));
						ldsDetSuppPayMap.put("stan_code", checkNull(rs
								.getString("stan_code")));
						ldsDetSuppPayMap.put("tax_chap", checkNull(rs
								.getString("tax_chap")));
						ldsDetSuppPayMap.put("tax_class", checkNull(rs
								.getString("tax_class")));
						ldsDetSuppPayMap.put("tax_env", checkNull(rs
								.getString("tax_env")));
						ldsDetSuppPayMap.put("net_pay_amt", rs
								.getDouble("net_pay_amt"));
						ldsDetSuppPayMap.put("tax_amt", rs
								.getDouble("tax_amt"));
						ldsDetSuppPayMap
								.put("line_no", rs.getInt("line_no"));
						ldsDetSuppPayMap.put("bill_no", checkNull(rs
								.getString("bill_no")));
						ldsDetSuppPayMap.put("bill_date", rs
								.getTimestamp("bill_date"));
						ldsDetSuppPayMap.put("due_date", rs
								.getTimestamp("due_date"));
						ldsDetSuppPayMap
								.put("exch_rate", rs.getDouble("exch_rate"));
						ldsDetSuppPayMap.put("site_code__bill", checkNull(rs
								.getString("site_code__bill")));
						ldsDetSuppPayList.add(ldsDetSuppPayMap);
					}
					closeRsPstmt(rs, pstmt);

					BaseLogger.log("3", getUserInfo(), null,
							"@V@ ldsDetSuppPayList.size :- ["
									+ ldsDetSuppPayList.toString() + "]");

					// The returned string is only examined after the loop. An empty string means
					// the posting reported no error.
					errString = postsupppay
							.gbfPostSuppPay(tranId, ldsHdrSuppPay,
									ldsDetSuppPayList, xtraParams, conn);

					BaseLogger.log("3", getUserInfo(), null, "@V@ errString 701:- ["
							+ errString + "]");
					
				} else {

					// The inner joins to bank, site and accounts require all three to exist for
					// the header row to be returned.
					sql = "SELECT  misc_payment.tran_id ,misc_payment.tran_type ,misc_payment.tran_date ,misc_payment.sundry_type ,"
							+ "misc_payment.sundry_code ,misc_payment.site_code ,misc_payment.fin_entity ,misc_payment.pay_mode ,misc_payment.bank_code ,"
							+ "misc_payment.ref_no ,misc_payment.ref_date ,misc_payment.net_amt ,misc_payment.curr_code ,misc_payment.net_amt__bc ,"
							+ "misc_payment.auto_paid ,misc_payment.acct_code__bal ,misc_payment.cctr_code__bal ,misc_payment.bank_charges ,"
							+ "misc_payment.curr_code__bc ,misc_payment.acct_code__bc ,misc_payment.cctr_code__bc ,misc_payment.acct_code__cf ,"
							+ "misc_payment.cctr_code__cf ,misc_payment.diff_amt__exch ,misc_payment.remarks ,misc_payment.confirmed ,misc_payment.conf_date ,"
							+ "misc_payment.emp_code__aprv ,misc_payment.chg_date ,misc_payment.chg_user ,misc_payment.chg_term ,bank.bank_name ,site.descr ,"
							+ "accounts.descr ,misc_payment.exch_rate ,misc_payment.exch_rate__bc ,"
							+ "misc_payment.chq_name ,0 as balance,FN_GETBANKTRANID(MISC_PAYMENT.SITE_CODE,'M-PAY',MISC_PAYMENT.TRAN_ID) as banktran_log_tran_id,"
							+ "misc_payment.tax_chap ,misc_payment.tax_class ,misc_payment.tax_env ,"
							+ "misc_payment.tax_amt ,misc_payment.tax_date ,FN_SUNDRY_NAME(misc_payment.sundry_type,misc_payment.sundry_code,'') as sundry_name,"
							+ "misc_payment.eff_date ,misc_payment.parent__tran_id ,net_amt__bc +  (bank_charges * exch_rate__bc) as chq_amt,"
							+ "misc_payment.discount_amt ,misc_payment.amt_option ,misc_payment.wf_status ,misc_payment.osbc_by ,"
							+ "misc_payment.bank_code__ben ,"
							+ "misc_payment.emp_code__submit ,misc_payment.submit_date ,"
							+ "misc_payment.no_comments ,misc_payment.no_attachments ,"
							+ "misc_payment.add_date ,misc_payment.add_user ,misc_payment.add_term,misc_payment.wf_status "
							+ "FROM misc_payment ,bank ,site ,accounts WHERE ( misc_payment.bank_code "
							+ "= bank.bank_code ) and ( misc_payment.site_code = site.site_code ) and ( "
							+ "misc_payment.acct_code__bal = accounts.acct_code ) and ( ( misc_payment.tran_id "
							+ "= ? ) )   ";

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDMiscPay);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						mPayHdrMap = new HashMap();
						mPayHdrMap.put("tran_id", checkNull(rs
								.getString("tran_id")));
						mPayHdrMap.put("tran_type", checkNull(rs
								.getString("tran_type")));
						mPayHdrMap.put("tran_date", rs
								.getTimestamp("tran_date"));
						mPayHdrMap.put("sundry_type", checkNull(rs
								.getString("sundry_type")));
						mPayHdrMap.put("sundry_code", checkNull(rs
								.getString("sundry_code")));
						mPayHdrMap.put("site_code", checkNull(rs
								.getString("site_code")));
						mPayHdrMap.put("fin_entity", checkNull(rs
								.getString("fin_entity")));
						mPayHdrMap.put("pay_mode", checkNull(rs
								.getString("pay_mode")));
						mPayHdrMap.put("bank_code", checkNull(rs
								.getString("bank_code")));
						mPayHdrMap
								.put("ref_no", checkNull(rs.getString("ref_no")));
						mPayHdrMap.put("ref_date", rs
								.getTimestamp("ref_date"));
						mPayHdrMap.put("net_amt", rs.getDouble("net_amt"));
						mPayHdrMap.put("curr_code", checkNull(rs
								.getString("curr_code")));
						mPayHdrMap.put("net_amt__bc", rs
								.getDouble("net_amt__bc"));
						mPayHdrMap.put("auto_paid", checkNull(rs
								.getString("auto_paid")));
						mPayHdrMap.put("acct_code__bal", checkNull(rs
								.getString("acct_code__bal")));
						mPayHdrMap.put("cctr_code__bal", rs
								.getString("cctr_code__bal"));
						mPayHdrMap
								.put("bank_charges", rs.getDouble("bank_charges"));
						mPayHdrMap.put("curr_code__bc", checkNull(rs
								.getString("curr_code__bc")));
						mPayHdrMap.put("acct_code__bc", checkNull(rs
								.getString("acct_code__bc")));
						mPayHdrMap.put("cctr_code__bc", checkNull(rs
								.getString("cctr_code__bc")));
						mPayHdrMap.put("acct_code__cf", checkNull(rs
								.getString("acct_code__cf")));
						mPayHdrMap.put("cctr_code__cf", checkNull(rs
								.getString("cctr_code__cf")));
						mPayHdrMap.put("diff_amt__exch", rs
								.getDouble("diff_amt__exch"));
						mPayHdrMap.put("remarks", checkNull(rs
								.getString("remarks")));
						mPayHdrMap.put("confirmed", checkNull(rs
								.getString("confirmed")));
						mPayHdrMap.put("conf_date", rs
								.getTimestamp("conf_date"));
						mPayHdrMap.put("emp_code__aprv", checkNull(rs
								.getString("emp_code__aprv")));
						mPayHdrMap
								.put("chg_date", rs.getTimestamp("chg_date"));
						mPayHdrMap.put("chg_user", checkNull(rs
								.getString("chg_user")));
						mPayHdrMap.put("chg_term", checkNull(rs
								.getString("chg_term")));
						mPayHdrMap.put("exch_rate", rs
								.getDouble("exch_rate"));
						mPayHdrMap.put("exch_rate__bc", rs
								.getDouble("exch_rate__bc"));
						mPayHdrMap.put("chq_name", checkNull(rs
								.getString("chq_name")));
						mPayHdrMap.put("tax_chap", checkNull(rs
								.getString("tax_chap")));
						mPayHdrMap.put("tax_class", checkNull(rs
								.getString("tax_class")));
						mPayHdrMap.put("tax_env", checkNull(rs
								.getString("tax_env")));
						mPayHdrMap.put("tax_amt", rs.getDouble("tax_amt"));
						mPayHdrMap.put("tax_date", rs
								.getTimestamp("tax_date"));
						mPayHdrMap.put("eff_date", rs
								.getTimestamp("eff_date"));
						mPayHdrMap.put("parent__tran_id", checkNull(rs
								.getString("parent__tran_id")));
						mPayHdrMap.put("emp_code__submit", checkNull(rs
								.getString("emp_code__submit")));
						mPayHdrMap.put("submit_date", rs
								.getTimestamp("submit_date"));
						mPayHdrMap.put("no_comments", checkNull(rs
								.getString("no_comments")));
						mPayHdrMap.put("no_attachments", checkNull(rs
								.getString("no_attachments")));
						mPayHdrMap.put("add_date", rs
								.getTimestamp("add_date"));
						mPayHdrMap.put("add_user", checkNull(rs
								.getString("add_user")));
						mPayHdrMap.put("add_term", checkNull(rs
								.getString("add_term")));
						mPayHdrMap.put("wf_status", checkNull(rs
								.getString("wf_status")));
					}
					closeRsPstmt(rs, pstmt);
					
					// The detail query and gbfPostMiscPay are keyed by the tran_id read back from
					// the header map.
					tranId = (String) mPayHdrMap.get("tran_id");

					BaseLogger.log("3", getUserInfo(), null, "@V@ mPayHdrMap.size :- ["
							+ mPayHdrMap.toString() + "]" + "tranId["+tranId+"]");

					// As in the supplier path, detail lines need a matching misc_payables row on
					// tran_ser and vouch_no = ref_no to be included. The accounts join is outer,
					// so a missing AP account does not drop the line.
					sql = "SELECT  misc_paydet.tran_id ,misc_paydet.tran_ser ,misc_paydet.vouch_no"
							+ " ,misc_paydet.vouch_date ,misc_paydet.net_amt ,misc_paydet.pay_amt"
							+ " ,misc_paydet.curr_code ,misc_paydet.diff_amt__exch ,misc_paydet.acct_code__ap"
							+ " ,misc_paydet.cctr_code__ap ,accounts.descr ,misc_paydet.sundry_type"
							+ " ,misc_paydet.sundry_code ,misc_paydet.instr_no ,misc_paydet.instr_date"
							+ " ,misc_paydet.bank_charges ,misc_paydet.exch_rate__vouch ,misc_paydet.drawn_at"
							+ " ,misc_paydet.stan_code ,misc_paydet.tax_chap ,misc_paydet.tax_class"
							+ " ,misc_paydet.tax_env ,misc_paydet.net_pay_amt ,misc_paydet.tax_amt "
							+ ",misc_paydet.line_no ,misc_payables.bill_no ,misc_payables.bill_date "
							+ ",misc_paydet.discount ,misc_paydet.discount_amt ,misc_paydet.acct_code__disc "
							+ ",misc_paydet.cctr_code__disc ,misc_paydet.exch_rate FROM misc_paydet "
							+ " misc_paydet,accounts  accounts,misc_payables  misc_payables WHERE ( "
							+ "misc_payables.tran_ser = misc_paydet.tran_ser ) and ( "
							+ "misc_payables.ref_no = misc_paydet.vouch_no ) and ( "
							+ "misc_paydet.acct_code__ap=accounts.acct_code(+)) and ( ( misc_paydet.tran_id = ? ) )   ";

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						mPayDetMap = new HashMap();
						mPayDetMap.put("tran_id", checkNull(rs
								.getString("tran_id")));
						mPayDetMap.put("tran_ser", checkNull(rs
								.getString("tran_ser")));
						mPayDetMap.put("vouch_no", rs.getString("vouch_no"));
						mPayDetMap.put("vouch_date", rs
								.getTimestamp("vouch_date"));
						mPayDetMap.put("net_amt", rs.getDouble("net_amt"));
						mPayDetMap.put("pay_amt", rs.getDouble("pay_amt"));
						mPayDetMap.put("curr_code", checkNull(rs
								.getString("curr_code")));
						mPayDetMap.put("diff_amt__exch", rs
								.getDouble("diff_amt__exch"));
						mPayDetMap.put("acct_code__ap", checkNull(rs
								.getString("acct_code__ap")));
						mPayDetMap.put("cctr_code__ap", checkNull(rs
								.getString("cctr_code__ap")));
						mPayDetMap.put("sundry_type", checkNull(rs
								.getString("sundry_type")));
						mPayDetMap.put("sundry_code", checkNull(rs
								.getString("sundry_code")));
						mPayDetMap.put("instr_no", checkNull(rs
								.getString("instr_no")));
						mPayDetMap.put("instr_date", rs
								.getTimestamp("instr_date"));
						mPayDetMap.put("bank_charges", rs
								.getDouble("bank_charges"));
						mPayDetMap.put("exch_rate__vouch", rs
								.getDouble("exch_rate__vouch"));
						mPayDetMap.put("drawn_at", checkNull(rs
								.getString("drawn_at")));
						mPayDetMap.put("stan_code", checkNull(rs
								.getString("stan_code")));
						mPayDetMap.put("tax_chap", checkNull(rs
								.getString("tax_chap")));
						mPayDetMap.put("tax_class", checkNull(rs
								.getString("tax_class")));
						mPayDetMap.put("tax_env", checkNull(rs
								.getString("tax_env")));
						mPayDetMap.put("net_pay_amt", rs
								.getDouble("net_pay_amt"));
						mPayDetMap.put("tax_amt", rs.getDouble("tax_amt"));
						mPayDetMap.put("line_no", rs.getInt("line_no"));
						mPayDetMap.put("bill_no", checkNull(rs
								.getString("bill_no")));
						mPayDetMap.put("bill_date", rs
								.getTimestamp("bill_date"));
						mPayDetMap.put("discount", rs.getDouble("discount"));
						mPayDetMap.put("bill_no", checkNull(rs
								.getString("bill_no")));
						mPayDetMap.put("bill_date", rs
								.getTimestamp("bill_date"));
						mPayDetMap.put("discount", rs.getDouble("discount"));
						mPayDetList.add(mPayDetMap);
						BaseLogger.log("3", getUserInfo(), null,
								"@V@ mPayDetList 838:-[" + mPayDetList.toString() + "]");

					}
					closeRsPstmt(rs, pstmt);
					
					errString = gbfPostMiscPay(tranId, mPayHdrMap, mPayDetList,conn, xtraParams);
					BaseLogger.log("3", getUserInfo(), null,
							"@V@ errString return afteer gbfPostMiscPay 843:- ["+ errString + "]");

				}
			}
			// A non-blank string from either posting is passed back to the caller as the business
			// error. Only a blank result leads to the success message.
			if ((errString != null) && (errString.trim().length() != 0)) {
				return errString;
			}
			// The success text is looked up as a message code through the same call used for
			// errors, so callers receive a message string in both cases.
			errString = itmDBAccessEJB.getErrorString("", "CONFSUCCES", "", "",
					conn);

			return errString;
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,
					"Exception in catch gbfRetrieveMiscPay==>" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			// The early returns and the exception path all pass through here. closeRsPstmt does
			// not null the variables, so a statement may be closed twice. Under JDBC, closing an
			// already closed ResultSet or Statement has no effect.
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
	}
}
