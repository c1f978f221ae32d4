/*
 * Confirms a direct expense payment whose header is in payment_exp and whose lines are in
 * paydet_exp. The four-argument confirm checks the header state against the DIRECT_PAY_PAID
 * parameter and then calls gbfRetrieveExpPay. That method locks the header, checks that the lines
 * add up to it and, unless warnings are ignored, checks the bank balance, then loads the header
 * and lines into maps. gbfPostExpPay hands those maps to gbfPostExpPayhdr, which posts the bank
 * side, and to gbfPostExpPaydet, which posts each line with its tax and recovery amounts, and
 * finally marks the header confirmed. Every step shares one connection and returns a message
 * string: an empty string means carry on, a message containing VTCICONF3 is committed when confirm
 * opened the connection itself, and any other non-empty message is rolled back.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

 /**
  * Stateless bean whose fields are never reassigned during a call. Each method keeps its data in
  * local variables and passes the one Connection down the chain, so all postings of a confirmation
  * share one transaction.
  */
 @Stateless
public class PaymentExpenseConf  extends ActionHandlerEJB   {

	/**
	 * Helper objects built once per bean instance. finCommon supplies the fin parameters, the bank
	 * balance check and every ledger posting call. itmDBAccessEJB turns message codes into the
	 * strings these methods return. genericUtility and validatorEJB read values out of xtraParams,
	 * and genericUtility also supplies the date formats.
	 */
	FinCommon finCommon =  new FinCommon();   
	UtilMethods utilMethod = new UtilMethods();
	ValidatorEJB validatorEJB = new ValidatorEJB();    
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();   
	DistCommon distCommon =  new DistCommon(); 
	E12GenericUtility genericUtility=new E12GenericUtility();   
	
	/**
	 * Entry point without a connection. It passes null, so the four-argument confirm opens its own
	 * connection, commits or rolls back, and closes it. The result is that call's message string.
	 * Any exception is logged and rethrown wrapped in ITMException, so the caller never receives
	 * the error text built here.
	 */
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException {

	 String errString = "";
	 java.sql.Connection conn = null;

	try 
	{
			BaseLogger.log("3", getUserInfo(), null,">>>>>>tranId["+ tranId+"]");
			errString = confirm(tranId, xtraParams, forcedFlag, conn);
			return errString;
	}

	catch (Exception e) 
		{
			errString = genericUtility.createErrorString(e);
			BaseLogger.log("3", getUserInfo(), null,"errString in confirm() ==>["
					+ errString + "]");
			e.printStackTrace();
			throw new ITMException(e);
		} 
  
}

