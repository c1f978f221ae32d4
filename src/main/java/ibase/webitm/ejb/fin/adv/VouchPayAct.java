/*
 * Turns the outstanding amount of a confirmed misc voucher's payable into a confirmed M-PAY
 * payment on the caller's connection. actionPay reads the voucher, then locks and measures its
 * payable. It resolves the bank's balance account, the site's entity and a new payment id. It then
 * inserts the payment header and its one detail line, and posts GL trace, sundry balance and bank
 * log rows through FinCommon before raising the payable's adjusted amount. Failed checks and
 * posting calls return early with a message. The finally block decides commit or rollback from
 * that message, so the order of the steps and of the early returns decides what is kept.
 */
package ibase.webitm.ejb.fin.adv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.Stateless;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

/**
 * Pays a voucher of the given type on the caller's connection.
 */
@Stateless
public class VouchPayAct extends ActionHandlerEJB {

	/**
	 * Pays what is outstanding on the misc_payables row of the voucher (tran_ser tranType, ref_no
	 * tranId) from the voucher's bank: a confirmed M-PAY misc_payment with one misc_paydet line is
	 * written and posted as MiscPayConf and PostSuppPay post a payment (party debited, bank
	 * credited, sundry balances, bank log, payable adjusted), then checked with checkGlTranDrCr.
	 * The caller's connection is committed on success and rolled back on any message. With
	 * isPreview the payment is built and posted the same way, its XML (CreateRCPXML) is returned
	 * and everything is rolled back.
	 */
	public String actionPay(String tranId, String xtraParams, String tranType, boolean isPreview, Connection conn) throws ITMException
	{
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		FinCommon finCommon = new FinCommon();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// errString is both the method's result and the value the finally block reads to choose
		// between commit and rollback.
		String sql = "", errString = "", payTranId = "";
		String confirmed = "", bankCode = "", payMode = "", siteCode = "", remarks = "";
		String sundryType = "", sundryCode = "", acctCodeAp = "", cctrCodeAp = "", currCode = "", finEntity = "";
		String acctCodeBal = "", cctrCodeBal = "", keyString = "";
		double totAmt = 0.0, adjAmt = 0.0, holdAmt = 0.0, exchRate = 0.0, payAmt = 0.0;
		Timestamp vouchDate = null;
		boolean found = false;
		try
		{
			// loginCode names the user for messages and the chg_user columns, termId fills
			// chg_term, and loginEmpCode is recorded as the payment's approver.
			String userId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
			String termId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
			String loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			BaseLogger.log("3", getUserInfo(), null, "VouchPayAct tranId[" + tranId + "] tranType[" + tranType + "] isPreview[" + isPreview + "]");

			sql = "select confirmed, bank_code, pay_mode, site_code, remarks from misc_voucher where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// Only the first matching voucher row is read.
			if(rs.next())
			{
				found = true;
				confirmed = E12GenericUtility.checkNull(rs.getString("confirmed"));
				bankCode = E12GenericUtility.checkNull(rs.getString("bank_code"));
				payMode = E12GenericUtility.checkNull(rs.getString("pay_mode"));
				siteCode = E12GenericUtility.checkNull(rs.getString("site_code"));
				remarks = E12GenericUtility.checkNull(rs.getString("remarks"));
			}
			closeRsPstmt(rs, pstmt);
			// Nothing has been written yet when a missing voucher is reported with VTLCKERR.
			if(!found)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", userId, "", conn);
				return errString;
			}
			// The comparison ignores case, so only Y or y lets the payment go on; any other value
			// returns VTVOUNCONF.
			if(!"Y".equalsIgnoreCase(confirmed))
			{
				errString = itmDBAccessEJB.getErrorString("", "VTVOUNCONF", userId, "", conn);
				return errString;
			}

			// The payable is locked so that two payments of one voucher cannot both pass the
			// outstanding check.
			sql = "select ref_date, sundry_type, sundry_code, acct_code, cctr_code, curr_code, exch_rate, tot_amt, adj_amt, hold_amt from misc_payables where tran_ser = ? and ref_no = ? for update";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranType);
			pstmt.setString(2, tranId);
			rs = pstmt.executeQuery();
			// With no matching payable row every amount stays 0.0, so the outstanding check below
			// returns VTVOUPAID.
			if(rs.next())
			{
				vouchDate = rs.getTimestamp("ref_date");
				sundryType = E12GenericUtility.checkNull(rs.getString("sundry_type"));
				sundryCode = E12GenericUtility.checkNull(rs.getString("sundry_code"));
				acctCodeAp = E12GenericUtility.checkNull(rs.getString("acct_code"));
				cctrCodeAp = E12GenericUtility.checkNull(rs.getString("cctr_code"));
				currCode = E12GenericUtility.checkNull(rs.getString("curr_code"));
				exchRate = rs.getDouble("exch_rate");
				totAmt = rs.getDouble("tot_amt");
				adjAmt = rs.getDouble("adj_amt");
				holdAmt = rs.getDouble("hold_amt");
			}
			closeRsPstmt(rs, pstmt);
			// Outstanding is total less adjusted less held, as MiscPayConf checks it.
			payAmt = totAmt - adjAmt - holdAmt;
			if(payAmt <= 0)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTVOUPAID", userId, "", conn);
				return errString;
			}

			// The bank's balance account and cost centre are the ones credited by the postings
			// below; an unknown bank stops with VTVOUBANK.
			sql = "select acct_code__bal, cctr_code__bal from bank where bank_code = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, bankCode);
			rs = pstmt.executeQuery();
			found = false;
			if(rs.next())
			{
				found = true;
				acctCodeBal = E12GenericUtility.checkNull(rs.getString("acct_code__bal"));
				cctrCodeBal = E12GenericUtility.checkNull(rs.getString("cctr_code__bal"));
			}
			closeRsPstmt(rs, pstmt);
			if(!found)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTVOUBANK", userId, "", conn);
				return errString;
			}

			// A missing site row raises no error, and fin_entity keeps its initial value in every
			// row written below.
			sql = "select fin_entity from site where site_code = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, siteCode);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				finEntity = E12GenericUtility.checkNull(rs.getString("fin_entity"));
			}
			closeRsPstmt(rs, pstmt);

			// The window name is compared in upper case, so a row stored as w_misc_pay also
			// matches.
			sql = "select key_string from transetup where upper(tran_window) = 'W_MISC_PAY'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				keyString = E12GenericUtility.checkNull(rs.getString("key_string"));
			}
			closeRsPstmt(rs, pstmt);
			Timestamp today = new Timestamp(System.currentTimeMillis());
			// tranDate is today cut to midnight: a call at 14:05 gives that day at 00:00:00. It
			// dates the payment and every posting, while today keeps the time for the audit and
			// confirmation columns.
			Timestamp tranDate = Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd").format(today) + " 00:00:00");
			// The generator receives site_code and tran_date in the application's date format to
			// fill the parts of the key string.
			String xmlValues = "<?xml version=\"1.0\"?><Root><Detail1><site_code>" + siteCode + "</site_code><tran_date>"
					+ new SimpleDateFormat(genericUtility.getApplDateFormat()).format(today) + "</tran_date></Detail1></Root>";
			payTranId = new TransIDGenerator(xmlValues, userId, "").generateTranSeqID("M-PAY", "tran_id", keyString, conn);
			// A failed generation shows as null or as text containing ERROR; both are reported as
			// VTTRANID.
			if(payTranId == null || payTranId.indexOf("ERROR") > -1)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTTRANID", userId, "", conn);
				return errString;
			}
			BaseLogger.log("3", getUserInfo(), null, "VouchPayAct payment [" + payTranId + "] amount [" + payAmt + "]");

			// The header is written already confirmed as type P, with conf_date set to the current
			// time, so no separate confirmation step follows.
			sql = "insert into misc_payment (tran_id, tran_date, tran_type, sundry_type, sundry_code, site_code, fin_entity, pay_mode, bank_code, net_amt, net_amt__bc, curr_code, exch_rate, acct_code__bal, cctr_code__bal, remarks, confirmed, conf_date, emp_code__aprv, chg_user, chg_date, chg_term) "
					+ "values (?, ?, 'P', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y', ?, ?, ?, ?, ?)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, payTranId);
			pstmt.setTimestamp(2, tranDate);
			pstmt.setString(3, sundryType);
			pstmt.setString(4, sundryCode);
			pstmt.setString(5, siteCode);
			pstmt.setString(6, finEntity);
			pstmt.setString(7, payMode);
			pstmt.setString(8, bankCode);
			pstmt.setDouble(9, payAmt);
			// The base-currency net amount is the payment times the voucher's rate: 500 at a rate
			// of 80 gives 40000.
			pstmt.setDouble(10, payAmt * exchRate);
			pstmt.setString(11, currCode);
			pstmt.setDouble(12, exchRate);
			pstmt.setString(13, acctCodeBal);
			pstmt.setString(14, cctrCodeBal);
			// The payment's remarks name the voucher; the voucher's own remarks go only to the
			// bank log below.
			pstmt.setString(15, "Against voucher no. : " + tranId);
			pstmt.setTimestamp(16, today);
			pstmt.setString(17, loginEmpCode);
			pstmt.setString(18, userId);
			pstmt.setTimestamp(19, today);
			pstmt.setString(20, termId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			sql = "insert into misc_paydet (tran_id, line_no, tran_ser, vouch_no, vouch_date, net_amt, pay_amt, curr_code, exch_rate__vouch, acct_code__ap, cctr_code__ap, sundry_type, sundry_code) values (?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, payTranId);
			pstmt.setString(2, tranType);
			pstmt.setString(3, tranId);
			pstmt.setTimestamp(4, vouchDate);
			pstmt.setDouble(5, totAmt);
			pstmt.setDouble(6, payAmt);
			pstmt.setString(7, currCode);
			pstmt.setDouble(8, exchRate);
			pstmt.setString(9, acctCodeAp);
			pstmt.setString(10, cctrCodeAp);
			pstmt.setString(11, sundryType);
			pstmt.setString(12, sundryCode);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			// The party's payable account is debited and the bank credited, each in the
			// voucher's currency and rate.
			HashMap glTraceMap = new HashMap();
			glTraceMap.put("tran_date", tranDate);
			glTraceMap.put("eff_date", tranDate);
			glTraceMap.put("fin_entity", finEntity);
			glTraceMap.put("site_code", siteCode);
			glTraceMap.put("sundry_type", sundryType);
			glTraceMap.put("sundry_code", sundryCode);
			glTraceMap.put("acct_code", acctCodeAp);
			glTraceMap.put("cctr_code", cctrCodeAp);
			glTraceMap.put("emp_code", "");
			glTraceMap.put("anal_code", "");
			glTraceMap.put("curr_code", currCode);
			glTraceMap.put("exch_rate", exchRate);
			glTraceMap.put("dr_amt", payAmt);
			glTraceMap.put("cr_amt", 0.0);
			glTraceMap.put("ref_type", "F");
			glTraceMap.put("ref_ser", "M-PAY");
			glTraceMap.put("ref_id", payTranId);
			glTraceMap.put("remarks", "Against voucher no. : " + tranId);
			errString = finCommon.glTraceUpdate(glTraceMap, conn);
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			// The bank side is posted as sundry type B, coded by the bank.
			glTraceMap.put("sundry_type", "B");
			glTraceMap.put("sundry_code", bankCode);
			glTraceMap.put("acct_code", acctCodeBal);
			glTraceMap.put("cctr_code", cctrCodeBal);
			glTraceMap.put("dr_amt", 0.0);
			glTraceMap.put("cr_amt", payAmt);
			errString = finCommon.glTraceUpdate(glTraceMap, conn);
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// A party balance is kept for sundry types other than O, the bank's always.
			HashMap sundryBalMap = new HashMap();
			sundryBalMap.put("tran_date", tranDate);
			sundryBalMap.put("eff_date", tranDate);
			sundryBalMap.put("fin_entity", finEntity);
			sundryBalMap.put("site_code", siteCode);
			sundryBalMap.put("curr_code", currCode);
			sundryBalMap.put("exch_rate", exchRate);
			sundryBalMap.put("adv_amt", 0.0);
			if(!"O".equalsIgnoreCase(sundryType))
			{
				sundryBalMap.put("sundry_type", sundryType);
				sundryBalMap.put("sundry_code", sundryCode);
				sundryBalMap.put("acct_code", acctCodeAp);
				sundryBalMap.put("cctr_code", cctrCodeAp);
				sundryBalMap.put("dr_amt", payAmt);
				sundryBalMap.put("cr_amt", 0.0);
				// The party's contact code is looked up from its type and code; the bank row below
				// is given a single space instead.
				sundryBalMap.put("contact_code", finCommon.getContactCode(sundryType, sundryCode, conn));
				errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}
			sundryBalMap.put("sundry_type", "B");
			sundryBalMap.put("sundry_code", bankCode);
			sundryBalMap.put("acct_code", acctCodeBal);
			sundryBalMap.put("cctr_code", cctrCodeBal);
			sundryBalMap.put("dr_amt", 0.0);
			sundryBalMap.put("cr_amt", payAmt);
			sundryBalMap.put("contact_code", " ");
			errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// The bank log is written as a payment (P) with both the reference and due dates set
			// to tranDate. Its sundry fields carry the party, not the bank.
			HashMap bankTranLogMap = new HashMap();
			bankTranLogMap.put("tran_date", tranDate);
			bankTranLogMap.put("tran_ser", "M-PAY");
			bankTranLogMap.put("tran_no", payTranId);
			bankTranLogMap.put("bank_code", bankCode);
			bankTranLogMap.put("ref_no", "");
			bankTranLogMap.put("ref_date", tranDate);
			bankTranLogMap.put("ref_mode", payMode);
			bankTranLogMap.put("amount", payAmt);
			bankTranLogMap.put("tran_type", "P");
			bankTranLogMap.put("site_code", siteCode);
			bankTranLogMap.put("acct_code", acctCodeBal);
			bankTranLogMap.put("cctr_code", cctrCodeBal);
			bankTranLogMap.put("sundry_type", sundryType);
			bankTranLogMap.put("sundry_code", sundryCode);
			bankTranLogMap.put("remarks", remarks);
			bankTranLogMap.put("due_date", tranDate);
			bankTranLogMap.put("exch_rate", exchRate);
			bankTranLogMap.put("curr_code", currCode);
			errString = finCommon.bankTranLogUpdate(bankTranLogMap, xtraParams, conn);
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// As in MiscPayConf: A once the payable is fully adjusted, P while a held part remains.
			sql = "update misc_payables set adj_amt = adj_amt + ?, status = ?, status_date = ? where tran_ser = ? and ref_no = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setDouble(1, payAmt);
			// With 200 held, adj_amt goes from 300 to 800 and the status is P; with nothing held
			// the payable becomes fully adjusted and the status is A.
			pstmt.setString(2, holdAmt == 0 ? "A" : "P");
			pstmt.setTimestamp(3, today);
			pstmt.setString(4, tranType);
			pstmt.setString(5, tranId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			// The debit and credit check runs after every posting, so an unbalanced reference
			// returns a message and the finally block rolls everything back.
			errString = finCommon.checkGlTranDrCr("M-PAY", payTranId, conn);
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			if(isPreview)
			{
				// The XML is read on the same connection before any rollback, so it shows the
				// payment exactly as built and posted.
				errString = new CreateRCPXML("w_misc_pay", "tran_id").getTranXML(payTranId, conn);
			}
			else
			{
				// The VTVOUPAY message carries the new payment id, and the finally block commits
				// only when it finds this code, so a change to the code changes what is kept.
				errString = itmDBAccessEJB.getErrorString("", "VTVOUPAY", userId, payTranId, conn);
			}
			return errString;
		}
		catch (Exception e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception in VouchPayAct.actionPay [" + e.getMessage() + "]");
			// The message is cleared so that the finally block neither commits nor rolls back
			// again after the rollback here.
			errString = "";
			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception while rolling back [" + e1.getMessage() + "]");
			}
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				// The last result set and statement may already be closed; closing a closed JDBC
				// object has no effect.
				closeRsPstmt(rs, pstmt);
				// Only a real payment is kept; a preview or any message rolls the work back.
				if(errString != null && errString.trim().length() > 0)
				{
					// Only the real payment message commits. A preview's XML and every early error
					// message roll back.
					if(!isPreview && errString.indexOf("VTVOUPAY") > -1)
					{
						conn.commit();
					}
					else
					{
						conn.rollback();
					}
				}
			}
			catch (Exception e)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception in VouchPayAct finally [" + e.getMessage() + "]");
				throw new ITMException(e);
			}
		}
	}

	/**
	 * Closes the result set first, then the statement, skipping either one when it is null.
	 */
	private void closeRsPstmt(ResultSet rs, PreparedStatement pstmt) throws Exception
	{
		if(rs != null)
		{
			rs.close();
		}
		if(pstmt != null)
		{
			pstmt.close();
		}
	}
}
