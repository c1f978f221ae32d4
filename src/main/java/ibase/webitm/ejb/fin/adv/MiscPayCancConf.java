/*
 * Confirms one misc payment cancellation (a misc_payment_canc row) by tran_id. confirm checks that
 * the row exists and is unconfirmed. gbfRetrieveMPayCanc then locks it and loads the header and
 * detail lines into maps, copying the lines from the original payment's misc_paydet when the
 * cancellation has none. gbfPostMpayCanc posts the header through gbfPostMpayCanchdr and each line
 * through gbfPostMpayCancDet, then sets confirmed to 'Y'. Every step works on the same JDBC
 * connection and returns a message string where empty means continue, and the first non-empty one
 * is passed back up. confirm's finally block commits only a result containing VTCICONF3 on a
 * connection it opened, and rolls back on any other non-empty result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.ejb.dis.DistCommon;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Stateless action handler that keeps no connection or transaction state in fields: every public
 * method receives the connection it works on, and the helper objects below are the only shared
 * members used by the confirmation chain.
 */
@Stateless
public class MiscPayCancConf extends ActionHandlerEJB
{

	/**
	 * Posting helper used by the header posting and the online check; its glTraceUpdate,
	 * gbf_sundrybal_upd, bankTranLogUpdate, getFinparams and checkGlTranDrCr calls all run on the
	 * connection passed to them, while gbfPostMpayCancDet creates its own local FinCommon instead
	 * of using this one.
	 */
	FinCommon finCommon = new FinCommon();
	/**
	 * Only gbfPostMpayCancDet uses it, calling right to shape a detail line number before matching
	 * it against taxtran.line_no.
	 */
	UtilMethods utilMethod = new UtilMethods();
	ValidatorEJB validatorEJB = new ValidatorEJB();
	/**
	 * Turns message codes such as VTMCONF20, VTMCONF1, EMPAPRV, VTPAYM8 and VTCICONF3 into the
	 * message strings that the methods below return to their callers.
	 */
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	DistCommon distCommon = new DistCommon();
	/**
	 * Reads loginEmpCode, loginCode, termId and loginSiteCode out of the xtraParams string,
	 * supplies the database and application date formats, parses XML for the batch load and builds
	 * error strings from exceptions.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();
	String userId = "";

	/**
	 * Entry point without a connection: it passes null so the four-argument overload opens,
	 * commits or rolls back, and closes its own connection. Any exception is logged and rethrown
	 * as ITMException; the error string built in the catch is only logged, never returned.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "In confirm tranID[" + tranId + "]");
		String errString = "";
		Connection conn = null;

		try
		{

			errString = confirm(tranId, xtraParams, forcedFlag, conn);
			return errString;

		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Exception in confirm() ==>" + e.getMessage());
			errString = genericUtility.createErrorString(e);
			BaseLogger.log("3", null, null, "errString in confirm() ==>" + errString);
			e.printStackTrace();
			throw new ITMException(e);
		}

	}

	/**
	 * Validates the cancellation and drives the whole confirmation. Returns the VTMCONF20 message
	 * when no row has this tran_id, the VTMCONF1 message when confirmed is anything but N
	 * (ignoring case), and otherwise whatever gbfRetrieveMPayCanc returns. With a caller-supplied
	 * connection this method never commits or closes it, but it still rolls it back on a failing
	 * result or an exception.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "72@ MiscPayCancConfirm method Called..........");
		String sql = "";
		// New Variables
		String confirmed = "";
		String siteCode = "";

		// Standard Variables
		String errString = "";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean connStatus = false;
		Boolean isValTran = false;
		String errCode = "";
		String loginEmpCode = "";
		try
		{
			// connStatus records that this call opened the connection; the finally block uses it
			// to decide whether committing and closing belong to this method or to the caller.
			if (conn == null)
			{
				conn = getConnection();
				connStatus = true;
			}

			// Code For Checking whether Transaction is
			// Valid
			sql = "select confirmed ,site_code  "
					+ "from misc_payment_canc where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				isValTran = true;
				// A NULL confirmed column is read as N, so such a row counts as still open and is
				// allowed to go through confirmation.
				confirmed = rs.getString("confirmed") == null ? "N" : rs.getString("confirmed");
				// siteCode restricts the unconfirmed-row search in gbfRetrieveMPayCanc to this
				// site, so it must match the site the cancellation was entered for.
				siteCode = checkNull(rs.getString("site_code"));
			}
			BaseLogger.log("3", null, null, "confirmed--[" + confirmed + "]siteCode--[" + siteCode + "]");
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The cursor is closed before this check, so the early return leaves nothing open; the
			// non-empty message then makes the finally block roll back, which on a fresh
			// connection undoes nothing.
			if (!isValTran)
			{
				errCode = "VTMCONF20";
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
				return errString;
			}
			// Only N passes; Y or any other stored value ends the call with the VTMCONF1 message
			// before any lock or posting happens.
			if (confirmed == null || !"N".equalsIgnoreCase(confirmed))
			{
				BaseLogger.log("3", null, null, "The Selected transaction is already confirmed");
				errCode = "VTMCONF1";
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
				return errString;
			}
			// The success message VTCICONF3 also comes back as a non-empty string, so the return
			// below is taken on success as well as on failure; the finally block is what tells the
			// two apart.
			errString = gbfRetrieveMPayCanc(tranId, siteCode, xtraParams, conn);
			BaseLogger.log("3", null, null, "Error aftr calling gbfRetrieveMPayCanc in confirm [" + errString + "]");

			if (errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			BaseLogger.log("3", null, null, "Error String from MiscPayCancConf confirm method.....[" + errString + "]");

		}
		catch (Exception e)
		{
			// Rolls back before rethrowing so no partial posting made on this connection survives;
			// the finally block still runs afterwards with the error string built here and rolls
			// back a second time.
			BaseLogger.log("3", getUserInfo(), null, "Exception ::[" + e.getMessage() + "]");
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();

			try
			{
				conn.rollback();
			}
			catch (Exception e1)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception while rollbacking in catch MiscPayCancConf confirm method");
			}
			throw new ITMException(e);
		}

		finally
		{
			BaseLogger.log("3", getUserInfo(), null, "IN fINALLY MiscPayCancConf confirm " + "connStatus[" + connStatus + "]" + "errString[" + errString + "]");

			try
			{
				// An empty result gets neither commit nor rollback. gbfRetrieveMPayCanc returns
				// empty when gbfPostMpayCanc produced no message, for example when the confirmed
				// update touched no row, and an opened connection is then simply closed below.
				if (errString == null || errString.trim().length() <= 0)
				{

				}
				else
				{
					// Example: a message containing VTCICONF3 on a connection this call opened is
					// committed here; the same message on a caller's connection is neither
					// committed nor rolled back, leaving the commit to that caller.
					if (errString.indexOf("VTCICONF3") > -1)
					{
						if (connStatus)
						{
							BaseLogger.log("3", getUserInfo(), null, "Transaction commited111.............from MiscPayCancConf");
							conn.commit();
						}
					}
					else
					{
						// Any other non-empty message, whether a validation code, VTPAYM8 or a
						// posting or batch-load error, undoes every write made on the connection,
						// whoever opened it.
						BaseLogger.log("3", getUserInfo(), null, "CONNECTION Rollbacking.......");
						conn.rollback();
						BaseLogger.log("3", getUserInfo(), null, "CONNECTION Rollback...........");
					}
				}
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				// Only a connection opened in this call is closed; a caller-supplied one stays
				// open for the caller's own commit.
				if (connStatus)
					conn.close();
				BaseLogger.log("3", getUserInfo(), null, "The Selected transaction is already confirmed");

			}
			catch (Exception e)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception in MiscPayCanc confirm finally >>>>> " + e);
				e.printStackTrace();
				throw new ITMException(e);
			}

		}
		return errString;
	}

	/**
	 * Loads and prepares the cancellation, then hands it to gbfPostMpayCanc. Requires loginEmpCode
	 * in xtraParams and otherwise returns the EMPAPRV message. Returns the VTPAYM8 message when a
	 * copied voucher already belongs to another cancellation of the same payment,
	 * gbfPostMpayCanc's message when it has one, and an empty string otherwise.
	 */
	public String gbfRetrieveMPayCanc(String tranId, String siteCode, String xtraParams, Connection conn) throws RemoteException, ITMException
	{

		BaseLogger.log("3", getUserInfo(), null, "gbfRetrieveMPayCanc() method called>>>>>");
		// New Variables
		String errString = "";
		String retString = "";
		String loginEmpCode = "";
		String keyFld = "";
		String tranIdMiscPay = "";
		String paymentNo = "";
		double netHdr = 0;
		String lsRefSer = "";
		String lsRefNo = "";
		String currCode = "";
		String acctCodeAp = "";
		String cctrCodeAp = "";
		String sundryType = "";
		String sundryCode = "";
		String instrNo = "";
		String drawnAt = "";
		String taxClass = "";
		String taxChap = "";
		String taxEnv = "";
		String lineNo = "";
		Timestamp vouchDate = null;
		Timestamp instrDate = null;
		double payAmt = 0;
		double NetAmt = 0;
		double exchRateVouch = 0;
		double diffAmtExch = 0;
		double taxAmt = 0;
		double discountAmt = 0;
		double lcTotdiscountAmt = 0;
		double lcTotpay = 0;
		double lcTotdiff = 0;
		double lcTotTax = 0;
		double lcTotpayBc = 0;
		double lcExchRate = 0;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Timestamp today = null;
		Timestamp tranDate = null;

		String sql1 = "";
		PreparedStatement pstmt1 = null;
		ResultSet rs1 = null;

		String sql2 = "";
		PreparedStatement pstmt2 = null;
		ResultSet rs2 = null;
		int count = 0;

		int cnt = 0;
		ArrayList childMapList = new ArrayList();
		HashMap HdrMap = null;
		HashMap DetMap = null;
		ArrayList<HashMap> DetList = new ArrayList<HashMap>();

		ArrayList<String> tranIDList = new ArrayList<String>();
		ArrayList<String> tranIDMiscPaydetList = new ArrayList<String>();

		try
		{
			loginEmpCode = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode"));
			today = new Timestamp(System.currentTimeMillis());
			// Today's date at midnight: the formatted date plus a zero time must be text that
			// Timestamp.valueOf accepts, so the DB date format has to produce a yyyy-mm-dd style
			// date or valueOf throws IllegalArgumentException, which ends as ITMException.
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
			tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");
			BaseLogger.log("3", getUserInfo(), null, "242@ tranId[" + tranId + "]" + "tranDate[" + tranDate + "]");
			if (loginEmpCode == null || loginEmpCode.trim().length() == 0)
			{
				errString = itmDBAccessEJB.getErrorString("", "EMPAPRV", "", "", conn);
				return errString;
			}
			else
			{
				// Both bounds are tranId, so the list can hold only rows with exactly this id that
				// are still unconfirmed at siteCode; an id stored under a different site gives an
				// empty list and the loop below never runs.
				sql1 = "SELECT tran_id FROM misc_payment_canc " + "WHERE tran_id \t  >= ? "
						+ "AND  tran_id \t  <= ? "
						+ "AND  site_code\t= ? " + "AND confirmed \t= 'N' " + "ORDER BY tran_id ASC ";
				pstmt = conn.prepareStatement(sql1);
				pstmt.setString(1, tranId);
				pstmt.setString(2, tranId);
				pstmt.setString(3, siteCode);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					tranIdMiscPay = rs.getString("tran_id");
					tranIDList.add(tranIdMiscPay);
				}
				// The ids are collected and the cursor closed before looping, because rs and pstmt
				// are reused for every query inside the loop.
				closeRsPstmt(rs, pstmt);
				BaseLogger.log("3", getUserInfo(), null, "262@ tranIDList[" + tranIDList.toString() + "]");

				for (int i = 0; i < tranIDList.size(); i++)
				{
					tranIdMiscPay = tranIDList.get(i);
					BaseLogger.log("3", getUserInfo(), null, "267@" + "tranIDMiscPay [" + tranIdMiscPay + "]");

					// Locks the cancellation row before reading it, in each database's syntax: FOR
					// UPDATE on DB2 and MySQL, an UPDLOCK hint on SQL Server, and FOR UPDATE
					// NOWAIT elsewhere, where a row already locked by another session fails at
					// once with an SQLException instead of waiting.
					if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME) || "mysql".equalsIgnoreCase(CommonConstants.DB_NAME))
					{
						sql = "select tran_id from misc_payment_canc where tran_id = ? for update ";
					}
					else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME))
					{
						sql = "select tran_id from misc_payment_canc (updlock) where tran_id = ?";
					}
					else
					{
						sql = "select tran_id from misc_payment_canc where tran_id = ? for update nowait";
					}

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIdMiscPay);
					rs = pstmt.executeQuery();
					if (rs.next())
					{
						tranIdMiscPay = rs.getString("tran_id") == null ? " " : rs.getString("tran_id");
					}
					closeRsPstmt(rs, pstmt);
					BaseLogger.log("3", getUserInfo(), null, "289@ tranIdMiscPay[" + tranIdMiscPay + "]");
					sql = " select tran_id, tran_date,tran_type,eff_date,payment_no,sundry_type,sundry_code,"
							+ "pay_mode,bank_code,ref_no,ref_date, net_amt,curr_code,net_amt__bc,site_code,"
							+ "fin_entity,acct_code__bal,cctr_code__bal,acct_code__cf,cctr_code__cf, "
							+ "diff_amt__exch,bank_charges,acct_code__bc,cctr_code__bc,curr_code__bc,"
							+ "remarks,confirmed,conf_date,emp_code__aprv,chg_date, chg_user,chg_term,"
							+ "exch_rate,exch_rate__bc,tax_class,tax_chap,tax_env,tax_amt,discount_amt,"
							+ "add_date,add_user,add_term from misc_payment_canc where tran_id = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIdMiscPay);
					rs = pstmt.executeQuery();
					if (rs.next())
					{
						// HdrMap mirrors the header row column by column; amounts come from
						// getDouble, so a SQL NULL amount is stored as 0.0 rather than null, and
						// the later null-string checks on these keys see a number.
						HdrMap = new HashMap();
						HdrMap.put("tran_id", rs.getString("tran_id"));
						HdrMap.put("tran_date", rs.getTimestamp("tran_date"));
						HdrMap.put("tran_type", rs.getString("tran_type"));
						HdrMap.put("eff_date", rs.getTimestamp("eff_date"));
						HdrMap.put("payment_no", rs.getString("payment_no"));
						HdrMap.put("sundry_type", rs.getString("sundry_type"));
						HdrMap.put("sundry_code", rs.getString("sundry_code"));
						HdrMap.put("pay_mode", rs.getString("pay_mode"));
						HdrMap.put("bank_code", rs.getString("bank_code"));
						HdrMap.put("ref_no", rs.getString("ref_no"));
						HdrMap.put("ref_date", rs.getTimestamp("ref_date"));
						HdrMap.put("net_amt", rs.getDouble("net_amt"));
						HdrMap.put("curr_code", rs.getString("curr_code"));
						HdrMap.put("net_amt__bc", rs.getDouble("net_amt__bc"));
						HdrMap.put("site_code", rs.getString("site_code"));
						HdrMap.put("fin_entity", rs.getString("fin_entity"));
						HdrMap.put("acct_code__bal", rs.getString("acct_code__bal"));
						HdrMap.put("cctr_code__bal", rs.getString("cctr_code__bal"));
						HdrMap.put("acct_code__cf", rs.getString("acct_code__cf"));
						HdrMap.put("cctr_code__cf", rs.getString("cctr_code__cf"));
						HdrMap.put("diff_amt__exch", rs.getDouble("diff_amt__exch"));
						HdrMap.put("bank_charges", rs.getDouble("bank_charges"));
						HdrMap.put("acct_code__bc", rs.getString("acct_code__bc"));
						HdrMap.put("cctr_code__bc", rs.getString("cctr_code__bc"));
						HdrMap.put("curr_code__bc", rs.getString("curr_code__bc"));
						HdrMap.put("remarks", rs.getString("remarks"));
						HdrMap.put("confirmed", rs.getString("confirmed"));
						HdrMap.put("conf_date", rs.getTimestamp("conf_date"));
						HdrMap.put("emp_code__aprv", rs.getString("emp_code__aprv"));
						HdrMap.put("chg_date", rs.getTimestamp("chg_date"));
						HdrMap.put("chg_user", rs.getString("chg_user"));
						HdrMap.put("chg_term", rs.getString("chg_term"));
						HdrMap.put("exch_rate", rs.getDouble("exch_rate"));
						HdrMap.put("exch_rate__bc", rs.getDouble("exch_rate__bc"));
						HdrMap.put("tax_class", rs.getString("tax_class"));
						HdrMap.put("tax_chap", rs.getString("tax_chap"));
						HdrMap.put("tax_env", rs.getString("tax_env"));
						HdrMap.put("tax_amt", rs.getDouble("tax_amt"));
						HdrMap.put("discount_amt", rs.getDouble("discount_amt"));
						HdrMap.put("add_date", rs.getTimestamp("add_date"));
						HdrMap.put("add_user", rs.getString("add_user"));
						HdrMap.put("add_term", rs.getString("add_term"));
						BaseLogger.log("3", getUserInfo(), null, "345@" + " Header Map..........[" + HdrMap.toString() + "]");
					}
					closeRsPstmt(rs, pstmt);
					// tranId is taken back from the loaded row, and the detail query, copied
					// lines, duplicate check and totals update below all use this value.
					tranId = (String) HdrMap.get("tran_id");
					BaseLogger.log("3", getUserInfo(), null, "350@ " + "tranId[" + tranId + "]");

					// Fetching Details of the Miscpayment Canc
					sql = "select tran_id,tran_ser,vouch_no,vouch_date,net_amt,pay_amt,curr_code,"
							+ "acct_code__ap,cctr_code__ap,sundry_type,sundry_code,instr_no,"
							+ " instr_date,diff_amt__exch,exch_rate__vouch,drawn_at,tax_class,"
							+ "tax_chap,tax_env,tax_amt,net_pay_amt,line_no,discount_amt "
							+ "from misc_payment_canc" + "det " + "where tran_id =?";
					// Existing cancellation lines are loaded as they are; when at least one exists
					// nothing is copied and the header amounts are not recomputed, so posting uses
					// the header columns as stored.
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while (rs.next())
					{
						DetMap = new HashMap();
						DetMap.put("tran_id", rs.getString("tran_id"));
						DetMap.put("tran_ser", rs.getString("tran_ser"));
						DetMap.put("vouch_no", rs.getString("vouch_no"));
						DetMap.put("vouch_date", rs.getTimestamp("vouch_date"));
						DetMap.put("net_amt", rs.getDouble("net_amt"));
						DetMap.put("pay_amt", rs.getDouble("pay_amt"));
						DetMap.put("curr_code", rs.getString("curr_code"));
						DetMap.put("acct_code__ap", rs.getString("acct_code__ap"));
						DetMap.put("cctr_code__ap", rs.getString("cctr_code__ap"));
						DetMap.put("sundry_type", rs.getString("sundry_type"));
						DetMap.put("sundry_code", rs.getString("sundry_code"));
						DetMap.put("instr_no", rs.getString("instr_no"));
						DetMap.put("instr_date", rs.getTimestamp("instr_date"));
						DetMap.put("diff_amt__exch", rs.getDouble("diff_amt__exch"));
						DetMap.put("exch_rate__vouch", rs.getDouble("exch_rate__vouch"));
						DetMap.put("drawn_at", rs.getString("drawn_at"));
						DetMap.put("tax_chap", rs.getString("tax_chap"));
						DetMap.put("tax_class", rs.getString("tax_class"));
						DetMap.put("tax_env", rs.getString("tax_env"));
						// tax_env is put twice and the second put wins, so a NULL tax_env is held
						// as an empty string in the line map.
						DetMap.put("tax_env", checkNull(rs.getString("tax_env")));
						DetMap.put("net_pay_amt", rs.getDouble("net_pay_amt"));
						DetMap.put("tax_amt", rs.getDouble("tax_amt"));
						DetMap.put("line_no", rs.getString("line_no"));
						DetMap.put("discount_amt", rs.getDouble("discount_amt"));
						DetList.add(DetMap);

					}
					closeRsPstmt(rs, pstmt);
					BaseLogger.log("3", getUserInfo(), null, "389@" + " DetList[" + DetList.toString() + "]");

					// No cancellation details yet: copy them from the original misc payment
					if (DetList.size() == 0)
					{
						// payment_no links the cancellation to the original misc payment whose
						// misc_paydet lines are copied below; if it is NULL the misc_paydet query
						// finds no rows and nothing is copied.
						sql = " select payment_no from misc_payment_canc where tran_id =?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tranId);
						BaseLogger.log("3", null, null, "tranId--[" + tranId + "]");
						rs = pstmt.executeQuery();
						if (rs.next())
						{
							paymentNo = rs.getString("payment_no");
						}
						BaseLogger.log("3", null, null, "402@ paymentNo[" + paymentNo + "]");
						closeRsPstmt(rs, pstmt);

						sql2 = " SELECT tran_ser,vouch_no,vouch_date,net_amt, pay_amt,curr_code,diff_amt__exch,"
								+ "acct_code__ap,cctr_code__ap, sundry_type,sundry_code,instr_no,instr_date,exch_rate__vouch,"
								+ "drawn_at, tax_chap,tax_class,tax_env,tax_amt,line_no,discount_amt " + " FROM misc_paydet" + " where tran_id = ?";
						pstmt2 = conn.prepareStatement(sql2);
						pstmt2.setString(1, paymentNo);
						rs2 = pstmt2.executeQuery();
						while (rs2.next())
						{
							lsRefSer = rs2.getString("tran_ser");
							lsRefNo = rs2.getString("vouch_no");
							vouchDate = rs2.getTimestamp("vouch_date");
							payAmt = rs2.getDouble("pay_amt");
							NetAmt = rs2.getDouble("net_amt");
							currCode = rs2.getString("curr_code");
							exchRateVouch = rs2.getDouble("exch_rate__vouch");
							diffAmtExch = rs2.getDouble("diff_amt__exch");
							acctCodeAp = rs2.getString("acct_code__ap");
							cctrCodeAp = rs2.getString("cctr_code__ap");
							sundryType = rs2.getString("sundry_type");
							sundryCode = rs2.getString("sundry_code");
							instrNo = rs2.getString("instr_no");
							instrDate = rs2.getTimestamp("instr_date");
							drawnAt = rs2.getString("drawn_at");
							taxClass = rs2.getString("tax_class");
							taxChap = rs2.getString("tax_chap");
							taxEnv = rs2.getString("tax_env");
							taxAmt = rs2.getDouble("tax_amt");
							lineNo = rs2.getString("line_no");
							discountAmt = rs2.getDouble("discount_amt");

							// Each original line is inserted under the cancellation's tranId with
							// the same voucher, amounts, accounts and tax fields; net_pay_amt is
							// not among the copied columns.
							sql = " insert into misc_payment_cancdet (tran_id,tran_ser,vouch_no,"
									+ "vouch_date,pay_amt,net_amt,curr_code,exch_rate__vouch,  "
									+ "diff_amt__exch,acct_code__ap,cctr_code__ap,sundry_type,"
									+ "sundry_code,instr_no,instr_date,drawn_at, "
									+ "tax_class,tax_chap,tax_env,tax_amt,line_no,discount_amt "
									+ ")values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
							BaseLogger.log("3", null, null, "510@ sql [" + sql + "]");
							pstmt = conn.prepareStatement(sql);

							pstmt.setString(1, tranId);
							pstmt.setString(2, lsRefSer);
							pstmt.setString(3, lsRefNo);
							pstmt.setTimestamp(4, vouchDate);
							pstmt.setDouble(5, payAmt);
							pstmt.setDouble(6, NetAmt);
							pstmt.setString(7, currCode);
							pstmt.setDouble(8, exchRateVouch);
							pstmt.setDouble(9, diffAmtExch);
							pstmt.setString(10, acctCodeAp);
							pstmt.setString(11, cctrCodeAp);
							pstmt.setString(12, sundryType);
							pstmt.setString(13, sundryCode);
							pstmt.setString(14, instrNo);
							pstmt.setTimestamp(15, instrDate);
							pstmt.setString(16, drawnAt);
							pstmt.setString(17, taxClass);
							pstmt.setString(18, taxChap);
							pstmt.setString(19, taxEnv);
							pstmt.setDouble(20, taxAmt);
							pstmt.setString(21, lineNo);
							pstmt.setDouble(22, discountAmt);
							pstmt.executeUpdate();
							pstmt.close();
							pstmt = null;

							// Runs after this line's insert but excludes this tranId, so only
							// other cancellations count. Example: if another cancellation of the
							// same payment already lists voucher V1, count is 1 and the VTPAYM8
							// message is returned, and confirm then rolls back the lines inserted
							// here.
							sql = "select count(*) from misc_payment_canc, misc_payment_cancdet "
									+ " where misc_payment_canc.tran_id = misc_payment_cancdet.tran_id and payment_no =? and vouch_no =? and misc_payment_canc.tran_id <> ?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, paymentNo);
							pstmt.setString(2, lsRefNo);
							pstmt.setString(3, tranId);
							rs = pstmt.executeQuery();
							if (rs.next())
							{
								count = rs.getInt(1);
							}
							BaseLogger.log("3", null, null, "493@ count[ " + count + "]");
							closeRsPstmt(rs, pstmt);
							if (count > 0)
							{
								retString = itmDBAccessEJB.getErrorString("", "VTPAYM8", "", "", conn);
								return retString;
							}

							// Put Values In Details Map
							DetMap = new HashMap();
							DetMap.put("tran_id", tranId);
							DetMap.put("tran_ser", lsRefSer);
							DetMap.put("vouch_no", lsRefNo);
							DetMap.put("vouch_date", vouchDate);
							DetMap.put("pay_amt", payAmt);
							DetMap.put("net_amt", NetAmt);
							DetMap.put("curr_code", currCode);
							DetMap.put("exch_rate__vouch", exchRateVouch);
							DetMap.put("diff_amt__exch", diffAmtExch);
							DetMap.put("acct_code__ap", acctCodeAp);
							DetMap.put("cctr_code__ap", cctrCodeAp);
							DetMap.put("sundry_type", sundryType);
							DetMap.put("sundry_code", sundryCode);
							DetMap.put("instr_no", instrNo);
							DetMap.put("instr_date", instrDate);
							DetMap.put("drawn_at", drawnAt);
							DetMap.put("tax_class", taxClass);
							DetMap.put("tax_chap", taxChap);
							DetMap.put("tax_env", taxEnv);
							DetMap.put("tax_amt", taxAmt);
							DetMap.put("line_no", lineNo);
							DetMap.put("discount_amt", discountAmt);
							DetList.add(DetMap);

							BaseLogger.log("3", null, null, "525@ discountAmt [" + discountAmt + "]" + "payAmt [" + payAmt + "]" + "diffAmtExch[" + diffAmtExch + "]"
									+ "taxAmt[" + taxAmt + "]" + "DetList[" + DetList + "]");

							// Running totals over the copied lines: lcTotpay adds pay_amt plus
							// tax_amt for each line, while discount, exchange difference and tax
							// are each summed separately.
							lcTotdiscountAmt = lcTotdiscountAmt + discountAmt;
							lcTotpay = lcTotpay + payAmt + taxAmt;
							lcTotdiff = lcTotdiff + diffAmtExch;
							lcTotTax = lcTotTax + taxAmt;

							BaseLogger.log("3", null, null, "530@ lcTotdiscountAmt [" + lcTotdiscountAmt + "]" + "lcTotpay [" + lcTotpay + "]" + "lcTotdiff[" + lcTotdiff + "]"
									+ "lcTotTax[" + lcTotTax + "]");

							if (errString == null || errString.trim().length() <= 0)
							{
							}
							else
							{
								conn.rollback();
								return errString;
							}
						}
						closeRsPstmt(rs2, pstmt2);

						// exch_rate is read back through its string form; a key with no value
						// prints as null and becomes 0, which would make the bank-currency total
						// 0.
						lcExchRate = Double.valueOf(("null".equals("" + HdrMap.get("exch_rate")) ? "0.00" : "" + HdrMap.get("exch_rate")).toString())
								.doubleValue();
						lcTotpayBc = (lcTotpay * lcExchRate);
						BaseLogger.log("3", null, null, "541@ lcExchRate [" + lcExchRate + "]" + "lcTotpay [" + lcTotpay + "]" + "lcTotpayBc[" + lcTotpayBc + "]"
								+ "discountAmt[" + discountAmt + "]" + "payAmt[" + payAmt + "]" + "diffAmtExch[" + diffAmtExch + "]" + "taxAmt[" + taxAmt + "]" + "tranId["
								+ tranId + "]" + "lcTotdiff[" + lcTotdiff + "]" + "lcTotTax[" + lcTotTax + "]");
						// Only a header whose net_amt is still 0 gets totals from the copied
						// lines. Example: two lines paying 400 with tax 18 and 600 at exch_rate 1.5
						// give net_amt 1018 and net_amt__bc 1527. The map is refreshed so the
						// posting below uses the new totals and exchange difference; its tax_amt
						// stays as first loaded.
						if (Double.parseDouble(HdrMap.get("net_amt").toString()) == 0)
						{
							sql = "update misc_payment_canc set net_amt = ?, "
									+ "net_amt__bc =?,diff_amt__exch =?,tax_amt =? where tran_id =?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setDouble(1, lcTotpay);
							pstmt.setDouble(2, lcTotpayBc);
							pstmt.setDouble(3, lcTotdiff);
							pstmt.setDouble(4, lcTotTax);
							pstmt.setString(5, tranId);
							int updCnt = pstmt.executeUpdate();
							BaseLogger.log("3", null, null, "no of row update = " + updCnt);
							closeRsPstmt(rs, pstmt);

							// discount_amt in the map is refreshed as well, although the UPDATE
							// does not write it, so the header posting debits the copied lines'
							// discount total.
							HdrMap.put("discount_amt", lcTotdiscountAmt);
							HdrMap.put("net_amt", lcTotpay);
							HdrMap.put("net_amt__bc", lcTotpayBc);
							HdrMap.put("diff_amt__exch", lcTotdiff);
						}
					}
				}

				// Posting misc_payment_canc Table
				retString = gbfPostMpayCanc(tranId, HdrMap, DetList, xtraParams, conn);
				BaseLogger.log("3", null, null, "526@ retString after calling gbfRetrieveMiscPayCanc [" + retString + "]");
				if (retString == null || retString.trim().length() <= 0)
				{
				}
				else
				{
					return retString;
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception in catch gbfRetrieveMiscPayCanc==>[" + e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}

		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if (rs2 != null)
				{
					rs2.close();
					rs2 = null;
				}
				if (pstmt2 != null)
				{
					pstmt2.close();
					pstmt2 = null;
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

		return errString;

	}

	/**
	 * Posts the header and then the details, optionally checks the GL entries, and marks the
	 * cancellation confirmed. Confirmed is set only after every posting step returned an empty
	 * string, and the VTCICONF3 message returned then is what confirm treats as success and
	 * commits.
	 */
	public String gbfPostMpayCanc(String tranId, HashMap hdrMap, ArrayList DetList, String xtraParams, Connection conn) throws RemoteException, ITMException,
			SQLException
	{
		String retString = "";
		String postOnline = "";
		String confirmed = "";
		String sql = "";
		String loginEmpCode = "";
		String transer = "MPCANC";
		String termId = "";
		Date date = new Date();
		Timestamp tranDate = null;
		SimpleDateFormat sdf = null;
		String chgUser = "";
		String chgTerm = "";
		String userid = "";
		String loginSiteCode = "";
		String currDateStr = "";
		Timestamp today = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		HashMap detailMap = null;

		try
		{
			BaseLogger.log("3", getUserInfo(), null, "MiscPayCancConf gbfPostMpayCanc called >>>>>");

			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());

			chgUser = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));

			chgTerm = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId"));
			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			loginSiteCode = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginSiteCode"));
			tranDate = new Timestamp(System.currentTimeMillis());
			currDateStr = sdf.format(tranDate);

			BaseLogger.log("3", getUserInfo(), null, "591@ tranId[" + tranId + "]" + "chgUser[" + chgUser + "]" + "chgTerm[" + chgTerm + "]" + "loginEmpCode[" + loginEmpCode
					+ "]" + "loginSiteCode[" + loginSiteCode + "]" + "currDateStr[" + currDateStr + "]");
			if (chgTerm == null || chgTerm.trim().length() == 0)
			{
				chgTerm = "SYSTEM";
			}

			// Posting misc_payment_canc Table
			retString = gbfPostMpayCanchdr(tranId, hdrMap, DetList, xtraParams, conn);
			BaseLogger.log("3", null, null, "612@ retString from gbfPostMpayCanchdr [" + retString + "]");
			if (retString == null || retString.trim().length() <= 0)
			{
			}
			else
			{
				return retString;
			}

			// Posting misc_payment_cancDet Table
			retString = gbfPostMpayCancDet(tranId, hdrMap, DetList, xtraParams, conn);
			BaseLogger.log("3", null, null, "619@ retString from gbfPostMpayCancDet [" + retString + "]");
			if (retString == null || retString.trim().length() <= 0)
			{
			}
			else
			{
				return retString;
			}

			// POST_ON_LINE is read through getFinparams with key 999999; only Y runs
			// checkGlTranDrCr over the MPCANC entries of this tranId, and a non-empty result stops
			// before the row is marked confirmed.
			postOnline = checkNullAndTrim(finCommon.getFinparams("999999", "POST_ON_LINE", conn));
			BaseLogger.log("3", getUserInfo(), null, "628@ PostOnline[" + postOnline + "]");
			if ("Y".equals(postOnline))
			{
				retString = finCommon.checkGlTranDrCr(transer, tranId, conn);
				BaseLogger.log("3", getUserInfo(), null, "632@ errString after calling checkGlTranDrCr ::[ " + retString + "]");

				if (retString == null || retString.trim().length() <= 0)
				{
				}
				else
				{
					return retString;
				}
			}

			// confirm only reaches here for rows whose confirmed was N in any case, so this update
			// normally runs; conf_date gets the current timestamp and emp_code__aprv the
			// loginEmpCode from xtraParams.
			confirmed = (String) hdrMap.get("confirmed");
			BaseLogger.log("3", null, null, "640@ confirmed[" + confirmed + "]");
			if (!"Y".equalsIgnoreCase(confirmed))
			{

				sql = "update misc_payment_canc set confirmed = 'Y'," + "conf_date = ?,emp_code__aprv = ? where tran_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, tranDate);
				pstmt.setString(2, loginEmpCode);
				pstmt.setString(3, tranId);
				int updcnt = pstmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "@648 no of row update = [ " + updcnt + "]");

				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				// With no row updated, retString keeps its earlier empty value, and confirm then
				// neither commits nor rolls back.
				if (updcnt > 0)
					retString = itmDBAccessEJB.getErrorString("", "VTCICONF3", "", "", conn);
			}

			BaseLogger.log("3", getUserInfo(), null, "Error String from gbfPostMpayCanc method.....[" + retString + "]");
		}
		catch (Exception e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception :MiscPayCancConf :gbfPostMpayCanc:==>[" + e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			catch (Exception e)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception : [" + e.getMessage() + "]");
				e.printStackTrace();
				throw new ITMException(e);
			}

		}
		return retString;
	}

	/**
	 * Writes the header-level ledger effects through FinCommon: a debit to the bank balance
	 * account, an optional discount debit, the bank's sundry balance and transaction log,
	 * bank-charge entries, an exchange-difference entry and finally an optional XML batch load.
	 * The first non-empty message from these calls is returned at once, leaving the earlier writes
	 * for confirm to roll back.
	 */
	public String gbfPostMpayCanchdr(String tranId, HashMap HdrMap, ArrayList DetList, String xtraParams, Connection conn) throws RemoteException, ITMException
	{
		String errString = "";
		String loginEmpCode = "";
		String finEntity = "";
		String siteCode = "";
		String tranSer = "";
		String suppCode = "";
		String acctCode = "";
		String cctrCode = "";
		String analCode = "";
		String currCode = "";
		String remarks = "";
		String drcrFlag = "";
		String sql = "";
		String lsdrcrFlag = "";
		String lsrefNo = "";
		String lstranSer = "";
		String lsdocFlag = "";
		String lsvouchNo = "";
		String vtranId = "";
		String keystr = "";
		String xmlString = "";
		String mpadjTranid = "";
		String lstranId = "";
		String confirmed = "";
		String bankCode = "";
		String currCodeBc = "";
		String paymentNo = "";
		String lsAcctCodeDisc = "";
		String lsCctrCodeDisc = "";
		String dataStr = "";

		Timestamp tranDate = null;
		Timestamp effDate = null;
		double exchRate = 0;
		double amount = 0;
		int lsEdiOption = 0;
		double bankCharges = 0.00;
		double netAmt = 0.00;
		double lcDiscamt = 0.00;
		double lcNetAmt = 0.00;

		HashMap glTraceMap = null;
		HashMap sundryBalMap = null;
		HashMap lstrBanktranlog = null;

		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		Timestamp today = null;

		try
		{
			today = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
			tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");

			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");

			BaseLogger.log("3", getUserInfo(), null, "720@ " + "tranId[" + tranId + "]" + "loginEmpCode[" + loginEmpCode + "]" + "tranDate[" + tranDate + "]");
			tranDate = (Timestamp) HdrMap.get("tran_date");
			effDate = (Timestamp) HdrMap.get("eff_date");
			finEntity = (String) HdrMap.get("fin_entity");
			siteCode = (String) HdrMap.get("site_code");
			suppCode = (String) HdrMap.get("supp_code");
			bankCode = (String) HdrMap.get("bank_code");
			acctCode = (String) HdrMap.get("acct_code__bal");
			cctrCode = (String) HdrMap.get("cctr_code__bal");
			analCode = (String) HdrMap.get("anal_code");
			currCode = (String) HdrMap.get("curr_code");
			currCodeBc = (String) HdrMap.get("curr_code__bc");
			// Within this chain exch_rate was stored from getDouble, so its string form parses as
			// a number.
			exchRate = Double.parseDouble(HdrMap.get("exch_rate") + "");
			amount = Double.valueOf(("null".equals("" + HdrMap.get("amount")) ? "0.00" : "" + HdrMap.get("amount")).toString()).doubleValue();
			tranSer = (String) HdrMap.get("tran_ser");
			tranId = (String) HdrMap.get("tran_id");
			remarks = (String) HdrMap.get("remarks");

			glTraceMap = new HashMap();
			glTraceMap.put("tran_date", new java.sql.Timestamp(tranDate.getTime()));
			glTraceMap.put("eff_date", new java.sql.Timestamp(effDate.getTime()));
			glTraceMap.put("fin_entity", finEntity);
			glTraceMap.put("site_code", siteCode);
			// Bank-side entry: sundry type B with the header bank code, against the header's
			// balance account acct_code__bal and cctr_code__bal, referenced as series MPCANC with
			// this tran id.
			glTraceMap.put("sundry_type", "B");
			glTraceMap.put("sundry_code", bankCode);
			glTraceMap.put("acct_code", acctCode);
			glTraceMap.put("cctr_code", cctrCode);
			glTraceMap.put("emp_code", "");
			glTraceMap.put("anal_code", "");
			glTraceMap.put("curr_code", currCode);
			glTraceMap.put("exch_rate", exchRate);

			netAmt = Double.valueOf(("null".equals("" + HdrMap.get("net_amt")) ? "0.00" : "" + HdrMap.get("net_amt")).toString()).doubleValue();
			bankCharges = Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue();
			drcrFlag = (String) HdrMap.get("drcr_flag");

			BaseLogger.log("3", null, null, "755@ gltrace drcrFlag [" + drcrFlag + "]" + "amount[" + amount + "]");
			// Bank charges are netted out of the bank debit only when the bank currency equals the
			// transaction currency. Example: net_amt 1000 and bank_charges 25 in the same currency
			// give dr_amt 975; with different currencies dr_amt stays 1000 and the charges are
			// posted in the bank-currency block below.
			if (currCodeBc.trim().equalsIgnoreCase(currCode.trim()) && bankCharges != 0)
			{
				glTraceMap.put("dr_amt", (netAmt - bankCharges));
			}
			else
			{
				glTraceMap.put("dr_amt", netAmt);
			}
			glTraceMap.put("cr_amt", 0.00);
			glTraceMap.put("ref_type", "F");
			glTraceMap.put("ref_ser", "MPCANC");
			glTraceMap.put("ref_id", tranId);
			glTraceMap.put("remarks", remarks);

			BaseLogger.log("3", null, null, "glTraceUpdate Called glTraceMap[" + glTraceMap.toString() + "]");
			errString = finCommon.glTraceUpdate(glTraceMap, conn);
			BaseLogger.log("3", getUserInfo(), null, "771@ errString after glTraceUpdate called [" + errString + "]");
			if (errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			else
			{

			}

			// The discount total comes from HdrMap, which gbfRetrieveMPayCanc replaces with the
			// copied lines' total only when it recomputed net_amt; otherwise it is the header
			// column as loaded.
			lcDiscamt = Double.valueOf(("null".equals("" + HdrMap.get("discount_amt")) ? "0.00" : "" + HdrMap.get("discount_amt")).toString()).doubleValue();

			if (lcDiscamt > 0)
			{
				paymentNo = (String) HdrMap.get("payment_no");

				BaseLogger.log("3", getUserInfo(), null, "781@ lcDiscamt[" + lcDiscamt + "]" + "paymentNo[" + paymentNo + "]");
				// When several original lines carry a discount, the loop keeps the accounts of the
				// last row read; with no such row both codes stay empty strings.
				sql = "select acct_code__disc,cctr_code__disc from misc_paydet where tran_id =? and discount_amt > 0 ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, paymentNo);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					lsAcctCodeDisc = rs.getString("acct_code__disc");
					lsCctrCodeDisc = rs.getString("cctr_code__disc");
				}
				closeRsPstmt(rs, pstmt);

				// glTraceMap is reused, so dates, currency, rate and reference keys from the bank
				// entry carry over and only the account, sundry and amounts change, with sundry
				// type O.
				glTraceMap.put("acct_code", lsAcctCodeDisc);
				glTraceMap.put("cctr_code", lsCctrCodeDisc);
				glTraceMap.put("sundry_code", "");
				glTraceMap.put("dr_amt", lcDiscamt);
				glTraceMap.put("cr_amt", 0.00);
				glTraceMap.put("sundry_type", "O");
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3", getUserInfo(), null, "799@ errString after glTraceUpdate called [" + errString + "]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				else
				{
				}
			}

			// For Calling bankTranLogUpdate And sundryBalUpdate
			sundryBalMap = new HashMap();
			sundryBalMap.put("tran_date", HdrMap.get("tran_date"));
			sundryBalMap.put("eff_date", HdrMap.get("eff_date"));
			sundryBalMap.put("fin_entity", HdrMap.get("fin_entity"));
			sundryBalMap.put("site_code", HdrMap.get("site_code"));
			sundryBalMap.put("sundry_type", "B");
			sundryBalMap.put("sundry_code", HdrMap.get("bank_code"));
			sundryBalMap.put("acct_code", acctCode);
			sundryBalMap.put("cctr_code", cctrCode);
			sundryBalMap.put("curr_code", HdrMap.get("curr_code"));
			sundryBalMap.put("exch_rate", HdrMap.get("exch_rate"));

			if (currCodeBc.trim().equalsIgnoreCase(currCode.trim()) && bankCharges != 0)
			{
				sundryBalMap.put("dr_amt", (netAmt - bankCharges));
			}
			else
			{
				sundryBalMap.put("dr_amt", HdrMap.get("net_amt"));
			}

			sundryBalMap.put("cr_amt", 0.00);
			sundryBalMap.put("adv_amt", 0.00);
			sundryBalMap.put("contact_code", " ");
			errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
			BaseLogger.log("3", getUserInfo(), null, "832@ errString after gbf_sundrybal_upd:- [" + errString + "]");
			if (errString != null && errString.trim().length() > 0)
			{
				BaseLogger.log("3", null, null, "error is sundryBaleUpdate ..........." + errString);

				return errString;
			}
			else
			{
			}
			// Bank transaction log of type R for the same net amount, carrying the header's
			// ref_no, ref_date and pay_mode as the reference and tran_date as the due date.
			lstrBanktranlog = new HashMap();
			lstrBanktranlog.put("tran_date", HdrMap.get("tran_date"));
			lstrBanktranlog.put("tran_ser", "MPCANC");
			lstrBanktranlog.put("tran_no", HdrMap.get("tran_id"));
			lstrBanktranlog.put("bank_code", HdrMap.get("bank_code"));
			lstrBanktranlog.put("ref_no", HdrMap.get("ref_no"));
			lstrBanktranlog.put("ref_date", HdrMap.get("ref_date"));
			lstrBanktranlog.put("ref_mode", HdrMap.get("pay_mode"));
			lcNetAmt = Double.valueOf(("null".equals("" + HdrMap.get("net_amt")) ? "0.00" : "" + HdrMap.get("net_amt")).toString()).doubleValue();

			// Same netting rule as the bank GL entry, re-read from HdrMap; curr_code__bc and
			// curr_code must be non-null here or toString throws.
			if (HdrMap.get("curr_code__bc").toString().equalsIgnoreCase(HdrMap.get("curr_code").toString())
					&& (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() != 0))
			{
				lstrBanktranlog.put("amount",
						lcNetAmt - (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString())
								.doubleValue()));
			}
			else
			{
				lstrBanktranlog.put("amount", lcNetAmt);
			}
			lstrBanktranlog.put("tran_type", "R");
			lstrBanktranlog.put("site_code", HdrMap.get("site_code"));
			lstrBanktranlog.put("acct_code", acctCode);
			lstrBanktranlog.put("cctr_code", cctrCode);
			lstrBanktranlog.put("sundry_type", HdrMap.get("sundry_type"));
			lstrBanktranlog.put("sundry_code", HdrMap.get("sundry_code"));
			lstrBanktranlog.put("remarks", HdrMap.get("remarks"));
			lstrBanktranlog.put("due_date", HdrMap.get("tran_date"));
			lstrBanktranlog.put("exch_rate", HdrMap.get("exch_rate"));
			errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
			BaseLogger.log("3", null, null, "869@ errString bankTranLogUpdate [" + errString + "]");
			if (errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			else
			{
			}

			// Bank charges get their own entry against acct_code__bc in bank currency at
			// exch_rate__bc: positive charges are debited, negative ones credited by their
			// absolute value. Example: bank_charges -10 gives cr_amt 10.
			if (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() != 0)
			{
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", HdrMap.get("tran_date"));
				glTraceMap.put("eff_date", HdrMap.get("eff_date"));
				glTraceMap.put("fin_entity", HdrMap.get("fin_entity"));
				glTraceMap.put("site_code", HdrMap.get("site_code"));
				glTraceMap.put("sundry_type", "O");
				glTraceMap.put("sundry_code", " ");
				glTraceMap.put("acct_code", HdrMap.get("acct_code__bc"));
				glTraceMap.put("cctr_code", HdrMap.get("cctr_code__bc"));
				glTraceMap.put("emp_code", "");
				glTraceMap.put("anal_code", "");
				glTraceMap.put("curr_code", HdrMap.get("curr_code__bc"));
				glTraceMap.put("exch_rate", HdrMap.get("exch_rate__bc"));

				bankCharges = Double.parseDouble(" " + HdrMap.get("bank_charges"));

				if (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() > 0)
				{
					glTraceMap.put("dr_amt", Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString())
							.doubleValue());
					glTraceMap.put("cr_amt", 0.00);
				}
				else
				{
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put(
							"cr_amt",
							0.00 - (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString())
									.doubleValue()));
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "MPCANC");
				glTraceMap.put("ref_id", HdrMap.get("tran_id"));
				glTraceMap.put("remarks", HdrMap.get("remarks"));
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3", null, null, "907@ errString after calling glTraceUpdate:- [" + errString + "]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				// When the bank and transaction currencies differ, the charges were not netted
				// above, so they are recorded against the bank separately: a log of type P (R for
				// negative charges), a credit to the bank balance account in bank currency and a
				// matching sundry balance credit. Example: charges 15 give a P log of 15, GL cr 15
				// and sundry cr 15.
				if (!currCodeBc.trim().equalsIgnoreCase(HdrMap.get("curr_code").toString()))
				{
					lstrBanktranlog = new HashMap();
					lstrBanktranlog.put("tran_date", HdrMap.get("tran_date"));
					lstrBanktranlog.put("tran_ser", "MPCANC");
					lstrBanktranlog.put("tran_no", HdrMap.get("tran_id"));
					lstrBanktranlog.put("bank_code", HdrMap.get("bank_code"));
					lstrBanktranlog.put("ref_no", "");
					lstrBanktranlog.put("ref_date", HdrMap.get("ref_date"));
					lstrBanktranlog.put("ref_mode", HdrMap.get("pay_mode"));
					if (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() > 0)
					{
						lstrBanktranlog.put("amount", Double
								.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue());
						lstrBanktranlog.put("tran_type", "P");
					}
					else
					{
						lstrBanktranlog.put("amount", 0.00 - (Double.valueOf(
								("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue()));
						lstrBanktranlog.put("tran_type", "R");
					}
					lstrBanktranlog.put("site_code", HdrMap.get("site_code"));
					lstrBanktranlog.put("acct_code", acctCode);
					lstrBanktranlog.put("cctr_code", cctrCode);
					lstrBanktranlog.put("sundry_type", HdrMap.get("sundry_type"));
					lstrBanktranlog.put("sundry_code", HdrMap.get("sundry_code"));
					lstrBanktranlog.put("remarks", HdrMap.get("remarks"));
					lstrBanktranlog.put("due_date", HdrMap.get("tran_date"));
					lstrBanktranlog.put("exch_rate", HdrMap.get("exch_rate__bc"));
					errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
					BaseLogger.log("3", null, null, "944@ errString bankTranLogUpdate:- [" + errString + "]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
					}
					glTraceMap = new HashMap();
					glTraceMap.put("tran_date", HdrMap.get("tran_date"));
					glTraceMap.put("eff_date", HdrMap.get("eff_date"));
					glTraceMap.put("fin_entity", HdrMap.get("fin_entity"));
					glTraceMap.put("site_code", HdrMap.get("site_code"));
					glTraceMap.put("sundry_type", "B");
					glTraceMap.put("sundry_code", HdrMap.get("bank_code"));
					glTraceMap.put("acct_code", acctCode);
					glTraceMap.put("cctr_code", cctrCode);
					glTraceMap.put("emp_code", "");
					glTraceMap.put("anal_code", "");
					glTraceMap.put("curr_code", HdrMap.get("curr_code__bc"));
					glTraceMap.put("exch_rate", HdrMap.get("exch_rate__bc"));
					if (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() > 0)
					{
						glTraceMap.put("dr_amt", 0.00);
						glTraceMap.put("cr_amt", HdrMap.get("bank_charges"));
					}
					else
					{
						glTraceMap.put("dr_amt", 0.00 - (Double.valueOf(
								("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue()));
						glTraceMap.put("cr_amt", 0.00);
					}
					glTraceMap.put("ref_type", "F");
					glTraceMap.put("ref_ser", "MPCANC");
					glTraceMap.put("ref_id", HdrMap.get("tran_id"));
					glTraceMap.put("remarks", HdrMap.get("remarks"));
					errString = finCommon.glTraceUpdate(glTraceMap, conn);
					BaseLogger.log("3", null, null, "979@ errString glTraceUpdate:- [" + errString + "]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
					}
					sundryBalMap = new HashMap();
					sundryBalMap.put("tran_date", HdrMap.get("tran_date"));
					sundryBalMap.put("eff_date", HdrMap.get("eff_date"));
					sundryBalMap.put("fin_entity", HdrMap.get("fin_entity"));
					sundryBalMap.put("site_code", HdrMap.get("site_code"));
					sundryBalMap.put("sundry_type", "B");
					sundryBalMap.put("sundry_code", HdrMap.get("bank_code"));
					sundryBalMap.put("acct_code", acctCode);
					sundryBalMap.put("cctr_code", cctrCode);
					sundryBalMap.put("curr_code", HdrMap.get("curr_code__bc"));
					sundryBalMap.put("exch_rate", HdrMap.get("exch_rate__bc"));
					if (Double.valueOf(("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue() > 0)
					{
						sundryBalMap.put("dr_amt", 0.00);
						sundryBalMap.put("cr_amt", HdrMap.get("bank_charges"));
					}
					else
					{
						sundryBalMap.put("dr_amt", 0.00 - (Double.valueOf(
								("null".equals("" + HdrMap.get("bank_charges")) ? "0.00" : "" + HdrMap.get("bank_charges")).toString()).doubleValue()));
						sundryBalMap.put("cr_amt", 0.00);
					}
					sundryBalMap.put("adv_amt", 0.00);
					sundryBalMap.put("contact_code", " ");
					errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
					BaseLogger.log("3", null, null, "1009@ errString gbf_sundrybal_upd:- [" + errString + "]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
					}
				}
			}
			// Exchange difference goes to acct_code__cf in transaction currency at rate 1: a
			// positive amount is debited and a negative one credited. Example: diff_amt__exch
			// -12.5 gives cr_amt 12.5. After a recompute this is the copied lines' summed
			// difference.
			if (Double.valueOf(("null".equals("" + HdrMap.get("diff_amt__exch")) ? "0.00" : "" + HdrMap.get("diff_amt__exch")).toString()).doubleValue() != 0)
			{
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", HdrMap.get("tran_date"));
				glTraceMap.put("eff_date", HdrMap.get("eff_date"));
				glTraceMap.put("fin_entity", HdrMap.get("fin_entity"));
				glTraceMap.put("site_code", HdrMap.get("site_code"));
				glTraceMap.put("sundry_type", "O");
				glTraceMap.put("sundry_code", " ");
				glTraceMap.put("acct_code", HdrMap.get("acct_code__cf"));
				glTraceMap.put("cctr_code", HdrMap.get("cctr_code__cf"));
				glTraceMap.put("emp_code", "");
				glTraceMap.put("anal_code", "");
				glTraceMap.put("curr_code", HdrMap.get("curr_code"));
				glTraceMap.put("exch_rate", 1);
				if (Double.valueOf(("null".equals("" + HdrMap.get("diff_amt__exch")) ? "0.00" : "" + HdrMap.get("diff_amt__exch")).toString()).doubleValue() > 0)
				{
					glTraceMap.put("dr_amt", Double.valueOf(("null".equals("" + HdrMap.get("diff_amt__exch")) ? "0.00" : "" + HdrMap.get("diff_amt__exch"))
							.toString()).doubleValue());
					glTraceMap.put("cr_amt", 0.00);
				}
				else
				{
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put("cr_amt",
							0.00 - (Double.valueOf(("null".equals("" + HdrMap.get("diff_amt__exch")) ? "0.00" : "" + HdrMap.get("diff_amt__exch")).toString())
									.doubleValue()));
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "MPCANC");
				glTraceMap.put("ref_id", HdrMap.get("tran_id"));
				glTraceMap.put("remarks", HdrMap.get("remarks"));

				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3", null, null, "1048@ errString glTraceUpdate [" + errString + "]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				else
				{
				}
			}
			// edi_option for window w_misc_pay_canc decides the batch load: 0 or no transetup row
			// skips it, while any positive value builds the transaction XML with CreateRCPXML and
			// passes it to createBatchLoad.
			sql = "select edi_option from transetup where tran_window = 'w_misc_pay_canc'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				lsEdiOption = rs.getInt("edi_option");
			}
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", null, null, "@V@ lsEdiOption :-[" + lsEdiOption + "]");
			if (lsEdiOption > 0)
			{
				glTraceMap.put("confirmed", "Y");
				glTraceMap.put("conf_date", today);
				glTraceMap.put("emp_code__aprv", loginEmpCode);
				// Get XML
				if (lsEdiOption == 2)
				{
					CreateRCPXML createRCPXML = new CreateRCPXML("w_misc_pay_canc", "tran_id");
					dataStr = createRCPXML.getTranXML(tranId, conn);
					BaseLogger.log("3", null, null, "dataStr 1273=[ " + dataStr + "]");
					Document ediDataDom = genericUtility.parseString(dataStr);

					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					// Whatever createBatchLoad returns, but SUCCESS, becomes this method's result.
					// gbfPostMpayCanc stops before setting confirmed on any non-empty result.
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay_canc", "0", xtraParams, conn);
					createRCPXML = null;
					e12CreateBatchLoad = null;

					// Only the exact text SUCCESS is cleared to an empty string; null passes
					// through as null, which the callers' checks treat like empty.
					if (errString != null && "SUCCESS".equals(errString))
					{
						BaseLogger.log("3", null, null, "1123@ retString from batchload [" + errString + "]");
						errString = "";
					}
				}
				else
				{
					// Any positive option other than 2 takes the same XML and batch-load steps;
					// the only difference is that a non-SUCCESS result is logged here.
					CreateRCPXML createRCPXML = new CreateRCPXML("w_misc_pay_canc", "tran_id");
					dataStr = createRCPXML.getTranXML(tranId, conn);

					BaseLogger.log("3", null, null, "1130@ dataStr [ " + dataStr + "]");
					Document ediDataDom = genericUtility.parseString(dataStr);

					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay_canc", "0", xtraParams, conn);

					createRCPXML = null;
					e12CreateBatchLoad = null;
					if (errString != null && "SUCCESS".equals(errString))
					{
						BaseLogger.log("3", null, null, "1140@ retString from batchload [" + errString + "]");
						errString = "";
					}
					else
					{
						BaseLogger.log("3", null, null, "1144@ retString from batchload [" + errString + "]");
					}
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Exception :MiscPayCancConf :gbfPostMiscPayCanchdr :==>" + e.getMessage());
			errString = genericUtility.createErrorString(e);
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (rs1 != null)
				{
					rs1.close();
					rs1 = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if (pstmt1 != null)
				{
					pstmt1.close();
					pstmt1 = null;
				}
			}
			catch (Exception e)
			{
				BaseLogger.log("3", null, null, "Exception : " + e);
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return errString;
	}

	/**
	 * Posts each DetList line: a credit on the payable side, a separate credit for any cash
	 * discount, a sundry balance credit, a misc_payables adjustment and entries for the original
	 * payment's tax. The original payment's pay_type picks the account: P uses the pair
	 * ibca_pay_ctrl holds for the payment's site and billing site, anything else uses the line's
	 * own AP account and sundry.
	 */
	public String gbfPostMpayCancDet(String tranId, HashMap HdrMap, ArrayList DetList, String xtraParams, Connection conn) throws RemoteException, ITMException
	{
		String errString = "";
		String loginEmpCode = "";
		String finEntity = "";
		String siteCode = "";
		String currCode = "";
		String refId = "";
		String refSer = "";
		String remarks = "";
		String sundryCode = "";
		String sundryType = "";
		String acctCode = "";
		String cctrCode = "";
		String analCode = "";
		String empCode = "";
		String lineNo = "";
		String lsPartydocref = "";
		String paymentNo = "";
		String taxcctrCode = "";
		String taxRecoCctr = "";
		String tranType = "";
		String taxacctCode = "";
		String taxRecoAcct = "";
		String sql = "";
		String lsPayType = "";
		String lsSiteCodeBill = "";
		String lsSiteCode = "";
		String lsAcctCodePay = "";
		String lsCctrCodePay = "";
		String lsTranSer = "";
		String lsRefNo = "";
		String acctCodeAp = "";
		String cctrCodeAp = "";
		String lsContactCode = "";
		String lsAcctCode = "";
		String lsCctrCode = "";

		HashMap detailMap = new HashMap();
		HashMap lstrSundrybal = new HashMap();
		HashMap Frm_Loc_Strcdmap = new HashMap();
		FinCommon finCommon = null;
		ValidatorEJB validatorEJB = new ValidatorEJB();
		ITMDBAccessEJB itmDBAccessEJB = null;
		HashMap glTraceMap = null;
		HashMap DetMap = null;
		Timestamp today = null;
		Date tranDate = null;
		Date effDate = null;
		double exchRate = 0;
		double amount = 0;
		double lcDiscamt = 0;
		double lcPayamt = 0;
		double lcPayAmt = 0;
		double recoAmount = 0;
		double taxamount = 0;

		int updCount = 0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = 0;
		try
		{
			finCommon = new FinCommon();
			loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			today = new Timestamp(System.currentTimeMillis());
			itmDBAccessEJB = new ITMDBAccessEJB();

			// HdrMap holds Timestamps, a subclass of java.util.Date, so these casts hold; the
			// values are turned back into Timestamps for each GL entry.
			tranDate = (Date) HdrMap.get("tran_date");
			effDate = (Date) HdrMap.get("eff_date");
			finEntity = (String) HdrMap.get("fin_entity");
			siteCode = (String) HdrMap.get("site_code");
			tranType = (String) HdrMap.get("tran_type");
			currCode = (String) HdrMap.get("curr_code");
			exchRate = Double.parseDouble(HdrMap.get("exch_rate") + "");
			refId = (String) HdrMap.get("tran_id");
			refSer = (String) HdrMap.get("tran_ser");
			remarks = (String) HdrMap.get("remarks");

			BaseLogger.log("3", null, null, "DetList SIZE " + DetList.size());
			BaseLogger.log("3", null, null, "Header Map " + HdrMap.toString());

			paymentNo = (String) HdrMap.get("payment_no");
			BaseLogger.log("3", null, null, "1221@ paymentNo[" + paymentNo + "]" + "DetList SIZE [" + DetList.toString() + "]");

			// Only a confirmed original payment is read; with no such row pay_type and
			// site_code__bill become empty strings and the lines post as a payment that is not of
			// type P.
			sql = "select pay_type, site_code__bill, site_code "
					+ "from misc_payment where tran_id = ? and confirmed = 'Y'";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, paymentNo);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				lsPayType = rs.getString("pay_type");
				lsSiteCodeBill = rs.getString("site_code__bill");
				lsSiteCode = rs.getString("site_code");
			}
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", null, null, "1232@ lsPayType[" + lsPayType + "]" + "lsSiteCodeBill[" + lsSiteCodeBill + "]" + "lsSiteCode[" + lsSiteCode + "]");
			if (lsPayType == null || lsPayType.trim().length() == 0)
			{
				lsPayType = "";
			}

			if (lsSiteCodeBill == null || lsSiteCodeBill.trim().length() == 0)
			{
				lsSiteCodeBill = "";
			}

			// For pay_type P the account pair comes from ibca_pay_ctrl keyed by the payment's
			// site_code and site_code__bill; with no row both codes stay empty strings and are
			// still used for posting.
			if ("P".equalsIgnoreCase(lsPayType.trim()))
			{
				sql = "select acct_code__pay, cctr_code__pay " + "from ibca_pay_ctrl "
						+ "where site_code__from = ? and site_code__to = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSiteCode);
				pstmt.setString(2, lsSiteCodeBill);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					lsAcctCodePay = rs.getString("acct_code__pay");
					lsCctrCodePay = rs.getString("cctr_code__pay");
				}
				closeRsPstmt(rs, pstmt);
			}
			BaseLogger.log("3", null, null, "1256@ lsAcctCodePay[" + lsAcctCodePay + "]" + "lsCctrCodePay[" + lsCctrCodePay + "]");
			for (int ctr = 0; ctr < DetList.size(); ctr++)
			{
				DetMap = new HashMap();
				DetMap = (HashMap) DetList.get(ctr);

				sundryCode = (String) DetMap.get("sundry_code");
				sundryType = (String) DetMap.get("sundry_type");
				acctCodeAp = (String) DetMap.get("acct_code__ap");
				cctrCodeAp = (String) DetMap.get("cctr_code__ap");
				tranDate = (Date) HdrMap.get("tran_date");
				effDate = (Date) HdrMap.get("eff_date");
				finEntity = (String) HdrMap.get("fin_entity");
				siteCode = (String) HdrMap.get("site_code");

				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", new java.sql.Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date", new java.sql.Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity", finEntity);
				glTraceMap.put("site_code", siteCode);

				if ("P".equalsIgnoreCase(lsPayType.trim()))
				{
					glTraceMap.put("sundry_type", "O");
					glTraceMap.put("sundry_code", "");
					glTraceMap.put("acct_code", lsAcctCodePay);
					glTraceMap.put("cctr_code", lsCctrCodePay);
				}
				else
				{
					glTraceMap.put("sundry_type", sundryType);
					glTraceMap.put("sundry_code", sundryCode);
					glTraceMap.put("acct_code", acctCodeAp);
					glTraceMap.put("cctr_code", cctrCodeAp);
				}

				glTraceMap.put("emp_code", "");
				glTraceMap.put("anal_code", "");
				glTraceMap.put("curr_code", DetMap.get("curr_code"));
				glTraceMap.put("exch_rate", DetMap.get("exch_rate__vouch"));

				// The main credit leaves out the discount, which is credited separately below.
				// Example: pay_amt 500 with discount_amt 20 credits 480 here and 20 in the
				// discount entry, 500 in total; with no discount the full pay_amt is credited.
				lcDiscamt = Double.valueOf(("null".equals("" + DetMap.get("discount_amt")) ? "0.00" : "" + DetMap.get("discount_amt")).toString()).doubleValue();

				lcPayamt = Double.valueOf(("null".equals("" + DetMap.get("pay_amt")) ? "0.00" : "" + DetMap.get("pay_amt")).toString()).doubleValue();

				if (lcDiscamt > 0)
				{
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put("cr_amt", (lcPayamt - lcDiscamt));
				}
				else
				{
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put("cr_amt", DetMap.get("pay_amt"));
				}

				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "MPCANC");
				glTraceMap.put("ref_id", HdrMap.get("tran_id"));
				glTraceMap.put("remarks", HdrMap.get("remarks"));

				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3", null, null, "1312@ errString glTraceUpdate[" + errString + "]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				else
				{
				}

				lcDiscamt = Double.valueOf(("null".equals("" + DetMap.get("discount_amt")) ? "0.00" : "" + DetMap.get("discount_amt")).toString()).doubleValue();

				if (lcDiscamt > 0)
				{
					// The discount entry always uses the line's AP account and sundry, even for
					// pay_type P, with a remark built from the voucher number and date; vouch_no
					// and vouch_date must be non-null or toString throws.
					glTraceMap.put("acct_code", DetMap.get("acct_code__ap"));
					glTraceMap.put("cctr_code", DetMap.get("cctr_code__ap"));
					glTraceMap.put("remarks", "Cash Discount Received: " + DetMap.get("vouch_no").toString() + " dated : " + DetMap.get("vouch_date").toString());
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put("cr_amt", lcDiscamt);
					glTraceMap.put("sundry_type", DetMap.get("sundry_type"));
					glTraceMap.put("sundry_code", DetMap.get("sundry_code"));
					errString = finCommon.glTraceUpdate(glTraceMap, conn);
					BaseLogger.log("3", null, null, "1329@ errString glTraceUpdate[" + errString + "]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
					}
				}

				// The sundry type is read back from glTraceMap, so it reflects the last entry
				// posted: for pay_type P without discount it is O and no sundry balance is
				// written, while a discount entry switches it to the line's own sundry type.
				sundryType = (String) glTraceMap.get("sundry_type");
				BaseLogger.log("3", null, null, "1337@ sundryType[" + sundryType + "]");
				if (!"O".equalsIgnoreCase(sundryType.trim()))
				{
					lstrSundrybal = new HashMap();
					lstrSundrybal.put("tran_date", HdrMap.get("tran_date"));
					lstrSundrybal.put("eff_date", HdrMap.get("eff_date"));
					lstrSundrybal.put("fin_entity", HdrMap.get("fin_entity"));
					lstrSundrybal.put("site_code", HdrMap.get("site_code"));
					lstrSundrybal.put("sundry_type", DetMap.get("sundry_type"));
					lstrSundrybal.put("sundry_code", DetMap.get("sundry_code"));
					if ("P".equalsIgnoreCase(lsPayType.trim()))
					{
						lstrSundrybal.put("acct_code", lsAcctCodePay);
						lstrSundrybal.put("cctr_code", lsCctrCodePay);
					}
					else
					{
						lstrSundrybal.put("acct_code", DetMap.get("acct_code__ap"));
						lstrSundrybal.put("cctr_code", DetMap.get("cctr_code__ap"));
					}
					lstrSundrybal.put("curr_code", DetMap.get("curr_code"));
					lstrSundrybal.put("exch_rate", DetMap.get("exch_rate__vouch"));
					lstrSundrybal.put("dr_amt", 0.00);
					// The sundry balance is credited with the full pay_amt, discount included,
					// using the contact code FinCommon finds for this sundry type and code.
					lstrSundrybal.put("cr_amt", DetMap.get("pay_amt"));
					lstrSundrybal.put("adv_amt", 0.00);

					lsContactCode = finCommon.getContactCode(((String) lstrSundrybal.get("sundry_type")), ((String) lstrSundrybal.get("sundry_code")), conn);

					lstrSundrybal.put("contact_code", lsContactCode);
					errString = finCommon.gbf_sundrybal_upd(lstrSundrybal, conn);
					BaseLogger.log("3", null, null, "1365@ errString gbf_sundrybal_upd[" + errString + "]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
					}
				}

				// For payments not of type P, the misc_payables row matched by the line's tran_ser
				// and voucher number has its adjustment cut by pay_amt, status set to D and PDC
				// amounts cleared. Example: adj_amt 1500 and pay_amt 500 leave 1000.
				if (!"P".equalsIgnoreCase(lsPayType.trim()))
				{
					lsTranSer = DetMap.get("tran_ser").toString();
					lsRefNo = DetMap.get("vouch_no").toString();
					lcPayAmt = Double.valueOf(("null".equals("" + DetMap.get("pay_amt")) ? "0.00" : "" + DetMap.get("pay_amt")).toString()).doubleValue();

					BaseLogger.log("3", null, null, "1424@ lsTranSer[" + lsTranSer + "]" + "lsRefNo[" + lsRefNo + "]" + "lcPayAmt[" + lcPayAmt + "]");

					sql = "update misc_payables set adj_amt = adj_amt -?,status ='D',"
							+ "pdc_amount = 0, pdc_amount_adj = 0,status_date = ? where tran_ser = ? and ref_no =?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setDouble(1, lcPayAmt);
					pstmt.setTimestamp(2, today);
					pstmt.setString(3, lsTranSer);
					pstmt.setString(4, lsRefNo);

					pstmt.executeUpdate();

					pstmt.close();
					pstmt = null;
				}

				// The line number is prefixed with three spaces and passed to utilMethod.right
				// with 3, and that form is the one matched against taxtran.line_no; a null line_no
				// throws here.
				lineNo = (String) DetMap.get("line_no");
				lineNo = utilMethod.right("   " + lineNo.trim(), 3);
				paymentNo = (String) HdrMap.get("payment_no");

				BaseLogger.log("3", null, null, "1391@ paymentNo[" + paymentNo + "]" + "lineNo[" + lineNo + "]");

				// Tax recorded on the original payment's line under tran_code M-PAY is summed per
				// account and cost centre, NULL tax counting as 0 and rows with effect N left out.
				sql = "select sum(case when tax_amt is null then 0 else tax_amt end ) as tax_amt,"
						+ "acct_code, cctr_code from taxtran where tran_code = 'M-PAY' "
						+ "and tran_id =? and line_no =? and effect <> 'N' group by acct_code, cctr_code";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, paymentNo);
				pstmt.setString(2, lineNo);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					lsAcctCode = rs.getString("acct_code");
					lsCctrCode = rs.getString("cctr_code");
					taxamount = rs.getDouble("tax_amt");

					BaseLogger.log("3", null, null, "1432@ lsAcctCode[" + lsAcctCode + "]" + "lsCctrCode[" + lsCctrCode + "]" + "taxamount[" + taxamount + "]");
					// Each non-zero tax group is posted in header currency and rate: positive tax
					// is credited and negative tax debited by its absolute value. Example: 18
					// gives cr 18 and -5 gives dr 5. A missing cost centre falls back to the
					// line's AP cost centre.
					if (taxamount != 0)
					{
						glTraceMap = new HashMap();
						glTraceMap.put("tran_date", new java.sql.Timestamp(tranDate.getTime()));
						glTraceMap.put("eff_date", new java.sql.Timestamp(effDate.getTime()));
						glTraceMap.put("fin_entity", finEntity);
						glTraceMap.put("site_code", siteCode);
						glTraceMap.put("sundry_type", "O");
						glTraceMap.put("sundry_code", " ");
						glTraceMap.put("acct_code", lsAcctCode);
						if (lsCctrCode == null || lsCctrCode.trim().length() == 0)
						{
							lsCctrCode = DetMap.get("cctr_code__ap").toString();
						}
						glTraceMap.put("cctr_code", lsCctrCode);
						glTraceMap.put("curr_code", HdrMap.get("curr_code"));
						glTraceMap.put("exch_rate", HdrMap.get("exch_rate"));
						glTraceMap.put("ref_type", "F");
						glTraceMap.put("ref_ser", "MPCANC");
						glTraceMap.put("ref_id", HdrMap.get("tran_id"));
						if (taxamount > 0)
						{
							glTraceMap.put("dr_amt", 0.00);
							glTraceMap.put("cr_amt", taxamount);
						}
						else
						{
							glTraceMap.put("dr_amt", 0.00 - taxamount);
							glTraceMap.put("cr_amt", 0.00);
						}
						// party_doc_ref is looked up by the MPCANC series and the header tran id,
						// and only the tax entries carry it.
						lsPartydocref = finCommon.gfGetPartyDocRef(glTraceMap.get("ref_ser").toString(), glTraceMap.get("ref_id").toString(), conn);
						BaseLogger.log("3", null, null, "1433@ lsPartydocref[" + lsPartydocref + "]");
						glTraceMap.put("party_doc_ref", lsPartydocref);

						errString = finCommon.glTraceUpdate(glTraceMap, conn);
						BaseLogger.log("3", null, null, "1436@ errString glTraceUpdate [" + errString + "]");
						if (errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
						else
						{
						}
					}
				}
				// Closed once per line because rs and pstmt are reused by the next line's queries.
				closeRsPstmt(rs, pstmt);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Exception in gbfPostMiscPayCancDet--[" + e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return errString;
	}

	/**
	 * Closes a result set and a statement, either of which may be null. Nulling the parameters
	 * changes only local copies, so callers' variables still point at the closed objects; later
	 * finally blocks close them again, which JDBC treats as a no-op.
	 */
	private void closeRsPstmt(ResultSet rs, PreparedStatement pstmt) throws ITMException
	{
		try
		{
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new ITMException(e);
		}
	}

	/**
	 * Same closing as closeRsPstmt, but it logs the failure and wraps any Exception, not only
	 * SQLException, in ITMException.
	 */
	private void closeResource(ResultSet rs, PreparedStatement pstmt) throws ITMException
	{
		try
		{
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}

		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Exception in MiscPayCanConf][closeResource]--[" + e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}
	}

	/**
	 * Splits str1 on any of the characters in delimeter and skips empty tokens, as StringTokenizer
	 * does. Example: "a,,b" with "," gives ["a", "b"]. A null str1 throws NullPointerException.
	 */
	private String[] string2StringArray(String str1, String delimeter)
	{
		StringTokenizer st = new StringTokenizer(str1, delimeter);
		int count = st.countTokens();
		String arry1[] = new String[count];
		int i = 0;
		while (st.hasMoreTokens())
		{
			arry1[i] = st.nextToken();
			System.out.print("Token " + i + " :[" + arry1[i] + "]");
			i++;
		}

		BaseLogger.log("3", null, null, "");

		return arry1;

	}

	/**
	 * Builds a message from the code's error string: it keeps everything up to and including
	 * <message> (9 characters long), inserts trace, closes the message and opens a description,
	 * then appends the rest from </description> on. The code's own message and description texts
	 * are dropped. A missing </description> makes substring throw, which ends as ITMException.
	 */
	private String getMsg(String trace, String Code, Connection conn) throws ITMException, Exception
	{
		String mainStr = "";
		try
		{

			ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

			String errString = "";
			errString = itmDBAccessEJB.getErrorString("", Code, "", "", conn);

			String begPart = errString.substring(0, errString.indexOf("<message>") + 9);
			errString.substring(0, errString.indexOf("<description>") + 13);

			String endDesc = errString.substring(errString.indexOf("</description>"));

			mainStr = begPart + trace + " </message><description>";
			mainStr = mainStr + endDesc;
			begPart = null;
			itmDBAccessEJB = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ITMException(e);
		}
		return mainStr;

	}

	/**
	 * Maps null to an empty string but, unlike checkNullAndTrim, leaves other values untrimmed.
	 */
	private String checkNull(String str)
	{
		if (str == null)
		{
			return "";
		}
		return str;
	}

	/**
	 * Null becomes empty and any other value is trimmed, so an all-blank value also comes back
	 * empty.
	 */
	public String checkNullAndTrim(String inputVal)
	{
		if (inputVal == null)
		{
			inputVal = "";
		}
		else
		{
			inputVal = inputVal.trim();
		}
		return inputVal;
	}

}