	 /**
	  * Validates the payment_exp header and, when its state allows, runs the posting chain. With a
	  * null conn it opens its own connection with auto-commit off and owns commit, rollback and
	  * close. A caller's connection is never committed or closed here, but it is still rolled back
	  * on an exception or on a non-empty message without VTCICONF3. An empty or null result leaves
	  * the transaction neither committed nor rolled back.
	  */
	 public String confirm(String tranId, String xtraParams,String forcedFlag,java.sql.Connection conn) throws RemoteException,ITMException
	 {
	
	 BaseLogger.log("3", getUserInfo(), null,"Direct Payments confirm called........@@@@");

	 String sql = "";
	 String confirm = "";
	 String siteCode = "";
	 String errString = "";
	 String loginEmpCode = "";
	 
	 PreparedStatement pstmt = null;
	 ResultSet rs = null;
	 
	 boolean connStatus = false;
	 
	 Boolean isValTran = false;
	 
	 String chgUser = "";
	 String directPayPaid = "";
	 
	 double netAmt = 0.0;
	 double netAmtPaid = 0.0;
	 
	 try 
	 {

		 // connStatus records that this method owns the connection; the finally block commits and
		 // closes only when it is true.
		 if(conn == null)
			{
			 conn = getConnection();
			 conn.setAutoCommit(false);
			 connStatus = true;
			}

		 // The login site is only a default. When the header is found, it is replaced by the
		 // header's own site_code, which is the value gbfRetrieveExpPay filters on.
		 loginEmpCode  =  genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
		 siteCode	  =   genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginSiteCode");
		
		 BaseLogger.log("3", getUserInfo(), null,"96@ siteCode --["+ siteCode+ "]loginEmpCode["+ loginEmpCode+"]"+ "tran id [" + tranId + "]" );
		 
		 // The parameter lookup returns NULLFOUND when no value is set, and that is treated as N.
		 // checkNull turns a null into an empty string, which is neither Y nor N and therefore
		 // leads to VTMCONF1 below.
		 directPayPaid = checkNull(finCommon.getFinparams("999999" , "DIRECT_PAY_PAID",conn));
		
				
			if ("NULLFOUND".equalsIgnoreCase(directPayPaid))
			{
				directPayPaid = "N";
			}
			// Only the first matching row is read, and a null confirmed value is read as N.
			sql="select confirmed, net_amt, net_amt__paid, site_code from payment_exp where tran_id = ? ";
			pstmt= conn.prepareStatement(sql);
			pstmt.setString(1,tranId);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				isValTran = true;
				confirm= rs.getString("confirmed")== null ? "N" : rs.getString("confirmed");
				netAmt= rs.getDouble("net_amt");
				netAmtPaid=rs.getDouble("net_amt__paid");
				siteCode = checkNull(rs.getString("site_code"));
			}
			if(rs!= null)
			{
				rs.close();
				rs = null;
			}
			if(pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}
			
			// No header row for the id: VTMCONF20 is returned before anything is locked or posted.
			if(!isValTran)
			{
			
				errString = itmDBAccessEJB.getErrorString("","VTMCONF20","","",conn);
				return errString;
			}
		
			 
			// A partly paid header (P) must have net_amt__paid equal to net_amt, compared exactly
			// as doubles. For example, net 1000.0 with 600.0 paid returns VTPAYDIFF. Headers in
			// any other state skip this check.
			if((netAmt != netAmtPaid) && "P".equalsIgnoreCase(confirm))
			{
				
			
				errString = itmDBAccessEJB.getErrorString("","VTPAYDIFF","","",conn);
				return errString;
			}
		
			// Only two pairs are posted: a P header when DIRECT_PAY_PAID is Y, and an N header
			// when it is N. Because && binds tighter than ||, the test reads as (Y and P) or (N
			// and N).
			if("Y".equalsIgnoreCase(directPayPaid) && "P".equalsIgnoreCase(confirm) || ("N".equalsIgnoreCase(directPayPaid) && "N".equalsIgnoreCase(confirm)))
			{
				
		
				errString = gbfRetrieveExpPay(tranId, siteCode, xtraParams,conn);
			
					// Any non-empty message from the chain is returned as is, including the
					// VTCICONF3 success message. The finally block decides between commit and
					// rollback from the message text.
					if(errString != null && errString.trim().length() > 0)
					{
					
					return errString;
					}
					else
					{
						BaseLogger.log("3", getUserInfo(), null,"Error String from main confirm method.....[" + errString + "]");
						
					}
			}
			else
			{
				// Flag Y with an unconfirmed header gives VTPAID1. Every other state gives
				// VTMCONF1, for example a header already Y, flag N with a P header, or a flag that
				// is neither Y nor N.
				if("Y".equalsIgnoreCase(directPayPaid) && "N".equalsIgnoreCase(confirm))
				{
					BaseLogger.log("3", getUserInfo(), null, "testing>>>>VTPAID1>>>>>");
					errString = itmDBAccessEJB.getErrorString("","VTPAID1","","",conn);
					return errString;
				}
				BaseLogger.log("3", getUserInfo(), null,"The Selected transaction is already confirmed");
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn);
				return errString;
			}
		
	   		
		} 
	 	catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception ::"+ "[" + e.getMessage() + "]");
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();
			
			// Rollback is attempted on any exception, whether or not the connection is owned. A
			// failed rollback is only logged, so the original exception is the one rethrown.
			try
			{
				conn.rollback();	
			}
			catch(Exception exp)
			{
				BaseLogger.log("3", getUserInfo(), null,"Exception while rollbacking in catch confirm method");
			}
			throw new ITMException(e);
		}
	 	finally
		{
	 		BaseLogger.log("3", getUserInfo(), null,"IN fINALLY PaymentExpenseconf confirm connStatus["+ connStatus+"]errString["+errString+ "]");
			try 
				{
					// Commit and rollback depend on the message text. A message containing
					// VTCICONF3 counts as success and is committed only on an owned connection.
					// Any other non-empty message rolls back the connection, owned or not. An
					// empty or null message does neither.
					if(errString != null  && errString.trim().length() > 0)
					{
						if (errString.indexOf("VTCICONF3") > -1)
						{
							if(connStatus)
							{
								BaseLogger.log("3", getUserInfo(), null,"Transaction commited111.............from PaymentExpenseconf");
								conn.commit();
							}
						}
						else
						{
							BaseLogger.log("3", getUserInfo(), null,"CONNECTION Rollbacking......................................");
							conn.rollback();
							BaseLogger.log("3", getUserInfo(), null,"CONNECTION Rollback......................................");
						}
					}
					
					if(rs != null)
					{
						rs.close();
						rs = null;
					}
					if(pstmt != null)
					{	
						pstmt.close();
						pstmt = null;
					}	
					// Only a connection opened here is closed; a caller's connection stays open.
					if(connStatus)
					{
					   conn.close();
					}  
					BaseLogger.log("3", getUserInfo(), null,"The Selected transaction is already confirmed");
				} 
				catch (Exception e) 
				{
					BaseLogger.log("3", getUserInfo(), null,"Exception : [" + e + "]");
					e.printStackTrace();
					throw new ITMException(e);
				}
		}
		// Reached when the chain returned an empty or null message, which is passed back
		// unchanged.
		return errString;

	}


	/**
	 * Builds the header map and the line maps and hands them to gbfPostExpPay. Checks run in a
	 * fixed order: approver present, header locked, lines summing to the header, then the bank
	 * balance. The first failure returns its message before gbfPostExpPay runs. The result is the
	 * message from the last gbfPostExpPay call, or an empty string when no header matched the
	 * query.
	 */
	private String gbfRetrieveExpPay(String tranId, String siteCode,String xtraParams, Connection conn) throws RemoteException,
			ITMException {

		BaseLogger.log("3", getUserInfo(), null,"gbfRetrieveExpPay() method called>>>>>");
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		
		ResultSet rs = null;
		ResultSet rs1 = null;
		

		Timestamp today = null;
		Timestamp tranDate = null;
		
		HashMap HdrMap = null;

		HashMap DetMap = null;

		ArrayList DetList = new ArrayList();

		String loginEmpCode = "";

		double netAmtHdr = 0.0;
		double netAmtSumDet =   0.0;

		String bankCode = "";

		String ignoreChkLimit = "";
		String tranIDPayExp = "";

		String sql = "";
		String errString = "";

		ArrayList<String> tranIDList = new ArrayList<String>();

		try {
			loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");

			today = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
			// This is today at midnight. Timestamp.valueOf accepts only yyyy-mm-dd followed by the
			// time, so the DB date format must produce that shape. The value is replaced by each
			// header's tran_date before the balance check uses it.
			tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");
		

			BaseLogger.log("3", getUserInfo(), null,"loginEmpCode[" + loginEmpCode + "]today["
					+ today + "]tranDate[" + tranDate + "]siteCode["
					+ siteCode + "]tranId[" + tranId + "]");

			// Without a login employee code, nothing is selected and EMPAPRV is returned.
			if ((loginEmpCode == null) || (loginEmpCode.trim().length() == 0)) {
				errString = itmDBAccessEJB.getErrorString("",
						"EMPAPRV", "", "", conn);
				return errString;
			} else {
				// Both bounds take the same id, so only headers with exactly this tran_id, on the
				// header's own site and still N or P, are collected in ascending order.
				sql = "SELECT tran_id FROM payment_exp where tran_id >= ? and tran_id <= ? and  site_code =  ? and (confirmed = 'N' or confirmed = 'P') ORDER BY tran_id ASC ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				pstmt.setString(2, tranId);
				pstmt.setString(3, siteCode);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					tranIDPayExp = rs.getString("tran_id");
					tranIDList.add(tranIDPayExp);
				}

				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

				BaseLogger.log("3", getUserInfo(), null,"275@ tranIDList[" + tranIDList.toString()
						+ "]");

				// Each id is processed fully before the next one. The loop keeps going after a
				// non-empty gbfPostExpPay result, so only the last id's message is returned.
				for (int i = 0; i < tranIDList.size(); i++) {
					tranIDPayExp = tranIDList.get(i);

					// Locks the header row until commit or rollback. DB2 uses FOR UPDATE, SQL
					// Server the UPDLOCK hint, and any other database FOR UPDATE NOWAIT. Under
					// NOWAIT, a row already locked by another session raises an SQL error at once
					// instead of waiting, and that error surfaces as ITMException.
					if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME)) {
						sql = " select tran_id, net_amt, bank_code, site_code, tran_date from payment_exp where tran_id = ? for update ";
					} else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) // SQL SERVER
					{
						sql = "select tran_id, net_amt, bank_code, site_code, tran_date from payment_exp (updlock) where tran_id = ? ";
					} else {
						sql = " select tran_id, net_amt, bank_code, site_code, tran_date from payment_exp where tran_id = ? for update nowait ";
					}
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDPayExp);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						tranIDPayExp = rs.getString("tran_id") == null ? " "
								: rs.getString("tran_id");
						netAmtHdr = rs.getDouble("net_amt");
						bankCode = checkNull(rs.getString("bank_code"));
						siteCode = checkNull(rs.getString("site_code"));
						tranDate = rs.getTimestamp("tran_date");
						
					}
					if (rs != null) {
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}

					BaseLogger.log("3", getUserInfo(), null,"314@ tranIDPayExp ["
							+ tranIDPayExp + "] netAmtHdr [" + netAmtHdr
							+ "]bankCode[" + bankCode + "]siteCode[" + siteCode
							+ "]tranDate[" + tranDate + "]");

					sql = "select sum(net_amt) from paydet_exp where tran_id = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDPayExp);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						netAmtSumDet = rs.getDouble(1);

					}
					if (rs != null) {
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}

					BaseLogger.log("3", getUserInfo(), null,"334@ netAmtSumDet ["
							+ netAmtSumDet + "]");

					if (netAmtHdr != netAmtSumDet) {
						errString = itmDBAccessEJB.getErrorString("", "VTPOST2",
								"", "", conn);
						return errString;
					}
					
					// IGNORE_WARNINGS that is missing, blank or NULLFOUND counts as N. N runs the
					// bank balance check for the header amount on the header's tran_date; any
					// other value skips it.
					ignoreChkLimit = finCommon.getFinparams("999999",
							"IGNORE_WARNINGS", conn);
					if ((ignoreChkLimit == null)
							|| (ignoreChkLimit.trim().length() == 0)
							|| ("NULLFOUND".equalsIgnoreCase(ignoreChkLimit))) {
						ignoreChkLimit = "N";
					}
					if ("N".equalsIgnoreCase(ignoreChkLimit)) {

						errString = finCommon.gbfBalChk(bankCode, siteCode,
								tranDate, netAmtHdr, conn);

						BaseLogger.log("3", getUserInfo(), null,"350@ errString after calling gbfBalChk()["
								+ errString + "]");

						if ((errString != null)
								&& (errString.trim().length() > 0)) {
							return errString;
						}
					}

					// set the sql for each transaction
					sql = " Select tran_id, tran_date, tran_type, eff_date, sundry_type, sundry_code, site_code, fin_entity, pay_mode, ref_no, ref_date, bank_code, dlv_mode, dlv_ref, curr_code, net_amt,  net_amt__bc, acct_code__bal, cctr_code__bal, proj_code, confirmed, conf_date, remarks, emp_code__aprv, chg_date, chg_user, chg_term, exch_rate, net_amt__paid, chq_name,  purc_order, tax_amt, amount, tax_date, add_date, add_user, add_term, wf_status FROM payment_exp WHERE  tran_id = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDPayExp);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						HdrMap = new HashMap();
						HdrMap.put("tran_id" , tranId);
						HdrMap.put("tran_date" , rs.getTimestamp("tran_date"));
						HdrMap.put("tran_type" , rs.getString("tran_type"));
						HdrMap.put("eff_date" , rs.getTimestamp("eff_date"));
						HdrMap.put("sundry_type" , rs.getString("sundry_type"));
						HdrMap.put("sundry_code" , rs.getString("sundry_code"));
						HdrMap.put("site_code" , rs.getString("site_code"));
						HdrMap.put("fin_entity" , rs.getString("fin_entity"));
						HdrMap.put("pay_mode" , rs.getString("pay_mode"));
						HdrMap.put("ref_no" , rs.getString("ref_no"));
						HdrMap.put("ref_date" , rs.getTimestamp("ref_date"));
						HdrMap.put("bank_code" , rs.getString("bank_code"));
						HdrMap.put("dlv_mode" , rs.getString("dlv_mode"));
						HdrMap.put("dlv_ref" , rs.getString("dlv_ref"));
						HdrMap.put("curr_code" , rs.getString("curr_code"));
						HdrMap.put("net_amt" , new Double(rs.getDouble("net_amt")));
						HdrMap.put("net_amt__bc" , new Double(rs.getDouble("net_amt__bc")));

						HdrMap.put("acct_code__bal" , rs.getString("acct_code__bal"));
						HdrMap.put("cctr_code__bal" , rs.getString("cctr_code__bal"));
						HdrMap.put("proj_code" , rs.getString("proj_code"));
						HdrMap.put("confirmed" , rs.getString("confirmed"));
						HdrMap.put("conf_date" , rs.getTimestamp("conf_date"));
						HdrMap.put("remarks" , rs.getString("remarks"));
						HdrMap.put("emp_code__aprv" ,rs.getString("emp_code__aprv"));
						HdrMap.put("exch_rate" , new Double(rs.getDouble("exch_rate")));
						HdrMap.put("net_amt__paid" , rs.getDouble("net_amt__paid"));
						HdrMap.put("chq_name" , rs.getString("chq_name"));
						HdrMap.put("purc_order" , rs.getString("purc_order"));
						HdrMap.put("tax_amt" , rs.getDouble("tax_amt"));
						HdrMap.put("amount" , rs.getDouble("amount"));
						HdrMap.put("tax_date" , rs.getTimestamp("tax_date"));
						
						BaseLogger.log("3", getUserInfo(), null," Header Map..........["+HdrMap.toString()+"]");
						
					}

					if (rs != null) {
						rs.close();
						rs = null;
					}
					
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}

		
					
					// tranId is read back from the map, so the detail query and gbfPostExpPay use
					// the same id that HdrMap carries.
					tranId =(String)HdrMap.get("tran_id");
							
					BaseLogger.log("3", getUserInfo(), null,"409@ tranId["+tranId+"]");
				

					// Lines are read with their header using Oracle (+) outer joins on cost centre
					// and analysis, but inner joins on ACCOUNTS. A line whose acct_code has no
					// ACCOUNTS row, or a header whose acct_code__bal has none, therefore yields no
					// line map.
					sql = " SELECT PAYDET_EXP.TRAN_ID, PAYDET_EXP.LINE_NO, PAYDET_EXP.ACCT_CODE, PAYDET_EXP.CCTR_CODE, PAYDET_EXP.AMOUNT, PAYDET_EXP.REMARKS, PAYDET_EXP.EMP_CODE, PAYDET_EXP.ANAL_CODE, PAYDET_EXP.TAX_CLASS, PAYDET_EXP.TAX_CHAP,  PAYDET_EXP.TAX_ENV, PAYDET_EXP.TAX_AMT, PAYDET_EXP.NET_AMT, PAYDET_EXP.PROJ_CODE  FROM PAYDET_EXP, ACCOUNTS ACCOUNTS_A, COSTCTR COSTCTR_A, ANALYSIS ANALYSIS_A, PAYMENT_EXP, ANALYSIS ANALYSIS_B, ACCOUNTS ACCOUNTS_B, COSTCTR COSTCTR_B  WHERE  paydet_exp.cctr_code = costctr_a.cctr_code (+) and  paydet_exp.anal_code = analysis_a.anal_code (+) and  payment_exp.anal_code = analysis_b.anal_code (+) and  payment_exp.cctr_code__bal = costctr_b.cctr_code (+) and  PAYDET_EXP.ACCT_CODE = ACCOUNTS_A.ACCT_CODE and   PAYMENT_EXP.TRAN_ID = PAYDET_EXP.TRAN_ID and  PAYMENT_EXP.ACCT_CODE__BAL = ACCOUNTS_B.ACCT_CODE and  PAYDET_EXP.TRAN_ID = ? ";

					pstmt =conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();

					while (rs.next()) 
					{
					
							DetMap = new HashMap();
							DetMap.put("tran_id" , rs.getString("TRAN_ID"));
							DetMap.put("line_no" , rs.getString("LINE_NO"));
							DetMap.put("acct_code" , rs.getString("ACCT_CODE"));
							DetMap.put("cctr_code" , rs.getString("CCTR_CODE"));
							DetMap.put("amount" , rs.getDouble("AMOUNT"));
							DetMap.put("remarks" , rs.getString("REMARKS"));
							DetMap.put("emp_code" , rs.getString("EMP_CODE"));
							DetMap.put("anal_code" , rs.getString("ANAL_CODE"));
							DetMap.put("tax_class" , rs.getString("TAX_CLASS"));
							DetMap.put("tax_chap" , rs.getString("TAX_CHAP"));
							DetMap.put("tax_env" , rs.getString("TAX_ENV"));
							DetMap.put("tax_amt" , rs.getDouble("TAX_AMT"));
							DetMap.put("net_amt" , rs.getDouble("NET_AMT"));
							DetMap.put("proj_code" , rs.getString("PROJ_CODE"));
							
							// DetList is created once before the loop, so it gathers the lines of
							// every id the loop visits.
							DetList.add(DetMap);
						
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					
					BaseLogger.log("3", getUserInfo(), null,"450@ DetMap.toString()["+String.valueOf(DetMap)+"]");
					
					errString = gbfPostExpPay(tranId, HdrMap,DetList, xtraParams, conn);
					
					
					BaseLogger.log("3", getUserInfo(), null,"errString after gbfPostExpPay called["+errString+"]");
					
				}
				return errString;
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,"Exception in catch :gbfRetrieveExpPay :==>" + e.getMessage() + "]");
			e.printStackTrace();

			throw new ITMException(e);
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (rs1 != null) {
					rs1.close();
					rs1 = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (pstmt1 != null) {
					pstmt1.close();
					pstmt1 = null;
				}
			} catch (Exception e) {
				BaseLogger.log("3", getUserInfo(), null,"Exception in finally catch>>>>>"+ e);
				e.printStackTrace();
				throw new ITMException(e);
			}

		}
	}
		
					
	 /**
	  * Runs the posting in order: header side, then lines, then, when POST_ON_LINE is Y,
	  * checkGlTranDrCr on the E-PAY entries for this id. Any non-empty message stops the chain and
	  * is returned. After all of these, the header is set to confirmed Y with the current time and
	  * the login employee as approver. A successful update replaces the result with the VTCICONF3
	  * message that confirm commits on.
	  */
	 private String gbfPostExpPay(String tranId,HashMap HdrMap,ArrayList DetList,String xtraParams, Connection conn) throws RemoteException,ITMException
		{
		
		 PreparedStatement pstmt = null;
		 ResultSet rs = null;
		 int upd = 0;
		
		 Date currDate = new Date();
		
		 Timestamp tranDate = null; 
		 SimpleDateFormat sdf = null;
		
		 String loginEmpCode = "";
		 String confirmed = "";

		 String chgUser = "";
		 String chgTerm = "";

		 String userid = "";

		 String errString = "";
		 String sql = "";
		 String postOnline = "";
		 
		 String loginSiteCode = "";
		 String currDateStr = "";	 
		 
		 try 
		 {
			 // currDateStr is formatted in the application date format and is only logged.
			 sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			
			 chgUser = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
			 chgTerm =checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId"));
			 loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");			  
			 loginSiteCode = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginSiteCode"));

			 tranDate = new Timestamp(System.currentTimeMillis());
			 
		     currDateStr = sdf.format(tranDate);
			
		  	 
			 BaseLogger.log("3", getUserInfo(), null,"521@ tranId["+tranId+"]chgUser["+chgUser+"]"+"chgTerm["+chgTerm+"]loginEmpCode["+loginEmpCode+"]"+"loginSiteCode["+loginSiteCode+"]"+"currDateStr["+currDateStr+"]"	);
			 
			 // CHECK NULL OF CHG_TERM AND SET CHG_TERM  
			 if ((chgTerm == null) || chgTerm.trim().length() == 0)
			 {
			 	chgTerm = "SYSTEM";
			 }
		
			 errString = gbfPostExpPayhdr(tranId, HdrMap, DetList , xtraParams, conn);
			
			 BaseLogger.log("3", getUserInfo(), null,"errString after calling gbfPostExpPayhdr ::[ " +errString+ "]");
			
			 	if(errString != null && errString.trim().length() > 0)
			 	{
					return errString;
			 	}
			
				errString = gbfPostExpPaydet(tranId,HdrMap,DetList,xtraParams,conn);
					
				BaseLogger.log("3", getUserInfo(), null,"errString after calling gbfPostExpPaydet ::[ " +errString+ "]");
					
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
					
				postOnline = checkNullAndTrim(finCommon.getFinparams("999999","POST_ON_LINE",conn));
					
				if("Y".equalsIgnoreCase(postOnline))
				{
					errString  =  finCommon.checkGlTranDrCr("E-PAY",tranId,conn);
					BaseLogger.log("3", getUserInfo(), null,"errString after calling checkGlTranDrCr ::[ " +errString+ "]");
						
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
				
				// HdrMap.confirmed was read after the lock, so a header already Y returns VTMCONF1
				// here. This check comes after the postings, and confirm rolls them back because
				// that message lacks VTCICONF3.
				confirmed = (String)HdrMap.get("confirmed");

				if("Y".equalsIgnoreCase(confirmed))
				{
				
					BaseLogger.log("3", getUserInfo(), null,"The Selected transaction is already confirmed");
					errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn);
					return errString;
				}

				// conf_date gets the full current timestamp, not today at midnight.
				sql = "update payment_exp set confirmed = 'Y', conf_date = ?, emp_code__aprv = ? where tran_id = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, tranDate);
				pstmt.setString(2, loginEmpCode);
				pstmt.setString(3, tranId);
				int updcnt = pstmt.executeUpdate();
					
				BaseLogger.log("3", getUserInfo(), null,"@606 no of row update = [ "+updcnt+ "]");

				if (pstmt != null) 
				{
					pstmt.close();
					pstmt = null;
				}
				
				
				// If no row is updated, the earlier result stays in place. It is empty or null, so
				// confirm neither commits nor rolls back.
				if(updcnt > 0)	
				errString = itmDBAccessEJB.getErrorString("","VTCICONF3","","",conn);
					
				BaseLogger.log("3", getUserInfo(), null,"Error String from gbfPostExpPay method.....[" + errString + "]");
				
			
		} 
		catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception :PaymentExpenseConf :gbfPostExpPay:==>["+ e.getMessage() + "]");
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
				BaseLogger.log("3", getUserInfo(), null,"Exception : [" + e + "]");
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return errString;
		}
		
		

	
	/**
	 * Posts the bank side of the payment in three calls, and any non-empty message ends the
	 * method. The calls are: a GL trace entry on the header's balancing account with the bank as
	 * sundry, a sundry balance update for that bank, and a bank transaction log entry. Then
	 * edi_option for w_payment_exp decides whether a batch load runs.
	 */
	private String gbfPostExpPayhdr(String tranId,HashMap HdrMap, ArrayList detailList,String xtraParams, Connection conn) throws RemoteException,ITMException

	{
		BaseLogger.log("3", getUserInfo(), null,"654>>>>Inside gbfPostExpPayhdr ");
		HashMap glTraceMap = null;
		HashMap sundryBalMap = null;
		HashMap bankTranMap = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;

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
		String bankCode = "";
		String projCode = "";
		String keystr = "";
		String xmlString = "";
		String partyDocPref = "";

		String refSer = "";
		String refNo = "";
		String confirmed = "";

		Timestamp effDate = null;
		Timestamp refDate = null;
		Timestamp tranDate = null;
		Timestamp today = null;

		String dataStr = "";

		int ediOption = 0;

		double netAmount = 0.0;
		double exchRate = 0.0;


		try 
		{
				today = new Timestamp(System.currentTimeMillis());
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(genericUtility.getDBDateFormat());
				// Today at midnight, as in gbfRetrieveExpPay. Here it is only logged; the postings
				// use the header's own tran_date.
				tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");
		
				loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode"); 
				
				BaseLogger.log("3", getUserInfo(), null,"639@ tranId[" + tranId + "]loginEmpCode["	+ loginEmpCode + "]tranDate[" + tranDate + "]");

				glTraceMap = new HashMap();

				glTraceMap.put("tran_date" , (Timestamp)HdrMap.get("tran_date"));
				glTraceMap.put("eff_date" , (Timestamp)HdrMap.get("eff_date"));
				glTraceMap.put("fin_entity" , HdrMap.get("fin_entity"));
				glTraceMap.put("site_code" , HdrMap.get("site_code"));
				glTraceMap.put("sundry_type" , 'B');
				glTraceMap.put("sundry_code" , HdrMap.get("bank_code"));
				glTraceMap.put("acct_code" , HdrMap.get("acct_code__bal"));
				glTraceMap.put("cctr_code" , HdrMap.get("cctr_code__bal"));
				glTraceMap.put("emp_code" ,"");
				glTraceMap.put("anal_code" , "");
				glTraceMap.put("curr_code" , HdrMap.get("curr_code"));
				glTraceMap.put("exch_rate" , HdrMap.get("exch_rate"));
				

				// The bank is credited for a positive net amount and debited for a negative one,
				// so each side holds a non-negative value. Net 500.0 gives cr 500.0, and net
				// -200.0 gives dr 200.0. Net 0.0 falls to the else branch with 0.0 on both sides.
				if(Double.valueOf(HdrMap.get("net_amt") == null ? "0.00" : HdrMap.get("net_amt").toString()) > 0.0)
				{
					glTraceMap.put("dr_amt", 0.00);
					glTraceMap.put("cr_amt", HdrMap.get("net_amt"));
					
				}
				else
				{
					glTraceMap.put("dr_amt", 0.0 -(Double)HdrMap.get("net_amt"));
					glTraceMap.put("cr_amt", 0.0);
					
				}

				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser" , "E-PAY");
				glTraceMap.put("ref_id" , HdrMap.get("tran_id"));
				glTraceMap.put("remarks" , HdrMap.get("remarks"));
				
				glTraceMap.put("proj_code" , HdrMap.get("proj_code"));

				// The party document reference is looked up by the same E-PAY series and tran_id
				// that the trace entry carries.
				refSer = (String) glTraceMap.get("ref_ser");
				refNo = (String) glTraceMap.get("ref_id");

				partyDocPref = finCommon.gfGetPartyDocRef(refSer, refNo, conn);

				glTraceMap.put("party_doc_ref", partyDocPref);

				errString = finCommon.glTraceUpdate(glTraceMap, conn);
			
				BaseLogger.log("3", getUserInfo(), null,"734@ errString after glTraceUpdate called [" + errString  + "]");

				if ((errString != null) && (errString.trim().length()) > 0)
				{
					return errString;
				}

			

				// Repeats the GL trace amounts for the bank's sundry balance, with an advance
				// amount of 0.00 and a contact code of one space.
				sundryBalMap = new HashMap();
				
				sundryBalMap.put("tran_date" , (Timestamp)HdrMap.get("tran_date"));
				sundryBalMap.put("eff_date" , (Timestamp)HdrMap.get("eff_date"));
				sundryBalMap.put("fin_entity" , HdrMap.get("fin_entity"));
				sundryBalMap.put("site_code" , HdrMap.get("site_code"));
				sundryBalMap.put("sundry_type" ,"B");
				sundryBalMap.put("sundry_code" , HdrMap.get("bank_code"));
				sundryBalMap.put("acct_code" , HdrMap.get("acct_code__bal"));
				sundryBalMap.put("cctr_code" , HdrMap.get("cctr_code__bal"));
				sundryBalMap.put("curr_code" , HdrMap.get("curr_code"));
				sundryBalMap.put("exch_rate" ,Double.parseDouble(String.valueOf(HdrMap.get("exch_rate"))));
				
				
				if(Double.valueOf(HdrMap.get("net_amt") == null ? "0.00" : HdrMap.get("net_amt").toString()) > 0.0)
				{
					sundryBalMap.put("dr_amt", 0.00);
					sundryBalMap.put("cr_amt", HdrMap.get("net_amt"));
					
				}
				else
				{
					sundryBalMap.put("dr_amt", 0.0 -(Double)HdrMap.get("net_amt"));
					sundryBalMap.put("cr_amt", 0.0);
					
				}
				sundryBalMap.put("adv_amt", 0.00);
				sundryBalMap.put("contact_code", " ");		
		
				errString = finCommon.gbf_sundrybal_upd(sundryBalMap,conn);
				
				BaseLogger.log("3", getUserInfo(), null,"766@ errString after gbf_sundrybal_upd called [" + errString + "]");

				if ((errString != null) && (errString.trim().length() > 0))
				{
					return errString;
				}

				// The bank log uses tran_type P with the net amount for a positive net, and R with
				// the negated amount otherwise; net -200.0 logs R 200.0. Unlike the two maps
				// above, its sundry fields are the header's own party, and its due date is the
				// tran_date.
				bankTranMap = new HashMap();

				bankTranMap.put("tran_date" , (Timestamp)HdrMap.get("tran_date"));
				bankTranMap.put("tran_ser" , "E-PAY");
				bankTranMap.put("tran_no" , HdrMap.get("tran_id"));
				bankTranMap.put("bank_code" , HdrMap.get("bank_code"));
				bankTranMap.put("ref_no" , HdrMap.get("ref_no"));
				bankTranMap.put("ref_date" , (Timestamp)HdrMap.get("ref_date"));
				bankTranMap.put("ref_mode" , HdrMap.get("pay_mode"));
				
				if(Double.valueOf(HdrMap.get("net_amt")== null ? "0.00" : HdrMap.get("net_amt").toString()) > 0.0)
				{
					bankTranMap.put("amount" ,HdrMap.get("net_amt"));
					bankTranMap.put("tran_type" ,"P");
				}
				else
				{
					bankTranMap.put("amount" , 0.0 -(Double)HdrMap.get("net_amt"));
					bankTranMap.put("tran_type" ,"R");
				}
				
				bankTranMap.put("site_code" , HdrMap.get("site_code"));
				bankTranMap.put("acct_code" , HdrMap.get("acct_code__bal"));
				bankTranMap.put("cctr_code" , HdrMap.get("cctr_code__bal"));
				bankTranMap.put("sundry_type" , HdrMap.get("sundry_type"));
				bankTranMap.put("sundry_code" , HdrMap.get("sundry_code"));
				bankTranMap.put("remarks" ,HdrMap.get("remarks"));
				bankTranMap.put("due_date" , (Timestamp)HdrMap.get("tran_date"));
				bankTranMap.put("exch_rate" ,Double.parseDouble(String.valueOf(HdrMap.get("exch_rate"))));

				errString = finCommon.bankTranLogUpdate(bankTranMap,xtraParams,conn);
				
				BaseLogger.log("3", getUserInfo(), null,"746@ errString after calling bankTranLogUpdate [" + errString + "]");

				if ((errString != null) && (errString.trim().length() > 0))
				{
					return errString;
				}

				// With no transetup row for w_payment_exp, ediOption stays 0 and no batch load
				// runs.
				sql = " select edi_option from transetup where tran_window = 'w_payment_exp' ";

				pstmt = conn.prepareStatement(sql);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
				ediOption = rs.getInt("edi_option");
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
				
				BaseLogger.log("3", getUserInfo(), null,"@V@ ediOption :-[" + ediOption + "]");

				
				// Any positive edi_option builds the transaction XML and batch-loads it. Option 2
				// and the other values differ only in what is logged. SUCCESS from createBatchLoad
				// clears the result; anything else becomes this method's return value.
				if (ediOption > 0)
				{
					if (ediOption == 2)
					{
						// The XML of this transaction is built from the w_payment_exp setup keyed
						// on tran_id, then parsed into a DOM for createBatchLoad.
						CreateRCPXML createRCPXML = new CreateRCPXML("w_payment_exp","tran_id");
						dataStr = createRCPXML.getTranXML(tranId, conn);
						BaseLogger.log("3", getUserInfo(), null,"dataStr [" + dataStr + "]");

						Document ediDataDom = genericUtility.parseString(dataStr);

						E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();

						errString = e12CreateBatchLoad.createBatchLoad(ediDataDom,	"w_payment_exp", "0", xtraParams, conn);
						createRCPXML = null;
						e12CreateBatchLoad = null;

						if ((errString != null) && ("SUCCESS".equals(errString)))
						{
							BaseLogger.log("3", getUserInfo(), null,"retString from batchload  [" + errString + "]");
							errString = "";
						}
					}
					else
					{
						CreateRCPXML createRCPXML = new CreateRCPXML("w_payment_exp","tran_id");
						dataStr = createRCPXML.getTranXML(tranId, conn);
						BaseLogger.log("3", getUserInfo(), null,"dataStr@ [" + dataStr + "]");

						Document ediDataDom = genericUtility.parseString(dataStr);

						E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();

							errString = e12CreateBatchLoad.createBatchLoad(ediDataDom,"w_payment_exp", "0", xtraParams, conn);
							createRCPXML = null;
							e12CreateBatchLoad = null;

						if ((errString != null) && ("SUCCESS".equals(errString)))
						{
							BaseLogger.log("3", getUserInfo(), null,"@@retString from batchload = [" + errString + "]");
							errString = "";
						}
						else
						{
							BaseLogger.log("3", getUserInfo(), null,"retString from batchload else [" + errString + "]");
						}
					}
				}

				BaseLogger.log("3", getUserInfo(), null,"854@ [" + errString + "]");		
		} 
		catch (Exception e) 
		{
			System.out.println("Exception inside PaymentExpenseConf :gbfPostExpPayhdr==>"+ e.getMessage());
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
					BaseLogger.log("3", getUserInfo(), null,"Exception : [" + e + "]");
					e.printStackTrace();
					throw new ITMException(e);
				}
		}
	return errString;
	}


	/**
	 * Posts every line of DetList using the header's values. Each line gets a GL trace entry on
	 * the line's account with the header's party as sundry, and a sundry balance update unless the
	 * party type is O. It then gets one GL entry per taxtran tax group and one per recovery
	 * account. The first non-empty message returns at once, and confirm rolls back the entries
	 * already made.
	 */
	private String gbfPostExpPaydet(String tranId, HashMap HdrMap, ArrayList DetList,String xtraParams, Connection conn)
	throws RemoteException, ITMException
	{
	
	BaseLogger.log("3", getUserInfo(), null,"gbfPostExpPaydet method called >>>>>>>");
	PreparedStatement pstmt = null;
	PreparedStatement pstmt1 = null;
	PreparedStatement pstmt2 = null;
	ResultSet rs = null;
	ResultSet rs1 = null;
	ResultSet rs2 = null;
	
	String sql = "";
	String sql1 = "";
	String sql2 = "";

	
	HashMap glTraceMap = null;
	HashMap sundryBalMap = null;
	
	HashMap DetMap = null;
	
	Timestamp tranDate = null;
	Timestamp effDate = null;
	Timestamp refDate = null;
	Timestamp today = null;
	
	double exchRate = 0.0;
	
	double amount = 0.0;
	double recoAmt = 0.0;
	double taxAmt = 0.0;
	double recoAmount = 0.0;

	String acctCodeReco = "";
	String cctrCodeReco = "";
	String lineNo = "";
	String taxRecoAcct = "";
	String taxRecoCctr = "";
	String tranType = "";
	String projCode = "";
	String errString = "";
	String loginEmpCode = "";
	String finEntity = "";
	String siteCode = "";
	String currCode = "";
	String refId = "";
	String refSer = "";
	String remarksDet = "";
	String sundryCode = "";
	String sundryType = "";
	String acctCode = "";
	String cctrCode = "";
	String analCode = "";
	String empCode = "";

	String analysis1 = "";
	String analysis2 = "";
	String analysis3 = "";
	String partydocref = "";
	
	try 
	{
			
			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginEmpCode");
			today = new Timestamp(System.currentTimeMillis());
			tranDate = (Timestamp)HdrMap.get("tran_date");
			refDate = (Timestamp)HdrMap.get("ref_date");
			effDate = (Timestamp)HdrMap.get("eff_date");
			finEntity = (String)HdrMap.get("fin_entity");
			siteCode = (String)HdrMap.get("site_code");
			sundryType = (String)HdrMap.get("sundry_type");
			sundryCode = (String)HdrMap.get("sundry_code");
			currCode = (String)HdrMap.get("curr_code");
			// exch_rate passes through String.valueOf so the Double in the map parses back
			// unchanged. A missing key yields the text null, which makes parseDouble throw
			// NumberFormatException.
			exchRate =  Double.parseDouble(String.valueOf(HdrMap.get("exch_rate")));
			refId = (String)HdrMap.get("tran_id");
		

			BaseLogger.log("3", getUserInfo(), null,"927@ tranId["+ tranId+ "]HdrMap["+HdrMap.toString()+"]loginEmpCode[" + loginEmpCode + "]today[" + today + "]");
			BaseLogger.log("3", getUserInfo(), null,	"tranDate[" + tranDate + "]refDate[" + refDate + "]effDate["+ effDate + "]finEntity[" + finEntity + "]siteCode["+ siteCode + "]" + "sundryType[" + sundryType + "]sundryCode[" + sundryCode + "]" + "currCode[" + currCode + "]exchRate["	+ exchRate + "]refId[" + refId + "]");
			
			BaseLogger.log("3", getUserInfo(), null,"DetList["+ DetList.toString()+"]");
			
					
			// Each line is posted in full, with trace, sundry balance, tax and recovery, before
			// the next line starts.
			for(int ctr = 0 ; ctr < DetList.size(); ctr++)
			{
				DetMap = new HashMap();
				DetMap = (HashMap)DetList.get(ctr);

				acctCode = (String)DetMap.get("acct_code");
				cctrCode = (String)DetMap.get("cctr_code");
				empCode  = (String)DetMap.get("emp_code");
				analCode = (String)DetMap.get("anal_code");
			
				amount = Double.parseDouble(String.valueOf(DetMap.get("amount")));
				remarksDet = (String)DetMap.get("remarks");
				
				projCode = (String)DetMap.get("proj_code");
				
				glTraceMap = new HashMap();

				// The dates are copied into new Timestamp objects, so each map holds its own
				// instance rather than the header's.
				glTraceMap.put("tran_date" , new Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date" , new Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity" , finEntity);
				glTraceMap.put("site_code" , siteCode);
				glTraceMap.put("sundry_type" , sundryType);
				glTraceMap.put("sundry_code" , sundryCode);
				glTraceMap.put("acct_code" , DetMap.get("acct_code"));
				glTraceMap.put("cctr_code" , DetMap.get("cctr_code"));
				glTraceMap.put("emp_code" , DetMap.get("emp_code"));
				glTraceMap.put("anal_code" , DetMap.get("anal_code"));
				glTraceMap.put("curr_code" , currCode);
				glTraceMap.put("exch_rate" ,exchRate);

				// The expense side mirrors the bank side: a positive line amount is a debit, and
				// anything else is a credit of its negation. 600.0 gives dr 600.0, and -50.0 gives
				// cr 50.0.
				if(amount > 0.0)
				{
				glTraceMap.put("dr_amt" , amount);
				glTraceMap.put("cr_amt" , 0.00);
				}
				else
				{
				glTraceMap.put("dr_amt" , 0.00);
				glTraceMap.put("cr_amt" , (0.0 -(Double)amount));
				}

				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser" , "E-PAY");
				glTraceMap.put("ref_id" , refId);

				// A line without remarks carries the header remarks into the ledger.
				if ((remarksDet==null) || (remarksDet.trim().length() == 0))
				{
				remarksDet = (String)HdrMap.get("remarks");
				glTraceMap.put("remarks" , remarksDet);
				}
				else
				{
				glTraceMap.put("remarks" , remarksDet);
				}

				glTraceMap.put("proj_code" , projCode);

				partydocref = finCommon.gfGetPartyDocRef(glTraceMap.get("ref_ser").toString() , glTraceMap.get("ref_id").toString(), conn);
				glTraceMap.put("party_doc_ref", partydocref);

				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				
				BaseLogger.log("3", getUserInfo(), null,"985@ errString after calling glTraceUpdate [" + errString  + "]");

				if ((errString != null) && (errString.trim().length() > 0)) 
				{
					
					
					return errString;
				}

				// sundry balance is not updated for sundry type 'O'
				if (!"O".equalsIgnoreCase(sundryType))
				{
						sundryBalMap = new HashMap();
						sundryBalMap.put("tran_date" , new Timestamp(tranDate.getTime()));
						sundryBalMap.put("eff_date" , new Timestamp(effDate.getTime()));
						sundryBalMap.put("fin_entity" , finEntity);
						sundryBalMap.put("site_code" , siteCode);
						sundryBalMap.put("sundry_type" , sundryType);
						sundryBalMap.put("sundry_code" , sundryCode);
						sundryBalMap.put("acct_code" , (String)DetMap.get("acct_code"));
						// A null cost centre is sent as an empty string here, while the GL trace
						// map above keeps it as it was.
						sundryBalMap.put("cctr_code" , ((String)DetMap.get("cctr_code")) == null ? "" : ((String)DetMap.get("cctr_code")));
						sundryBalMap.put("curr_code" , currCode);
						sundryBalMap.put("exch_rate" , Double.parseDouble(String.valueOf(HdrMap.get("exch_rate"))));
						
						if(amount > 0.0)
						{
							sundryBalMap.put("dr_amt" , amount);
							sundryBalMap.put("cr_amt" , 0.00);
						}
						else
						{
							sundryBalMap.put("dr_amt" , 0.00);
							sundryBalMap.put("cr_amt" , 0.0 -amount);
						}
						
						sundryBalMap.put("adv_amt" , 0.00);
						// The contact code is looked up from the header party's sundry type and
						// code.
						sundryBalMap.put("contact_code" ,  finCommon.getContactCode(sundryBalMap.get("sundry_type").toString(), sundryBalMap.get("sundry_code").toString(), conn));
						
						errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
						 
						BaseLogger.log("3", getUserInfo(), null,"1019@ errString after calling gbf_sundrybal_upd ...........["+ errString + "]");
						if ((errString != null) && (errString.trim().length() > 0))
						{
							
							return errString;
						}
				}
				

				// taxtran rows are matched on the line number in the form built here: the trimmed
				// value, prefixed with three spaces, passed to right with width 3. That form must
				// agree with how taxtran stores line_no.
				lineNo  = (String)DetMap.get("line_no");
		
				lineNo = utilMethod.right("   " + lineNo.trim(),3);
		
				refId = (String)glTraceMap.get("ref_id");

				BaseLogger.log("3", getUserInfo(), null,"1029@ lineNo[" + lineNo + "]refId["+ refId + "]");

			
				// Sums tax and recovery per account and cost centre for this line, skipping
				// entries whose effect is N; the CASE turns a NULL sum into 0. A group whose tax
				// is 0 posts nothing.
				sql1 = "SELECT  (CASE WHEN SUM(tax_amt) IS NULL   THEN 0   ELSE SUM(tax_amt) END) as tax_amt,   acct_code,  cctr_code,CASE WHEN SUM(reco_amount) IS NULL  THEN 0   ELSE SUM(reco_amount) END  as reco_amount   FROM taxtran WHERE tran_code = 'E-PAY' AND tran_id = ? and line_no = ?   AND effect <> 'N' GROUP BY line_no, acct_code, cctr_code ";

				pstmt1 = conn.prepareStatement(sql1);
				pstmt1.setString(1, refId);
				pstmt1.setString(2, lineNo);

				rs1 = pstmt1.executeQuery();
				while (rs1.next())
				{
					taxAmt = rs1.getDouble("tax_amt");
					acctCode =	rs1.getString("acct_code");
					cctrCode = rs1.getString("cctr_code");
					recoAmt = rs1.getDouble("reco_amount");

					BaseLogger.log("3", getUserInfo(), null,	"1047@ taxAmt[" + taxAmt + "]acctCode[" + acctCode + "]cctrCode["
							+ cctrCode + "]recoAmt[" + recoAmt + "]");

					if (taxAmt != 0.0 )
					{
						// A tax group with no account or cost centre of its own falls back to the
						// line's.
						if ((acctCode == null) || (acctCode.trim().length() == 0))
						{
						
					
							acctCode = (String)DetMap.get("acct_code");
							
						}						

						if ((cctrCode == null) || (cctrCode.trim().length() == 0))
						{
							cctrCode = (String)DetMap.get("cctr_code");
						}
						
						
						glTraceMap = new HashMap();

						glTraceMap.put("tran_date" , new Timestamp(tranDate.getTime()));
						// The tax and recovery entries take their effective date from the header's
						// ref_date, not eff_date. They use sundry type O with a one-space code.
						glTraceMap.put("eff_date" , new Timestamp(refDate.getTime()));
						glTraceMap.put("fin_entity" , finEntity);
						glTraceMap.put("site_code" , siteCode);
						glTraceMap.put("sundry_type" , "O");
						glTraceMap.put("sundry_code" , " ");
						glTraceMap.put("acct_code" , acctCode);
						glTraceMap.put("cctr_code" , cctrCode);
						glTraceMap.put("curr_code" , currCode);
						glTraceMap.put("exch_rate" ,Double.parseDouble(String.valueOf(HdrMap.get("exch_rate"))));
						glTraceMap.put("ref_type", "F");
						glTraceMap.put("ref_ser" , "E-PAY");
						glTraceMap.put("ref_id" ,  HdrMap.get("tran_id"));

						// The recovered part is kept off the tax account because it is posted to
						// the recovery account below. E.g. tax 18.0 with reco 6.0 posts dr 12.0
						// here and dr 6.0 there. Tax -18.0 with reco -6.0 posts cr 12.0 here and cr 6.0 there.
						if (taxAmt > 0.0)
						{
							glTraceMap.put("dr_amt" ,taxAmt - recoAmt);
							glTraceMap.put("cr_amt" , 0.00);
						}
						else
						{
							glTraceMap.put("dr_amt" , 0.00);
							glTraceMap.put("cr_amt" , recoAmt - taxAmt);
						}

					
						partydocref = finCommon.gfGetPartyDocRef(glTraceMap.get("ref_ser").toString() , glTraceMap.get("ref_id").toString(), conn);
						glTraceMap.put("party_doc_ref", partydocref);

						errString = finCommon.glTraceUpdate(glTraceMap, conn);

						BaseLogger.log("3", getUserInfo(), null,"@1087 errString after glTraceUpdate called [" + errString  + "]");

						
						if ((errString != null) && (errString.trim().length() > 0)) 
						{
							BaseLogger.log("3", getUserInfo(), null,"error is glTraceUpdate 1090 ...........["+ errString + "]");
							return errString;
						}

					}
					
				}
				if (rs1 != null) 
				{
					rs1.close();
					rs1 = null;
				}
				if (pstmt1 != null)
				{
					pstmt1.close();
					pstmt1 = null;
				}

				recoAmt =(0.00);

				tranType  = (String)HdrMap.get("tran_type");

				// returns "acct_code,cctr_code" for tax recovery
				taxRecoCctr = finCommon.getAcctDetrTtype(" ", " ", "TAXRECO", tranType, conn);

				BaseLogger.log("3", getUserInfo(), null,"@1110 tranType ["+ tranType +"]taxRecoCctr["+ taxRecoCctr +"]");
			
				// The pair is split on the comma. A value with a trailing comma, such as "A1,",
				// splits into one token, so the else branch takes the text before the comma as the
				// account and an empty cost centre. A blank lookup leaves taxRecoAcct and
				// taxRecoCctr as they were, which is empty on the first line.
				if ((taxRecoCctr != null) && (taxRecoCctr.trim().length() > 0))
				{
					String[] tokens = taxRecoCctr.split(",");
					if (tokens.length >= 2)
					{
						taxRecoAcct = tokens[0];
						taxRecoCctr = tokens[1];
					}
					else
					{
						taxRecoAcct = taxRecoCctr.substring(0,taxRecoCctr.indexOf(","));

						taxRecoCctr = taxRecoCctr.substring(taxRecoCctr.indexOf(",") + 1);
					}
				}

				refId = (String)glTraceMap.get("ref_id");

				BaseLogger.log("3", getUserInfo(), null,"1134@ taxRecoAcct ["+ taxRecoAcct	+ "]taxRecoCctr["+ taxRecoCctr + "]refId[" + refId + "]");

				// Sums recovery per recovery account and cost centre for this line. Rows whose own
				// reco_amount is 0 or NULL, or whose effect is N, are excluded before grouping.
				sql2 = " SELECT ACCT_CODE__RECO,  CCTR_CODE__RECO,   CASE WHEN SUM(RECO_AMOUNT) IS NULL THEN 0 ELSE SUM(RECO_AMOUNT) END AS RECO_AMOUNT  FROM TAXTRAN WHERE TRAN_CODE = 'E-PAY' AND TRAN_ID = ? AND LINE_NO = ?  AND (CASE WHEN RECO_AMOUNT IS NULL THEN 0 ELSE RECO_AMOUNT  END) <> 0  AND effect <> 'N' GROUP BY  acct_code__reco, cctr_code__reco ";

				pstmt2 = conn.prepareStatement(sql2);
				pstmt2.setString(1, refId);
				pstmt2.setString(2, lineNo);

				rs2 = pstmt2.executeQuery();
				while (rs2.next())
				{
					acctCodeReco =	rs2.getString("ACCT_CODE__RECO");
					cctrCodeReco =	rs2.getString("CCTR_CODE__RECO");
					recoAmount =	rs2.getDouble("RECO_AMOUNT");

					BaseLogger.log("3", getUserInfo(), null,"1133@ acctCodeReco["+ acctCodeReco + "]cctrCodeReco["+ cctrCodeReco + "]recoAmount[" + recoAmount + "]");

					// A blank recovery account on taxtran takes both account and cost centre from
					// the TAXRECO lookup. If that account is blank too, VTACCTRECO stops the
					// posting.
					if ((acctCodeReco == null) || (acctCodeReco.trim().length() == 0))
					{
						cctrCodeReco = taxRecoCctr;
						acctCodeReco = taxRecoAcct;
					}

					if ((acctCodeReco == null)	|| (acctCodeReco.trim().length() == 0))
					{
						
						
						errString = itmDBAccessEJB.getErrorString("","VTACCTRECO","","",conn);
						return errString;
					}

					if ((cctrCodeReco == null) || (cctrCodeReco.trim().length() == 0))
					{
						cctrCodeReco = "";
					}

					glTraceMap = new HashMap();

					glTraceMap.put("tran_date" , new Timestamp(tranDate.getTime()));
					glTraceMap.put("eff_date" , new Timestamp(refDate.getTime()));
					glTraceMap.put("fin_entity" , finEntity);
					glTraceMap.put("site_code" , siteCode);
					glTraceMap.put("sundry_type" , "O");
					glTraceMap.put("sundry_code" , " ");
					
					glTraceMap.put("acct_code" , acctCodeReco);
					glTraceMap.put("cctr_code" , cctrCodeReco);
					glTraceMap.put("curr_code" , currCode);
					glTraceMap.put("exch_rate" ,Double.parseDouble(String.valueOf(HdrMap.get("exch_rate"))));
					glTraceMap.put("ref_type", "F");
					glTraceMap.put("ref_ser" , "E-PAY");
					glTraceMap.put("ref_id" ,  HdrMap.get("tran_id"));

					
					// A positive recovery amount is posted as a debit, and any other amount as a
					// credit of its negation. A group summing to 0 takes the else branch and posts
					// 0.0 on both sides.
					if (recoAmount > 0.0)
					{
						glTraceMap.put("dr_amt" , recoAmount);
						glTraceMap.put("cr_amt" , 0.00);
					}
					else
					{
						glTraceMap.put("dr_amt" , 0.00);
						glTraceMap.put("cr_amt" , 0.00 -recoAmount);
					}

					partydocref = finCommon.gfGetPartyDocRef(glTraceMap.get("ref_ser").toString() , glTraceMap.get("ref_id").toString(), conn);
					glTraceMap.put("party_doc_ref", partydocref);

					errString = finCommon.glTraceUpdate(glTraceMap, conn);

					BaseLogger.log("3", getUserInfo(), null,"@1179 errString after glTraceUpdate called [" + errString  + "]");

					if ((errString != null) && (errString.trim().length() > 0)) 
					{
						BaseLogger.log("3", getUserInfo(), null,"error is glTraceUpdate 1182 ...........["+ errString + "]");
						return errString;
					}
				}
				if (rs2 != null) {
					rs2.close();
					rs2 = null;
				}
				if (pstmt2 != null) {
					pstmt2.close();
					pstmt2 = null;
				}
			}
		}	
		catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception :PaymentExpenseConf :gbfPostExpPaydet :==>["+ e.getMessage() + "]");
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally 
		{

		try {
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
				if (rs1 != null) 
				{
					rs1.close();
					rs1 = null;
				}
				if (pstmt1 != null)
				{
					pstmt1.close();
					pstmt1 = null;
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
		} catch (Exception e) {
				BaseLogger.log("3", getUserInfo(), null,"Exception in gbfPostExpDet--[" + e.getMessage() + "]");
				e.printStackTrace();
				throw new ITMException(e);
		}
		}
	return errString;
	}
	/**
	 * Splits str1 on any of the delimiter characters. StringTokenizer skips empty tokens, so
	 * "A,,B" with "," gives [A, B], and the array is sized from countTokens to fit exactly. Each
	 * token is also printed to standard output.
	 */
	private String[] string2StringArray(String str1, String delimeter)
	{
		StringTokenizer st = new StringTokenizer(str1,delimeter);
		
		int count =st.countTokens();
		
		String arry1[] =new String[count];
		
		int i =0;
		
		while (st.hasMoreTokens())
		{
			arry1[i] = st.nextToken();
			System.out.print("Token " + i + " :[" + arry1[i] + "]");
			i++;
		}
		return arry1;
	}
	
	/**
	 * Turns null into an empty string and leaves any other value untouched, so later
	 * equalsIgnoreCase and trim calls need no null check.
	 */
	private String checkNull(String str)
	{
		if(str == null)
		return "";
	
		return str;
	}
	
	/**
	 * Like checkNull, but it also trims, so a value of only spaces becomes an empty string.
	 */
	public String checkNullAndTrim(String inputVal) 
	{
		if ( inputVal == null) 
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
