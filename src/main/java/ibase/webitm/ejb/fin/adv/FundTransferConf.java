/*
 * Confirms a fund transfer and posts its ledger effects, all on one JDBC connection. confirm locks
 * the fundtransfer row and, when its status is E, calls gbfRetrieveFundtransfer, which locks the
 * row again, copies every column into a HashMap and hands it to gbfPostFundtransfer. That method
 * writes GL trace lines, sundry balances and bank transaction log entries through FinCommon, can
 * insert and auto-confirm a mirror transfer for link type P, and can raise an EDI batch load. Each
 * step reports a business failure by returning a non-empty message string, so every caller must
 * stop on a non-empty result. Exceptions are wrapped in ITMException, and within this class only
 * confirm commits or rolls back.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Stateless session bean with no fields, so every value lives in method locals and in the
 * Connection passed down the call chain.
 */
@Stateless
public class FundTransferConf extends ActionHandlerEJB implements  FundTransferConfLocal,  FundTransferConfRemote {

	/**
	 * Remote and local entry point. Any exception from the overload is logged, turned into an
	 * error string for the log only, and rethrown wrapped in ITMException.
	 */
	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException,
			ITMException {
		boolean isConn = false;
		Connection conn = null;
		String errString = "";
		boolean isPreview = false;
		E12GenericUtility genericUtility = new E12GenericUtility();
		
		try 
		{
			// Passing a null connection makes the overload open its own, so commit, rollback and
			// close all happen inside that call.
			errString = this.confirm(tranId, xtraParams, forcedFlag, conn);
			return errString;
		}
		catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,"Exception in confirm() ==>"+ e.getMessage());
			errString=genericUtility.createErrorString(e);
			BaseLogger.log("3", getUserInfo(), null,"errString in cofirm() ==>"+ errString);
			e.printStackTrace();
			throw new ITMException(e);
		} 
	}

	/**
	 * Returns a message string: VTLCKERR when no row matches tranId, VTMCONF1 when it is already
	 * C, the posting message when posting fails, and VTCICONF3 after a successful confirm. For any
	 * other status it falls through with an empty string, and no commit or rollback is issued. A
	 * caller-supplied connection is never committed or closed here, but it is rolled back on
	 * failure messages.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException,
	ITMException 
	{
		String retString = "";
		boolean isConn = false;
		boolean isPreview = false;
		boolean isLocalConn = false;
		String sql = "";
		String confirm = "";
		String siteCodeFrom = "";
		String errString = "";
		boolean isError = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDBAccessEJB = null;
		ValidatorEJB validatorEJB = null;
		boolean connStatus = false;
		String loginEmpCode = ""; 
		try 
		{
			itmDBAccessEJB = new ITMDBAccessEJB();
			validatorEJB = new ValidatorEJB();
			// The logged-in employee code from xtraParams is written as the approver when the
			// status changes to C.
			loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams,"loginEmpCode");
			BaseLogger.log("3", getUserInfo(), null,"Printing loginEmpCode---1-----"+ loginEmpCode+"--");
			// connStatus records that this method owns the connection. Only an owned connection is
			// committed and closed in the finally block. Auto-commit is switched off so that the
			// postings and the status change form one transaction.
			if (conn == null) 
			{
				ConnDriver connDriver  = null;
				connDriver = new ConnDriver();
				conn = this.getConnection();
				conn.setAutoCommit(false);
				connDriver = null;		
				connStatus = true;
			}
			BaseLogger.log("3", getUserInfo(), null,"LOG 1.3 alex 20-May-2021  retstring tranmId ["+tranId+"]");
			// Each database gets its own row-lock syntax, and the lock is held until commit or
			// rollback. With the NOWAIT form, a row already locked by another session raises an
			// SQL error instead of waiting. That error ends up in the catch block.
			if (CommonConstants.DB_NAME.equalsIgnoreCase("DB2")) 
			{
				sql = " select status,site_code__from  from fundtransfer  where tran_id = ? for update ";
			} 
			else if (CommonConstants.DB_NAME.equalsIgnoreCase("MSSQL")) 
			{
				sql =" select status,site_code__from from fundtransfer   (updlock)  where tran_id = ? ";
			}
			else 
			{
				sql =" select status,site_code__from from fundtransfer   where tran_id = ? for update nowait ";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// Despite its name, isError becomes true only when the row exists. When it stays
			// false, the VTLCKERR message is returned below.
			if (rs.next()) 
			{
				confirm = rs.getString("status");
				siteCodeFrom= rs.getString("site_code__from");
				isError = true;
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			
			// An unknown tranId returns VTLCKERR. Because that text is non-empty and not the
			// success code, the finally block rolls back.
			if(!isError)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
				BaseLogger.log("3", getUserInfo(), null,"LOG 1.3 alex 20-May-2021  else  errString retstring confirm ["+errString+"]");
				return errString;
			}
			
			// Only an entered transfer (status E) is posted. The ledger postings run first and the
			// status change comes after them, so a posting failure returns before the row is
			// marked C.
			if (confirm != null && confirm.equalsIgnoreCase("E")) 
			{
				// A non-empty result from the posting chain is returned as is. The finally block
				// then rolls back every GL, balance and log row written so far on this connection.
				errString = gbfRetrieveFundtransfer( tranId, siteCodeFrom, xtraParams, conn);
				BaseLogger.log("3", getUserInfo(), null,"LOG 1.4 alex 20-May-2021  else  errString retstring confirm ["+errString+"]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				// Marks the transfer confirmed: status C, status date now, the approver, and
				// tran_id__ref set to the transfer's own id.
				sql = "update fundtransfer set status = ?, status_date = ?, emp_code__aprv = ?,tran_id__ref=? where tran_id = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, "C");
					pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					pstmt.setString(3, loginEmpCode);
					pstmt.setString(4, tranId);
					pstmt.setString(5, tranId);
					// If the update touched no rows, DS000NR is returned, which the finally block
					// treats as a failure and rolls back.
					int updCnt = pstmt.executeUpdate();
					if(updCnt <= 0)
					{
						errString  = itmDBAccessEJB.getErrorString("","DS000NR","","",conn);
						return errString;
					}
					// The finally block commits only when the returned text contains the code
					// VTCICONF3, so this success message must carry that code.
					errString = itmDBAccessEJB.getErrorString("", "VTCICONF3", "", "", conn);
					if (pstmt != null) 
					{
						pstmt.close();
						pstmt = null;
					}
			} 
			else if (confirm != null	&& confirm.equalsIgnoreCase("C")) 
			{
				BaseLogger.log("3", getUserInfo(), null,"The Selected transaction is already confirmed");
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn);
				
				BaseLogger.log("3", getUserInfo(), null,"LOG 1.5 alex 20-May-2021  else  errString retstring confirm ["+errString+"]");
				return errString;
			}
			BaseLogger.log("3", getUserInfo(), null,"Error String from confirm method.....[" + errString + "]");
		}
		catch (Exception e) 
		{
			// On an exception the transaction is rolled back before the wrapped ITMException is
			// thrown. The finally block still runs afterwards and closes an owned connection.
			BaseLogger.log("3", getUserInfo(), null,"Exception ::" + e.getMessage());
			errString=genericUtility.createErrorString(e);
			e.printStackTrace();
			try 
			{
			conn.rollback();
			}
			catch (Exception e1) 
			{
				
				BaseLogger.log("3", getUserInfo(), null,"Exception while rollbacking222.......");
			}
			throw new ITMException(e);
		} 
		finally 
		{

			BaseLogger.log("3", getUserInfo(), null,"IN fINALLY MiscValConf confirm MATHOD333@#......>>[" + connStatus + "]");
			BaseLogger.log("3", getUserInfo(), null,"IN fINALLY MiscValConf confirm errString@#......>>[" + errString	+ "]");
			try 
			{
				// Commit or rollback is chosen from the message text alone. Success commits only
				// an owned connection, any other non-empty message rolls back, and an empty
				// message does neither.
				if (errString != null && errString.trim().length() > 0) {
					if (errString.indexOf("VTCICONF3") > -1) {
						// With a caller-supplied connection a successful confirm is left
						// uncommitted, so the caller decides the outcome of the whole unit of
						// work.
						if (connStatus == true) {
							BaseLogger.log("3", getUserInfo(), null,"Transaction commited111.............from DrCrPayConf");
							conn.commit();
							
						}
					} 
					else 
					{
						BaseLogger.log("3", getUserInfo(), null,"CONNECTION Rollbacking......................................");
						// Rollback is issued even on a caller-supplied connection, discarding all
						// of the caller's uncommitted work on it.
						conn.rollback();
						BaseLogger.log("3", getUserInfo(), null,"CONNECTION Rollback......................................");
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
				// Only a connection opened in this method is closed; a caller's connection stays
				// open.
				if (connStatus == true) 
				{
					conn.close();
				}
				BaseLogger.log("3", getUserInfo(), null,"The Selected transaction is already confirmed");
			}
			catch (Exception e) 
			{
				BaseLogger.log("3", getUserInfo(), null,"Exception : " + e);
				e.printStackTrace();

				throw new ITMException(e);
			} 
		}
		return errString;
	}
	
	/**
	 * Posts one entered transfer on the caller's open connection and returns an empty string on
	 * success or a message otherwise. It is called by confirm and, recursively, by
	 * gbfPostFundtransfer to auto-confirm a mirror transfer. Neither commit nor rollback happens
	 * here.
	 */
	public String gbfRetrieveFundtransfer( String tranId, String siteCodeFrom, String xtraParams, Connection conn) throws RemoteException, ITMException
	{
		BaseLogger.log("3",getUserInfo(),null,"gbfRetrieveFundtransfer called........");
		String sql = "";
		String confirm = "";
		String siteCode = "";
		String errString = "";
		String loginEmpCode = "";
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		FinCommon finCommon = null;
		ITMDBAccessEJB itmDBAccessEJB = null;
		ValidatorEJB validatorEJB = null;
		
		boolean isError = false;
		boolean isLocalConn	= false;
		
		String chgUser = "";
		String tranType = "";
		double chqAmount = 0;
		double netAmt = 0;
		double taxAmt = 0 ;
		Timestamp today = null;
		String userId = "";
		
		HashMap fundtranferHdrMap = null;
		ArrayList fundtranferHdrList= new ArrayList();
		E12GenericUtility genericUtility = null;
		
		
		try
		{
			finCommon = new FinCommon(); 
			itmDBAccessEJB = new ITMDBAccessEJB();
			genericUtility = new E12GenericUtility();		
			today = new Timestamp(System.currentTimeMillis());
			// userId is only passed as a parameter to the EMPAPRV message. The employee code gates
			// whether posting may start at all.
			userId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");   
			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			today = new Timestamp(System.currentTimeMillis());
			
			// Posting needs an approver. A missing or blank loginEmpCode returns EMPAPRV before
			// any row is locked or written.
			if (loginEmpCode == null || loginEmpCode.trim().length() == 0) 
			{
				errString = itmDBAccessEJB.getErrorString("", "EMPAPRV", userId, "", 	conn);
				return errString;
			}
			// The lock query also requires status E, so a row that is missing, already confirmed
			// or in another status falls into the else branch below and returns VTLCKERR.
			if (CommonConstants.DB_NAME.equalsIgnoreCase("DB2")) 
			{
				sql = "select tran_id from fundtransfer  where tran_id = ? and  status = 'E' ORDER BY tran_id ASC for update ";
			}
			else if (CommonConstants.DB_NAME.equalsIgnoreCase("MSSQL")) 
			{
				sql = "select tran_id from fundtransfer  (updlock)  where  tran_id = ? and  status = 'E' ORDER BY tran_id ASC";
			}
			else 
			{
				sql = "select tran_id from  fundtransfer   where tran_id = ?  and  status = 'E' ORDER BY tran_id ASC for update nowait ";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next()) 
			{
				// tranId is reassigned from the locked row, so the rest of the method works with
				// the value as stored in the table.
				tranId = rs.getString("tran_id");
				BaseLogger.log("3", getUserInfo(), null,"tranId --[" + tranId + "");
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// The full header is read with no status filter, because the row is already locked
				// by the query above.
				sql = " select tran_id, tran_date,tran_type,eff_date,bank_code__from,bank_code__to,fin_entity__from,fin_entity__to,xfr_mode,ref_no, ref_date,amount,curr_code, exch_rate, acct_code__from,  acct_code__to, cctr_code__from,cctr_code__to,bank_charges,acct_code__bc,cctr_code__bc,curr_code__bc,exch_rate__bc,ac_no__from,ac_no__to,status,status_date,remarks,  anal_code, ie_xfr ,acct_code__iep, cctr_code__iep,acct_code__ier,cctr_code__ier, chg_date,chg_user,chg_term, tran_id__ref, emp_code,add_date,add_user,add_term ,  emp_code__aprv, site_Code__from,  site_code__to, link_type, chq_name, entry_batch_no, cons_yn, tran_id__cons ,tax_amt,tax_class,tax_chap,tax_env,net_amt,tran_id__dish,tran_mode,tran_id__rcp from  fundtransfer  where tran_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					// Keys are the lower-case column names, which gbfPostFundtransfer reads back.
					// Numeric columns are fetched with getDouble, so a SQL NULL arrives as 0.0,
					// while timestamp and string columns can arrive as null.
					fundtranferHdrMap = new HashMap();
					fundtranferHdrMap.put("tran_id", rs.getString("tran_id"));
					fundtranferHdrMap.put("tran_date", rs.getTimestamp("tran_date"));
					fundtranferHdrMap.put("tran_type", rs.getString("tran_type"));
					fundtranferHdrMap.put("eff_date", rs.getTimestamp("eff_date"));
					fundtranferHdrMap.put("bank_code__from", rs.getString("bank_code__from"));
					fundtranferHdrMap.put("bank_code__to", rs.getString("bank_code__to"));
					fundtranferHdrMap.put("fin_entity__from", rs.getString("fin_entity__from"));
					fundtranferHdrMap.put("fin_entity__to", rs.getString("fin_entity__to"));
					fundtranferHdrMap.put("xfr_mode", rs.getString("xfr_mode"));
					fundtranferHdrMap.put("ref_no", rs.getString("ref_no"));
					fundtranferHdrMap.put("ref_date", rs.getTimestamp("ref_date"));
					fundtranferHdrMap.put("amount", rs.getDouble("amount"));
					fundtranferHdrMap.put("curr_code", rs.getString("curr_code"));
					fundtranferHdrMap.put("exch_rate", rs.getDouble("exch_rate"));
					fundtranferHdrMap.put("acct_code__from", rs.getString("acct_code__from"));
					fundtranferHdrMap.put("acct_code__to", rs.getString("acct_code__to"));
					fundtranferHdrMap.put("cctr_code__from", rs.getString("cctr_code__from"));
					fundtranferHdrMap.put("cctr_code__to", rs.getString("cctr_code__to"));
					fundtranferHdrMap.put("bank_charges", rs.getDouble("bank_charges"));
					fundtranferHdrMap.put("acct_code__bc", rs.getString("acct_code__bc"));
					fundtranferHdrMap.put("cctr_code__bc", rs.getString("cctr_code__bc"));
					fundtranferHdrMap.put("curr_code__bc", rs.getString("curr_code__bc"));
					fundtranferHdrMap.put("exch_rate__bc", rs.getDouble("exch_rate__bc"));
					fundtranferHdrMap.put("ac_no__from", rs.getString("ac_no__from"));
					fundtranferHdrMap.put("ac_no__to", rs.getString("ac_no__to"));
					fundtranferHdrMap.put("status", rs.getString("status"));
					fundtranferHdrMap.put("status_date", rs.getTimestamp("status_date"));
					fundtranferHdrMap.put("remarks", rs.getString("remarks"));
					fundtranferHdrMap.put("anal_code", rs.getString("anal_code"));
					fundtranferHdrMap.put("ie_xfr", rs.getString("ie_xfr"));
					fundtranferHdrMap.put("acct_code__iep", rs.getString("acct_code__iep"));
					fundtranferHdrMap.put("cctr_code__iep", rs.getString("cctr_code__iep"));
					fundtranferHdrMap.put("acct_code__ier", rs.getString("acct_code__ier"));
					fundtranferHdrMap.put("cctr_code__ier", rs.getString("cctr_code__ier"));
					fundtranferHdrMap.put("chg_date", rs.getTimestamp("chg_date"));
					fundtranferHdrMap.put("chg_user", rs.getString("chg_user"));
					fundtranferHdrMap.put("chg_term", rs.getString("chg_term"));
					fundtranferHdrMap.put("tran_id__ref", rs.getString("tran_id__ref"));
					fundtranferHdrMap.put("emp_code", rs.getString("emp_code"));
					fundtranferHdrMap.put("chg_date", rs.getTimestamp("add_date"));
					fundtranferHdrMap.put("chg_user", rs.getString("add_user"));
					fundtranferHdrMap.put("chg_term", rs.getString("add_term"));
					fundtranferHdrMap.put("emp_code__aprv", rs.getString("emp_code__aprv"));
					fundtranferHdrMap.put("site_code__from", rs.getString("site_code__from"));
					fundtranferHdrMap.put("site_code__to", rs.getString("site_code__to"));
					fundtranferHdrMap.put("link_type", rs.getString("link_type"));
					fundtranferHdrMap.put("chq_name", rs.getString("chq_name"));
					fundtranferHdrMap.put("entry_batch_no", rs.getString("entry_batch_no"));
					fundtranferHdrMap.put("cons_yn", rs.getString("cons_yn"));
					fundtranferHdrMap.put("tran_id__cons", rs.getString("tran_id__cons"));
					fundtranferHdrMap.put("tax_amt", rs.getDouble("tax_amt"));
					fundtranferHdrMap.put("tax_class", rs.getString("tax_class"));
					fundtranferHdrMap.put("tax_chap", rs.getString("tax_chap"));
					fundtranferHdrMap.put("tax_env", rs.getString("tax_env"));
					fundtranferHdrMap.put("net_amt", rs.getDouble("net_amt"));
					fundtranferHdrMap.put("tran_id__dish", rs.getString("tran_id__dish"));
					fundtranferHdrMap.put("tran_mode", rs.getString("tran_mode"));
					fundtranferHdrMap.put("cons_yn", rs.getString("cons_yn"));
					fundtranferHdrMap.put("tran_id__rcp", rs.getString("tran_id__rcp"));
					// The list is only written to the log, and posting uses the single map.
					fundtranferHdrList.add(fundtranferHdrMap);
					BaseLogger.log("3", getUserInfo(), null,"LOG 1 alex 20-May-2021  fundtranferHdrMap ["+fundtranferHdrMap.toString()+"]");
					BaseLogger.log("3", getUserInfo(), null,fundtranferHdrMap.toString());
				}
				BaseLogger.log("3", getUserInfo(), null,"LOG 2 alex 20-May-2021  fundtranferHdrList ["+fundtranferHdrList.toString()+"]");
				// Hands the map to the posting routine. A non-empty result is returned
				// immediately, and the finally block below closes the statement and result set
				// that are still open.
				errString = gbfPostFundtransfer(tranId,fundtranferHdrMap, xtraParams, conn);
				BaseLogger.log("3", getUserInfo(), null,"LOG 3 alex 20-May-2021  gbfPostFundtransfer ["+errString+"]");
				
				if (errString != null && errString.trim().length() > 0) 
				{
					return errString;
				}
				pstmt.close();
				pstmt = null;
				rs.close();
				rs = null;
			}
			else
			{
				// the row is missing, already processed or locked by another session
				rs.close();
				pstmt.close();
				errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
				return errString;
			}
			
			
		}
		catch (Exception e) 
		{
			// Any exception is wrapped and rethrown. When confirm is the caller, its catch block
			// then rolls back.
			errString = "ERROR";
			throw new ITMException(e);
		} 
		finally 
		{
			try 
			{
				// Closes whatever the early-return paths left open; a failure while closing is
				// also rethrown as ITMException.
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
	 * Writes the accounting for one transfer from its header map, in this order: the from-side
	 * bank entries, the to-side or inter-entity entries, tax and recovery lines, bank charges, and
	 * the receiving-side entries for cross-site transfers. It then runs the optional GL balance
	 * check, the mirror transfer for link type P, and the EDI batch load. It stops at the first
	 * non-empty message from FinCommon or a lookup and returns it, leaving rollback to the caller.
	 */
	private String gbfPostFundtransfer( String tranId, HashMap fundtranferHdrMap, String xtraParams, Connection conn)
	throws RemoteException, ITMException 
	{
		
		BaseLogger.log("3",getUserInfo(),null,	"gbfPostFundtransfer called........");
		String errString = "";
		String currCode = "";
		String siteCode = "";
		String finEntity = "";
		String remarks = "";
		String empCode = "";
		String refNO = "";
		String rcpMode = "";
		String batchNo = "";
		String tranType = "";
		String confirm = "";
		String loginEmpCode = "";
		String winName = "";
		String editOption = "";
		String confirmed = "";
		String sql = "";
		String errorType = "";
		String acctCodeBal = "";
		String cctrCodeBal = "";
		String refSer = "";
		String refNo = "";
		String finEntityFrom = "";
		String finEntityTo = "";
		String siteCodeFrom = "";
		String siteCodeTo = "";
		String bankCodeFrom = "";
		String bankCodeTo = "";
		String xfrMode = "";
		String acctCodeFrom = "";
		String acctCodeTo = "";
		String cctrCodeFrom = "";
		String cctrCodeTo = "";
		String acctCodeBc = "";
		String cctrCodeBc = "";
		String currCodeBc = "";
		String acNoFrom = "";
		String acNoTo = ""; 
		String status = "";
		String iexfr = "";
		String chgTermstr = "";
		String acctcodeiep = "";
		String cctrcodeiep = "";
		String acctcodeier = "";
		String cctrcodeier = "";
		String tranIdHdr = "";
		String tranMode = "";
		String linkType = "";
		String consYN = "";
		String analCode = "";
		String tranidRef = "";
		String tranIdDish = "";
		String empCodeAprv = "";
		String taxcctrCode = "";
		String taxacctCode = "";
		String taxRecoAcct = "";
		String taxRecoCctr = "";
		String retString = "";
		String acctCodeReco = "";
		String cctrCodeReco = "";
		String postOnline = "";
		String tranIdCol = "";
		String keyString = "";
		String loginSite = "" ;
		String xmlValues = "";
		String dataStr = "";
		String userId = "";
		String currDateStr = "";
		String chgUser = "";
		String chgTerm = "";
		String addUser = "";
		String tranIdRcp = "";
		String ibcaConf = "";
		String ediOption = "";
		String termId = "";
		String newtranId = "";
		String xmlString = "";
		
		SimpleDateFormat sdf = null;
		int count = 0, cnt1 = 0, cnt=0;
		double exchRate = 0;
		double netAmount = 0;
		double amount = 0;
		double advAmt = 0;
		double netAmt = 0;
		double chqAmt = 0;
		double debit = 0;
		double credit = 0;
		double totAmt = 0;
		double netAmountBc = 0;
		double taxAmt = 0;
		double bankCharges = 0;
		double exchRateBc = 0;
		double banktranLogAmt = 0;
		double recoAmount = 0;
		double taxamount = 0;
		Timestamp effDate = null;
		Timestamp tranDate = null;
		Timestamp refDate = null;
		Timestamp statusDate = null;
		Timestamp addDate = null;
		Timestamp chgDate = null;
		Timestamp today = null;
		ResultSet rs = null;
		FinCommon finCommon = null;
		ValidatorEJB validatorEJB = new ValidatorEJB();
		ITMDBAccessEJB itmDBAccessEJB = null;
		boolean oppEff = false;
		boolean sameSite = false;
		boolean bcFlag = false;
		HashMap glTraceMap = null; 
		HashMap sundryBalMap = null;
		HashMap bankTranLogMap = null;
		PreparedStatement pstmt = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		Date toDay = new Date();
		Timestamp tDay = null;
	
		try {
			// The application date format is used only to write dates into the XML given to the
			// transaction id generator.
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			finCommon = new FinCommon();	
			// The approver code and the login and terminal values from xtraParams are written into
			// the mirror transfer row inserted for link type P.
			loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams,"loginEmpCode");
			chgTermstr = validatorEJB.getValueFromXTRA_PARAMS(xtraParams,"chgTerm");
			today = new Timestamp(System.currentTimeMillis());
			itmDBAccessEJB = new ITMDBAccessEJB();	
			
			userId = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode");
			termId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
			
			chgUser = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode");
			chgTerm = genericUtility.getValueFromXTRA_PARAMS(xtraParams,
					"termId");
			
			BaseLogger.log("3",getUserInfo(),null,"print fundtranferHdrMap in post method ["+fundtranferHdrMap.toString()+"]");
		
			linkType   = (String)fundtranferHdrMap.get("link_type");  
			tranidRef = (String)fundtranferHdrMap.get("tran_id__ref");
			tranId =  (String)fundtranferHdrMap.get("tran_id");
			// The map holds Double values from getDouble, and parseDouble ignores the leading
			// space added here. netAmt is the transfer amount plus tax: for example, amount 1000
			// and tax 50 give netAmt 1050.
			taxAmt = Double.parseDouble(" "+fundtranferHdrMap.get("tax_amt"));
			amount  = Double.parseDouble(" "+fundtranferHdrMap.get("amount"));
			netAmt = amount + taxAmt ;	
			tranType = (String)fundtranferHdrMap.get("tran_type");
			analCode = (String)fundtranferHdrMap.get("anal_code");
			tranDate = (Timestamp)fundtranferHdrMap.get("tran_date");
			refDate = (Timestamp)fundtranferHdrMap.get("ref_date");
			effDate = (Timestamp)fundtranferHdrMap.get("eff_date");
			remarks = (String)fundtranferHdrMap.get("remarks");
			finEntityFrom = (String)fundtranferHdrMap.get("fin_entity__from");
			finEntityTo = (String)fundtranferHdrMap.get("fin_entity__to");
			siteCodeFrom = (String)fundtranferHdrMap.get("site_code__from");
			siteCodeTo = (String)fundtranferHdrMap.get("site_code__to");
			bankCodeFrom = (String)fundtranferHdrMap.get("bank_code__from");
			bankCodeTo = (String)fundtranferHdrMap.get("bank_code__to");
			xfrMode = (String)fundtranferHdrMap.get("xfr_mode");
			refNO = (String)fundtranferHdrMap.get("ref_no");
			acctCodeFrom = (String)fundtranferHdrMap.get("acct_code__from");
			acctCodeTo = (String)fundtranferHdrMap.get("acct_code__to");
			cctrCodeFrom = (String)fundtranferHdrMap.get("cctr_code__from");
			cctrCodeTo = (String)fundtranferHdrMap.get("cctr_code__to");
			acctCodeBc = (String)fundtranferHdrMap.get("acct_code__bc");
			cctrCodeBc = (String)fundtranferHdrMap.get("cctr_code__bc");
			currCodeBc = (String)fundtranferHdrMap.get("curr_code__bc");
			bankCharges = Double.parseDouble(" "+fundtranferHdrMap.get("bank_charges"));	
			acNoFrom = (String)fundtranferHdrMap.get("ac_no__from");
			acNoTo = (String)fundtranferHdrMap.get("ac_no__to");
			status = (String)fundtranferHdrMap.get("status");
			remarks = (String)fundtranferHdrMap.get("remarks");
			exchRate  = Double.parseDouble(" "+fundtranferHdrMap.get("exch_rate"));
			exchRateBc  = Double.parseDouble(" "+fundtranferHdrMap.get("exch_rate__bc"));
			analCode = (String)fundtranferHdrMap.get("anal_code");
			iexfr = (String)fundtranferHdrMap.get("ie_xfr");
			acctcodeiep = (String)fundtranferHdrMap.get("acct_code__iep");
			cctrcodeiep = (String)fundtranferHdrMap.get("cctr_code__iep");
			acctcodeier = (String)fundtranferHdrMap.get("acct_code__ier");
			cctrcodeier = (String)fundtranferHdrMap.get("cctr_code__ier");
			tranidRef = (String)fundtranferHdrMap.get("tran_id__ref");
			empCode = (String)fundtranferHdrMap.get("emp_code");
			empCodeAprv = (String)fundtranferHdrMap.get("emp_code__aprv");
			siteCodeFrom = (String)fundtranferHdrMap.get("site_code__from");
			siteCodeTo = (String)fundtranferHdrMap.get("site_code__to");
			tranIdDish = (String)fundtranferHdrMap.get("tran_id__dish");
			tranMode = (String)fundtranferHdrMap.get("tran_mode");
			consYN = (String)fundtranferHdrMap.get("cons_yn");
			currCode = (String)fundtranferHdrMap.get("curr_code");
			tranIdRcp = (String)fundtranferHdrMap.get("tran_id__rcp");
			BaseLogger.log("3",getUserInfo(),null,"LOG 4 alex 20-May-2021  acctcodeier ["+acctcodeier+"]");
			// For a transfer between different sites, the inter-entity receivable account
			// (acct_code__ier) must be set. VTIERACCT is returned before anything is posted when
			// it is missing or blank.
			if (!siteCodeFrom.trim().equals(siteCodeTo.trim()) && (acctcodeier == null || acctcodeier.trim().length() == 0))
			{
				errString = itmDBAccessEJB.getErrorString("", "VTIERACCT", userId,"", conn);
				return errString;
			}   
			
			// The from-side bank entries are skipped for link types R and C. Every other link type
			// posts a GL trace, a sundry balance and, unless consolidated, a bank log entry
			// against the source bank.
			if (!"R".equalsIgnoreCase(linkType.trim()) && !"C".equalsIgnoreCase(linkType.trim()))
			{
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity", finEntityFrom);
				glTraceMap.put("site_code", siteCodeFrom);
				glTraceMap.put("sundry_type", "B");
				glTraceMap.put("sundry_code", bankCodeFrom);
				glTraceMap.put("acct_code", acctCodeFrom);
				glTraceMap.put("cctr_code", cctrCodeFrom);
				glTraceMap.put("emp_code", empCode);
				glTraceMap.put("anal_code", analCode);
				glTraceMap.put("curr_code", currCode);
				glTraceMap.put("exch_rate", exchRate);
				// The source bank is credited with a positive net amount and debited with the
				// absolute value of a zero or negative one. For example, netAmt 1050 gives cr_amt
				// 1050; netAmt -200 gives dr_amt 200.
				if (netAmt > 0)
				{
					glTraceMap.put("dr_amt", 0.0);
					glTraceMap.put("cr_amt", netAmt);
				}
				else
				{
					glTraceMap.put("dr_amt", Math.abs(netAmt));
					glTraceMap.put("cr_amt", 0.0);
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "F-XFR");
				glTraceMap.put("ref_id", tranId);
				glTraceMap.put("remarks", remarks);
				BaseLogger.log("3",getUserInfo(),null,"LOG 5 alex 20-May-2021  glTraceMap ["+glTraceMap+"]");
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 6 alex 20-May-2021  glTraceUpdate gltrace111  1 ["+errString+"]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				BaseLogger.log("3",getUserInfo(),null,"LOG 7 alex 20-May-2021  glTraceUpdate ["+errString+"]");
				// Running base-currency totals, computed as amount times the exchange rate; they
				// are only written to the log. For example, cr_amt 1050 at exch_rate 2 adds 2100
				// to credit.
				debit = debit + (Double.parseDouble(""+ glTraceMap.get("dr_amt")) * (Double.parseDouble(""+ glTraceMap.get("exch_rate"))));
				credit = credit + (Double.parseDouble(""+ glTraceMap.get("cr_amt")) * (Double.parseDouble(""+ glTraceMap.get("exch_rate"))));
				BaseLogger.log("3",getUserInfo(),null,"LOG 8 alex 20-May-2021  debit ["+debit+"]");   
				BaseLogger.log("3",getUserInfo(),null,"LOG 9 alex 20-May-2021  credit ["+credit+"]");
				   
				// The sundry balance for the source bank (sundry type B) uses the same sign rule
				// as the GL line above, with no advance amount.
				sundryBalMap = new HashMap();
				sundryBalMap.put("tran_date", new Timestamp(tranDate.getTime()));
				sundryBalMap.put("eff_date", new Timestamp(effDate.getTime()));
				sundryBalMap.put("fin_entity", finEntityFrom);
				sundryBalMap.put("site_code", siteCodeFrom);
				sundryBalMap.put("sundry_type", "B");
				sundryBalMap.put("sundry_code", bankCodeFrom);
				sundryBalMap.put("acct_code", acctCodeFrom);
				sundryBalMap.put("cctr_code", cctrCodeFrom);
				sundryBalMap.put("curr_code", currCode);
				sundryBalMap.put("exch_rate", exchRate);
				if (netAmt > 0)
				{
					sundryBalMap.put("dr_amt", 0.0);
					sundryBalMap.put("cr_amt", netAmt);
				}
				else
				{
					sundryBalMap.put("dr_amt", Math.abs(netAmt));
					sundryBalMap.put("cr_amt", 0.0);
				}
				sundryBalMap.put("adv_amt", 0.0);
				sundryBalMap.put("contact_code", "");
				BaseLogger.log("3",getUserInfo(),null,"LOG 10 alex 20-May-2021  gbf_sundrybal_upd ["+sundryBalMap+"]");
				errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 11 alex 20-May-2021  gbf_sundrybal_upd ["+errString+"]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				BaseLogger.log("3",getUserInfo(),null,"consYN before["+consYN+"]");
				// A null or blank cons_yn is normalised to an empty string, so the trim() calls
				// below cannot hit a null.
				if (consYN == null || consYN.trim().length() == 0)
				{
					consYN = "";
				}
				
				BaseLogger.log("3",getUserInfo(),null,"consYN  after["+consYN+"]");
			
				// A transfer flagged as consolidated (cons_yn Y) writes no bank transaction log
				// entry on either side.
				if (!"Y".equalsIgnoreCase(consYN.trim()))
				{
					bankTranLogMap = new HashMap();
					bankTranLogMap.put("tran_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("tran_ser", "F-XFR");
					bankTranLogMap.put("tran_no", tranId);
					bankTranLogMap.put("bank_code", bankCodeFrom);
					bankTranLogMap.put("ref_no", refNO);
					bankTranLogMap.put("ref_date", new Timestamp(refDate.getTime()));
					bankTranLogMap.put("ref_mode", xfrMode);
					bankTranLogMap.put("curr_code", currCode);
					bankTranLogMap.put("exch_rate", exchRate);
					// The bank log amount is the transfer amount plus tax. A positive total is
					// logged as a payment (P) for its full value; otherwise its absolute value is
					// logged as a receipt (R).
					banktranLogAmt = (amount+taxAmt);
					if(banktranLogAmt > 0)
					{
						bankTranLogMap.put("amount", banktranLogAmt);
						bankTranLogMap.put("tran_type", "P");
					}
					else
					{
						bankTranLogMap.put("amount", Math.abs(banktranLogAmt));
						bankTranLogMap.put("tran_type", "R");
					}
					// The link type can override the log type: for P and E, a positive total means
					// P and anything else means R; for R and C, a positive total means R and
					// anything else means P. Other link types keep the choice made above.
					if(!("P".equalsIgnoreCase(linkType.trim())) && !("E".equalsIgnoreCase(linkType.trim())))
					{
						if(("R".equalsIgnoreCase(linkType.trim())) || ("C".equalsIgnoreCase(linkType.trim())))
						{   
							if(banktranLogAmt > 0)
							{
								bankTranLogMap.put("tran_type", "R");
							}
							else
							{
								bankTranLogMap.put("tran_type", "P");
							}
						}
					}
					else
					{
						if(banktranLogAmt > 0)
						{
							bankTranLogMap.put("tran_type", "P");
						}
						else
						{
							bankTranLogMap.put("tran_type", "R");
						}
					}
					bankTranLogMap.put("site_code", siteCodeFrom);
					bankTranLogMap.put("acct_code", acctCodeFrom);
					bankTranLogMap.put("cctr_code", cctrCodeFrom);
					// The bank log entry carries sundry type O with a single-space sundry code,
					// and its due date is the transaction date.
					bankTranLogMap.put("sundry_type", "O");
					bankTranLogMap.put("sundry_code", " ");
					bankTranLogMap.put("remarks", remarks);
					bankTranLogMap.put("due_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("entry_batch_no", (String)fundtranferHdrMap.get("entry_batch_no"));
					
					BaseLogger.log("3",getUserInfo(),null,"LOG 12 alex 20-May-2021  bankTranLogMap ["+bankTranLogMap+"]");
					
					errString = finCommon.bankTranLogUpdate(bankTranLogMap, xtraParams, conn);
					BaseLogger.log("3",getUserInfo(),null,"LOG 13 alex 20-May-2021  bankTranLogUpdate ["+errString+"]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
			}
			
			
			siteCodeFrom = (String)fundtranferHdrMap.get("site_code__from");
			siteCodeTo = (String)fundtranferHdrMap.get("site_code__to"); 

			// sameSite and oppEff choose the to-side posting path. The same site always posts the
			// destination bank directly. For different sites, link types A and R set oppEff and
			// post the receiving side after the charges step; every other link type leaves it
			// false, and link type P instead creates a mirror transfer further down.
			if(siteCodeFrom.trim().equalsIgnoreCase(siteCodeTo.trim())) 
			{
				sameSite = true;
				oppEff = true;
			}
			else
			{
				sameSite =  false;
				if("A".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = true;
				}
				else if ("P".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = false;
				}
				else if ("R".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = true;
				} 
				else if ("E".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = false;
				} 
				else if ("N".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = false;
				} 
				else if ("C".equalsIgnoreCase(linkType.trim())) 
				{
					oppEff = false;
				} 
				else 
				{
					oppEff = false;
				}
			}
			// bcFlag is true when the charges currency equals the transfer currency. In that case
			// the bank charges are deducted from the to-side amounts and posted separately. When
			// the currencies differ, this method neither deducts nor posts the charges.
			currCodeBc = (String)fundtranferHdrMap.get("curr_code__bc");
			if(currCodeBc.trim().equalsIgnoreCase(currCode.trim())) 
			{
				bcFlag = true;
			}
			else
			{
				bcFlag = false;
			}
			// Same-site path: debit the destination bank, update its sundry balance, post the tax
			// and recovery lines, and write the destination bank log entry.
			if(sameSite) 
			{
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity", finEntityTo);
				glTraceMap.put("site_code", siteCodeTo);
				glTraceMap.put("sundry_type", "B");
				glTraceMap.put("sundry_code", bankCodeTo);
				glTraceMap.put("acct_code", acctCodeTo);
				glTraceMap.put("cctr_code", cctrCodeTo);
				glTraceMap.put("emp_code", empCode);
				glTraceMap.put("anal_code", analCode);
				glTraceMap.put("curr_code", currCode);
				glTraceMap.put("exch_rate", exchRate);
				// Without the charge deduction, a positive amount debits the destination bank by
				// the full amount. With it, the net of charges decides: amount 1000 and charges 20
				// give dr_amt 980; amount 10 and charges 20 give cr_amt 10.
				if(!bcFlag)
				{
					if(amount > 0)
					{
						glTraceMap.put("dr_amt", amount);
						glTraceMap.put("cr_amt", 0.0);
					}
					else
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", Math.abs(netAmt));
					}
				}
				else
				{
					if((amount - bankCharges) > 0)
					{
						glTraceMap.put("dr_amt", (amount - bankCharges));
						glTraceMap.put("cr_amt", 0.0);
					}
					else
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", Math.abs((amount - bankCharges)));
					}
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "F-XFR");
				glTraceMap.put("ref_id", tranId);
				glTraceMap.put("remarks", remarks);
				BaseLogger.log("3",getUserInfo(),null,"LOG 14 alex 20-May-2021  glTraceMap ["+glTraceMap+"]"+"site value ["+sameSite);
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 15 alex 20-May-2021  glTraceUpdate  gltrace111 2 same site["+errString+"]");

				if(errString != null && errString.trim().length() > 0) 
				{
					return errString;
				}
				BaseLogger.log("3",getUserInfo(),null,"LOG 16 alex 20-May-2021  glTraceMap ["+errString+"]");
				BaseLogger.log("3",getUserInfo(),null,"LOG 17 alex 20-May-2021  debit ["+debit+"]");   
				BaseLogger.log("3",getUserInfo(),null,"LOG 18 alex 20-May-2021  credit ["+credit+"]");
				
				// The destination bank's sundry balance mirrors the GL line just posted, using the
				// same charge rule.
				sundryBalMap = new HashMap();
				sundryBalMap.put("tran_date", new Timestamp(tranDate.getTime()));
				sundryBalMap.put("eff_date", new Timestamp(effDate.getTime()));
				sundryBalMap.put("fin_entity", finEntityTo);
				sundryBalMap.put("site_code", siteCodeTo);
				sundryBalMap.put("sundry_type", "B");
				sundryBalMap.put("sundry_code", bankCodeTo);
				sundryBalMap.put("acct_code", acctCodeTo);
				sundryBalMap.put("cctr_code", cctrCodeTo);
				sundryBalMap.put("curr_code", currCode);
				sundryBalMap.put("exch_rate", exchRate);
				if(!bcFlag)
				{
					if(amount > 0)
					{
						sundryBalMap.put("dr_amt", amount);
						sundryBalMap.put("cr_amt", 0.0);
					}
					else
					{
						sundryBalMap.put("dr_amt", 0.0);
						sundryBalMap.put("cr_amt", Math.abs(netAmt));
					}
				}
				else
				{
					if((amount - bankCharges) > 0)
					{
						sundryBalMap.put("dr_amt", (amount - bankCharges));
						sundryBalMap.put("cr_amt", 0.0);
					}
					else
					{
						sundryBalMap.put("dr_amt", 0.0);
						sundryBalMap.put("cr_amt", Math.abs((amount - bankCharges)));
					}
				}
				sundryBalMap.put("adv_amt", 0.0);
				sundryBalMap.put("contact_code", "");
				BaseLogger.log("3",getUserInfo(),null,"LOG 19 alex 20-May-2021  gbf_sundrybal_upd ["+sundryBalMap+"]");
				errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 20 alex 20-May-2021  gbf_sundrybal_upd ["+errString+"]");
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}

				// Tax lines recorded in taxtran for this transfer under F-XFR are summed per
				// account and cost centre. Rows with effect N are excluded, and a null recovery
				// sum becomes 0 through the CASE expression.
				sql = "select acct_code,cctr_code,sum(tax_amt),case when sum(reco_amount) is null then 0 else sum(reco_amount) end from taxtran where tran_code='F-XFR' and tran_id=? and effect <> 'N' group by acct_code, cctr_code";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while(rs.next())
				{
					glTraceMap = new HashMap();
					taxacctCode  = rs.getString("acct_code");
					taxcctrCode = rs.getString("cctr_code");
					// the aggregate columns have no alias, so they are read by position
					taxamount = rs.getDouble(3);
					recoAmount = rs.getDouble(4);
					// On the same-site path, groups whose tax sum is zero are skipped entirely, so
					// an empty tax account is only rejected (VTACTAX) when there is tax to post.
					if (taxamount != 0)
					{
						if (taxacctCode == null || taxacctCode.trim().length() == 0)
						{
							errString = itmDBAccessEJB.getErrorString("", "VTACTAX", "BASE", "", conn);
							return errString;
						}
						glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
						glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
						glTraceMap.put("fin_entity", fundtranferHdrMap.get("fin_entity__from"));
						glTraceMap.put("site_code", fundtranferHdrMap.get("site_code__from"));
						glTraceMap.put("sundry_type", "O");
						glTraceMap.put("sundry_code", "");
						glTraceMap.put("acct_code", taxacctCode);
						glTraceMap.put("cctr_code", taxcctrCode);
						glTraceMap.put("curr_code", currCode);
						glTraceMap.put("exch_rate", exchRate);
						glTraceMap.put("ref_type", "F");
						glTraceMap.put("ref_ser", "F-XFR");
						glTraceMap.put("ref_id", tranId);
						// The posted value is the tax minus what was recovered: tax 50 with
						// recovery 10 debits 40, and tax -30 with no recovery credits 30.
						if (taxamount > 0)
						{
							glTraceMap.put("dr_amt", Math.abs(taxamount) - Math.abs(recoAmount));
							glTraceMap.put("cr_amt", 0.0);
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0);
							glTraceMap.put("cr_amt", Math.abs(taxamount) - Math.abs(recoAmount));
						}
						// A group whose tax equals its recovery is not posted, and errString keeps
						// the empty value it had before this loop.
						if ((Math.abs(taxamount) - Math.abs(recoAmount)) != 0)
						{
							errString = finCommon.glTraceUpdate(glTraceMap, conn);
						}
						BaseLogger.log("3",getUserInfo(),null,"LOG  alex 20-May-2021  glTraceUpdate gltrace111 3 tax post  same site["+errString+"]");
						
						if (errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// The re-check catches a message left by the loop, although each loop path already
				// returns directly.
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				recoAmount = 0;
				taxRecoAcct = finCommon.getAcctDetrTtype(" ", " ", "TAXRECO", tranType, conn);
				if (taxRecoAcct != null && taxRecoAcct.trim().length() > 0)
				{
					String[] tokens = taxRecoAcct.split(",");
					taxRecoAcct = tokens[0];
				}
				taxRecoCctr = finCommon.getAcctDetrTtype(" ", " ", "TAXRECO", tranType, conn);
				if (taxRecoCctr != null && taxRecoCctr.trim().length() > 0)
				{
					String[] ary = taxRecoCctr.split(",");
					taxRecoAcct = ary[0].toString();
					taxRecoCctr = ary[1].toString();
				}
				// Recovery amounts are summed per recovery account and cost centre, counting only
				// taxtran rows whose recovery amount is non-zero.
				sql = "select acct_code__reco,cctr_code__reco,case when sum(reco_amount) is null then 0 else sum(reco_amount) end from taxtran where tran_code='F-XFR' and tran_id=? and effect <> 'N' and (case when reco_amount is null then 0 else reco_amount end) <> 0 group by acct_code__reco, cctr_code__reco";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					acctCodeReco = rs.getString(1);
					cctrCodeReco = rs.getString(2);
					recoAmount = rs.getDouble(3);
					// A recovery group must name an account, or VTACCTRECO is returned. A missing
					// cost centre is posted as an empty string.
					if (acctCodeReco == null || acctCodeReco.trim().length() == 0)
					{
						errString = itmDBAccessEJB.getErrorString("", "VTACCTRECO", userId, "", conn);
						return errString;
					}
					if (cctrCodeReco == null || cctrCodeReco.trim().length() == 0)
					{
						cctrCodeReco = "";
					}
					// No new map is created here: the map last assigned before this loop is
					// reused. Only the sundry, account, cost centre and amount keys are
					// overwritten, so its dates, entity, site, currency and reference carry over.
					glTraceMap.put("sundry_type", "O");
					glTraceMap.put("sundry_code", "");
					glTraceMap.put("acct_code", acctCodeReco);
					glTraceMap.put("cctr_code", cctrCodeReco);
					// A positive recovery is posted as a debit, and a negative one as a credit of
					// its absolute value. A zero sum cannot occur, because the query filters those
					// rows out.
					if (recoAmount > 0)
					{
						glTraceMap.put("dr_amt", recoAmount);
						glTraceMap.put("cr_amt", 0.0);
					}
					else
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", Math.abs(recoAmount));
					}
					if (recoAmount != 0)
					{
						errString = finCommon.glTraceUpdate(glTraceMap, conn);
					}
					BaseLogger.log("3", getUserInfo(), null, "glTraceUpdate taxpost errString " + errString);  
				    BaseLogger.log("3",getUserInfo(),null,"LOG  alex 20-May-2021  glTraceUpdate gltrace111 4 tax post recoamount same site gltrace111["+errString+"]");
					
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				if (!"Y".equalsIgnoreCase(consYN.trim()))
				{
					bankTranLogMap = new HashMap();
					bankTranLogMap.put("tran_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("tran_ser", "F-XFR");
					bankTranLogMap.put("tran_no", tranId);
					bankTranLogMap.put("bank_code", bankCodeTo);
					bankTranLogMap.put("ref_no", refNO);
					bankTranLogMap.put("ref_date", new Timestamp(refDate.getTime()));
					bankTranLogMap.put("ref_mode", xfrMode);
					bankTranLogMap.put("curr_code", currCode);
					bankTranLogMap.put("exch_rate", exchRate);
					// The destination bank log uses amount plus tax, minus the charges when bcFlag
					// is set. For example, 1000 + 0 tax with 20 charges logs 980 as a receipt (R);
					// a non-positive total logs its absolute value as P.
					banktranLogAmt = amount + taxAmt;
					if(!bcFlag)
					{
						if(banktranLogAmt > 0)
						{
							bankTranLogMap.put("amount", banktranLogAmt);
							bankTranLogMap.put("tran_type", "R");
						}
						else
						{
							bankTranLogMap.put("amount", Math.abs(banktranLogAmt));
							bankTranLogMap.put("tran_type", "P");
						}
					}
					else
					{
						if(banktranLogAmt > 0)
						{
							bankTranLogMap.put("amount", (banktranLogAmt - bankCharges));
							bankTranLogMap.put("tran_type", "R");
						}
						else
						{
							bankTranLogMap.put("amount", Math.abs((banktranLogAmt - bankCharges)));
							bankTranLogMap.put("tran_type", "P");
						}
					}
					// The same link-type override as on the source side applies here, so for link
					// types P and E a positive destination total is logged as P, not R.
					if(!("P".equalsIgnoreCase(linkType.trim())) && !("E".equalsIgnoreCase(linkType.trim())))
					{
						if(("R".equalsIgnoreCase(linkType.trim())) || ("C".equalsIgnoreCase(linkType.trim())))
						{
							if(banktranLogAmt > 0)
							{
								bankTranLogMap.put("tran_type", "R");
							}
							else
							{
								bankTranLogMap.put("tran_type", "P");
							}
						}
					}
					else
					{
						if(banktranLogAmt > 0)
						{
							bankTranLogMap.put("tran_type", "P");
						}
						else
						{
							bankTranLogMap.put("tran_type", "R");
						}
					}
					     
					bankTranLogMap.put("site_code", siteCodeTo);
					bankTranLogMap.put("acct_code", acctCodeTo);
					bankTranLogMap.put("cctr_code", cctrCodeTo);
					bankTranLogMap.put("sundry_type", "O");
					bankTranLogMap.put("sundry_code", " ");
					bankTranLogMap.put("remarks", remarks);
					bankTranLogMap.put("due_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("entry_batch_no", (String)fundtranferHdrMap.get("entry_batch_no"));
					BaseLogger.log("3",getUserInfo(),null,"LOG 21 alex 20-May-2021  bankTranLogMap ["+bankTranLogMap+"]");
					errString = finCommon.bankTranLogUpdate(bankTranLogMap, xtraParams, conn);
					BaseLogger.log("3",getUserInfo(),null,"LOG 22 alex 20-May-2021  bankTranLogUpdate ["+errString+"]");
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
			}
			else 
			{
				// Different-site path, skipped for link types R and C: the source site posts to
				// the inter-entity payable account (acct_code__iep) in the charges currency and at
				// the charges exchange rate, followed by the tax and recovery lines.
				if(!"R".equalsIgnoreCase(linkType.trim())  && !"C".equalsIgnoreCase(linkType.trim()))
				{
					glTraceMap = new HashMap();
					glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
					glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
					glTraceMap.put("fin_entity", finEntityFrom);
					glTraceMap.put("site_code", siteCodeFrom);
					glTraceMap.put("sundry_type", "O");
					glTraceMap.put("sundry_code", " ");
					glTraceMap.put("acct_code", acctcodeiep);
					glTraceMap.put("cctr_code", cctrcodeiep);
					glTraceMap.put("emp_code", empCode);
					glTraceMap.put("anal_code", analCode);
					glTraceMap.put("curr_code", currCodeBc);
					glTraceMap.put("exch_rate", exchRateBc);
					// Without the deduction the net amount (amount plus tax) is used. With it,
					// amount minus charges is used: 1000 and 20 give dr_amt 980. A non-positive
					// value is posted as a credit of its absolute value.
					if(!bcFlag)
					{
						if(netAmt > 0)
						{
							glTraceMap.put("dr_amt", netAmt);
							glTraceMap.put("cr_amt", 0.0); 
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0);
							glTraceMap.put("cr_amt", Math.abs(netAmt));
						}
					}
					else
					{
						if((amount - bankCharges) > 0)
						{
							glTraceMap.put("dr_amt", (amount - bankCharges));
							glTraceMap.put("cr_amt", 0.0); 
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0);
							glTraceMap.put("cr_amt", Math.abs((amount - bankCharges)));
						}
					}
					glTraceMap.put("ref_type", "F");
			        glTraceMap.put("ref_ser", "F-XFR");
					glTraceMap.put("ref_id", tranId);
					glTraceMap.put("remarks", remarks);
					BaseLogger.log("3",getUserInfo(),null,"LOG 23 alex 20-May-2021  glTraceMap ["+glTraceMap+"]");
					errString = finCommon.glTraceUpdate(glTraceMap, conn);
					BaseLogger.log("3",getUserInfo(),null,"LOG 24 alex 20-May-2021 else of same site contion gltrace111 5 ["+errString+"]"+"same site ["+sameSite);
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					BaseLogger.log("3",getUserInfo(),null,"LOG 25 alex 20-May-2021  glTraceMap ["+errString+"]");
					   
					// The tax query is the same as on the same-site path, but here every group
					// must have a tax account, even when its tax sum is zero.
					sql = "select acct_code,cctr_code,sum(tax_amt),case when sum(reco_amount) is null then 0 else sum(reco_amount) end from taxtran where tran_code='F-XFR' and tran_id=? and effect <> 'N' group by acct_code, cctr_code";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while(rs.next())
					{
						glTraceMap = new HashMap();
						taxacctCode = rs.getString("acct_code");
						taxcctrCode = rs.getString("cctr_code");
						// the aggregate columns have no alias, so they are read by position
						taxamount = rs.getDouble(3);
						recoAmount = rs.getDouble(4);
						if(taxacctCode == null  || taxacctCode.trim().length() == 0)
						{
							errString = itmDBAccessEJB.getErrorString("","VTACTAX","BASE","",conn);
							return errString;
						}
						glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
						glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
						glTraceMap.put("fin_entity", fundtranferHdrMap.get("fin_entity__from")); 
						glTraceMap.put("site_code", fundtranferHdrMap.get("site_code__from"));
						glTraceMap.put("sundry_type", "O");
						glTraceMap.put("sundry_code", "");
						glTraceMap.put("acct_code", taxacctCode);
						glTraceMap.put("cctr_code", taxcctrCode);
						glTraceMap.put("curr_code", currCode);
						glTraceMap.put("exch_rate", exchRate);
						glTraceMap.put("ref_type", "F");
						glTraceMap.put("ref_ser", "F-XFR");
						glTraceMap.put("ref_id", tranId);
						if(taxamount > 0)
						{
							glTraceMap.put("dr_amt", Math.abs(taxamount)-Math.abs(recoAmount));
							glTraceMap.put("cr_amt", 0.0);
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0); 
							glTraceMap.put("cr_amt", Math.abs(taxamount)-Math.abs(recoAmount));
						}
						if((Math.abs(taxamount)-Math.abs(recoAmount)) != 0)
						{
							errString = finCommon.glTraceUpdate(glTraceMap, conn);
						}
						BaseLogger.log("3",getUserInfo(),null,"alex 20-May-2021  glTraceMap tax posting for different site code gltrace111 6 ["+errString+"]");
						BaseLogger.log("3", getUserInfo(), null, "glTraceUpdate taxpost errString " + errString);
					   
						if(errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					recoAmount = 0;
					taxRecoAcct = finCommon.getAcctDetrTtype(" ", " ", "TAXRECO", tranType, conn);
					if (taxRecoAcct != null && taxRecoAcct.trim().length() > 0)
					{
						String[] tokens = taxRecoAcct.split(",");
						taxRecoAcct = tokens[0];
					}
					BaseLogger.log("3", getUserInfo(), null, "glTraceUpdate taxRecoAcct [ " + taxRecoAcct +"]");
					taxRecoCctr = finCommon.getAcctDetrTtype(" ", " ", "TAXRECO", tranType, conn);
					BaseLogger.log("3", getUserInfo(), null, "glTraceUpdate taxRecoCctr  [" + taxRecoCctr +" ]");
					if (taxRecoCctr != null && taxRecoCctr.trim().length() > 0)
					{
						String[] ary = taxRecoCctr.split(",");
						taxRecoAcct = ary[0].toString();
						taxRecoCctr = ary[1].toString();
					}
					sql = "select acct_code__reco,cctr_code__reco,case when sum(reco_amount) is null then 0 else sum(reco_amount) end from taxtran where tran_code='F-XFR' and tran_id=? and effect <> 'N' and (case when reco_amount is null then 0 else reco_amount end) <> 0 group by acct_code__reco, cctr_code__reco";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery(); 
					while (rs.next())
					{
						// The recovery account and cost centre are read by column name here, and
						// the unaliased sum by position.
						acctCodeReco = rs.getString("acct_code__reco");
						cctrCodeReco = rs.getString("cctr_code__reco");
						recoAmount = rs.getDouble(3);
						if (acctCodeReco == null || acctCodeReco.trim().length() == 0)
						{
							errString = itmDBAccessEJB.getErrorString("", "VTACCTRECO", userId, "", conn);
							return errString;
						}
						if (cctrCodeReco == null || cctrCodeReco.trim().length() == 0)
						{
							cctrCodeReco = "";
						}
						// As on the same-site path, the map left over from the tax loop is reused,
						// keeping its dates, entity, site and reference keys.
						glTraceMap.put("sundry_type", "O");
						glTraceMap.put("sundry_code", "");
						glTraceMap.put("acct_code", acctCodeReco);
						glTraceMap.put("cctr_code", cctrCodeReco);
						if (recoAmount > 0)
						{
							glTraceMap.put("dr_amt", recoAmount);
							glTraceMap.put("cr_amt", 0.0);
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0);
							glTraceMap.put("cr_amt", Math.abs(recoAmount));
						}
						if (recoAmount != 0)
						{
							errString = finCommon.glTraceUpdate(glTraceMap, conn);
						}
						BaseLogger.log("3", getUserInfo(), null, "glTraceUpdate taxpost errString " + errString);
						BaseLogger.log("3",getUserInfo(),null,"alex 20-May-2021  glTraceMap tax recovery reco amount  posting for different site code gltrace111 7 ["+errString+"]");

						if (errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
			}
			// Bank charges are posted only when the link type is not R or C, the charges currency
			// matches (bcFlag), and the charges are non-zero. They are posted at the source site
			// in the charges currency: charges 20 give dr_amt 20, and charges -5 give cr_amt 5.
			if(!"R".equalsIgnoreCase(linkType.trim())  && !"C".equalsIgnoreCase(linkType.trim()))
			{
				if(bcFlag)
				{
					if(bankCharges != 0)
					{
						glTraceMap = new HashMap();
						glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
						glTraceMap.put("eff_date",new Timestamp(effDate.getTime()));
						glTraceMap.put("fin_entity", finEntityFrom);
						glTraceMap.put("site_code", siteCodeFrom);
						glTraceMap.put("sundry_type", "O");
						glTraceMap.put("sundry_code", " ");
						glTraceMap.put("acct_code", acctCodeBc );
						glTraceMap.put("cctr_code", cctrCodeBc);
						glTraceMap.put("emp_code", empCode);
						glTraceMap.put("anal_code", analCode);
						glTraceMap.put("curr_code", currCodeBc);
						glTraceMap.put("exch_rate", exchRateBc);
						if (bankCharges > 0)
						{
							glTraceMap.put("dr_amt", bankCharges);
							glTraceMap.put("cr_amt", 0.0); 
						}
						else
						{
							glTraceMap.put("dr_amt", 0.0);
							glTraceMap.put("cr_amt", Math.abs(bankCharges));
						}
						glTraceMap.put("ref_type", "F");
						glTraceMap.put("ref_ser", "F-XFR");
						glTraceMap.put("ref_id", tranId);
						glTraceMap.put("remarks", remarks);
						BaseLogger.log("3",getUserInfo(),null,"LOG 26 alex 20-May-2021  glTraceMap ["+glTraceMap+"]");
						errString = finCommon.glTraceUpdate(glTraceMap, conn);
						BaseLogger.log("3",getUserInfo(),null,"LOG 27 alex 20-May-2021 bank charges  glTraceUpdate gltrace111 8 ["+errString+"]");

						if(errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
						BaseLogger.log("3",getUserInfo(),null,"LOG 28 alex 20-May-2021  glTraceMap ["+errString+"]");
					}
				}
			}
			BaseLogger.log("3",getUserInfo(),null,"LOG 29 alex 20-May-2021  debit ["+debit+"]");   
			BaseLogger.log("3",getUserInfo(),null,"LOG 30 alex 20-May-2021  credit ["+credit+"]");
			BaseLogger.log("3",getUserInfo(),null," !(sameSite) && (oppEff)"+sameSite+"] oppEff [" +oppEff +" ]");
			// Receiving side of a cross-site transfer with link type A or R. It debits the
			// destination bank, credits the inter-entity receivable account (acct_code__ier) by
			// the same value, updates the destination sundry balance and, unless consolidated,
			// logs the receipt.
			if (!sameSite && oppEff)
			{
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity", finEntityTo);
				glTraceMap.put("site_code", siteCodeTo);
				glTraceMap.put("sundry_type", "B");
				glTraceMap.put("sundry_code", bankCodeTo);
				glTraceMap.put("acct_code", acctCodeTo);
				glTraceMap.put("cctr_code", cctrCodeTo);
				glTraceMap.put("emp_code", empCode);
				glTraceMap.put("anal_code", analCode);
				glTraceMap.put("curr_code", currCode);
				glTraceMap.put("exch_rate", exchRate);
				if(!bcFlag)
				{
					if(amount > 0)
					{
						glTraceMap.put("dr_amt", amount);
						glTraceMap.put("cr_amt", 0.0);
					}
					else
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", Math.abs(amount));
					}
				}
				else
				{
					// With the charge deduction, the sign is tested on the amount alone while the
					// posted value is amount minus charges: amount 1000 and charges 20 give dr_amt
					// 980.
					if(amount > 0)
					{
						glTraceMap.put("dr_amt", (amount - bankCharges));
						glTraceMap.put("cr_amt", 0.0);
					}
					else
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", Math.abs((amount - bankCharges)));
					}
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "F-XFR");
				glTraceMap.put("ref_id", tranId);
				glTraceMap.put("remarks", remarks);
				BaseLogger.log("3",getUserInfo(),null,"LOG 31 alex 20-May-2021  glTraceMap ["+glTraceMap+"]");
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 33 alex 20-May-2021 1 entry for  !(sameSite) && (oppEff) glTraceUpdate  gltrace111 9["+errString+"] !(sameSite) ["+sameSite +" ] (oppEff) ["+ oppEff);
				
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				// The inter-entity receivable line takes the opposite side of the bank debit
				// above: amount 1000 without deduction gives cr_amt 1000; amount -300 gives dr_amt
				// 300.
				glTraceMap = new HashMap();
				glTraceMap.put("tran_date", new Timestamp(tranDate.getTime()));
				glTraceMap.put("eff_date", new Timestamp(effDate.getTime()));
				glTraceMap.put("fin_entity", finEntityTo);
				glTraceMap.put("site_code", siteCodeTo);
				glTraceMap.put("sundry_type", "O");
				glTraceMap.put("sundry_code", " ");
				glTraceMap.put("acct_code", acctcodeier);
				glTraceMap.put("cctr_code", cctrcodeier);
				glTraceMap.put("emp_code", empCode);
				glTraceMap.put("anal_code", analCode);
				glTraceMap.put("curr_code", currCode);
				glTraceMap.put("exch_rate", exchRate);
				if(!bcFlag)
				{
					if((amount) > 0)
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", amount);
					}
					else
					{
						glTraceMap.put("dr_amt",Math.abs(amount));
						glTraceMap.put("cr_amt", 0.0);
					}
				}
				else
				{
					if((amount) > 0)
					{
						glTraceMap.put("dr_amt", 0.0);
						glTraceMap.put("cr_amt", (amount - bankCharges));
					}
					else
					{
						glTraceMap.put("cr_amt", 0.0);
						glTraceMap.put("dr_amt",Math.abs((amount - bankCharges)));
					}
					
				}
				glTraceMap.put("ref_type", "F");
				glTraceMap.put("ref_ser", "F-XFR");
				glTraceMap.put("ref_id", tranId);
				glTraceMap.put("remarks", remarks);
				BaseLogger.log("3",getUserInfo(),null,"LOG 34 alex 20-May-2021  glTraceMap ["+glTraceMap+"]");
				errString = finCommon.glTraceUpdate(glTraceMap, conn);
				BaseLogger.log("3",getUserInfo(),null," LOG 35 alex 20-May-2021 1 entry for  !(sameSite) && (oppEff) glTraceUpdate  gltrace111 10 ["+errString+"] !(sameSite) ["+sameSite +" ] (oppEff) ["+ oppEff);
				
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				sundryBalMap = new HashMap();
				sundryBalMap.put("tran_date", new Timestamp(tranDate.getTime()));
				sundryBalMap.put("eff_date", new Timestamp(effDate.getTime()));
				sundryBalMap.put("fin_entity", finEntityTo);
				sundryBalMap.put("site_code", siteCodeTo);
				sundryBalMap.put("sundry_type", "B");
				sundryBalMap.put("sundry_code", bankCodeTo);
				sundryBalMap.put("acct_code", acctCodeTo);
				sundryBalMap.put("cctr_code", cctrCodeTo);
				sundryBalMap.put("curr_code", currCode);
				sundryBalMap.put("exch_rate", exchRate);
				if(!bcFlag)
				{
					if(amount > 0)
					{
						sundryBalMap.put("dr_amt", amount);
						sundryBalMap.put("cr_amt", 0.0);
					}
					else
					{
						sundryBalMap.put("dr_amt", 0.0);
						sundryBalMap.put("cr_amt", Math.abs(amount));
					}
				}
				else
				{
					if((amount - bankCharges) > 0)
					{
						sundryBalMap.put("dr_amt", (amount - bankCharges));
						sundryBalMap.put("cr_amt", 0.0);
					}
					else
					{
						sundryBalMap.put("dr_amt", 0.0);
						sundryBalMap.put("cr_amt", Math.abs((amount - bankCharges)));
					}
				}
				sundryBalMap.put("adv_amt", 0.0);
				BaseLogger.log("3",getUserInfo(),null,"LOG 36 alex 20-May-2021  gbf_sundrybal_upd ["+sundryBalMap+"]");
				errString = finCommon.gbf_sundrybal_upd(sundryBalMap, conn);
				BaseLogger.log("3",getUserInfo(),null,"LOG 37 alex 20-May-2021  gbf_sundrybal_upd ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				BaseLogger.log("3",getUserInfo(),null,"LOG 38 alex 20-May-2021  gbf_sundrybal_upd ["+errString+"]");
				// The receiving bank log uses the transfer amount without tax, less the charges
				// when bcFlag is set, and its type follows the same link-type override.
				if(!"Y".equalsIgnoreCase(consYN))
				{
					bankTranLogMap = new HashMap();
					bankTranLogMap.put("tran_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("tran_ser", "F-XFR");
					bankTranLogMap.put("tran_no", tranId);
					bankTranLogMap.put("bank_code", bankCodeTo);
					bankTranLogMap.put("ref_no", refNO);
					bankTranLogMap.put("ref_date", new Timestamp(refDate.getTime()));
					bankTranLogMap.put("ref_mode", xfrMode);
					bankTranLogMap.put("curr_code", currCode);
					bankTranLogMap.put("exch_rate", exchRate);
					banktranLogAmt = amount + taxAmt;
					if(!bcFlag)
					{
						if(amount > 0)
						{
							bankTranLogMap.put("amount", amount);
							bankTranLogMap.put("tran_type", "R");
						}
						else
						{
							bankTranLogMap.put("amount", Math.abs(amount));
							bankTranLogMap.put("tran_type", "P");
						}
					}
					else
					{
						if(amount > 0)
						{
							bankTranLogMap.put("amount", (amount-bankCharges));
							bankTranLogMap.put("tran_type", "R");
						}
						else
						{
							bankTranLogMap.put("amount", Math.abs((amount-bankCharges)));
							bankTranLogMap.put("tran_type", "P");
						}
					}
					if(!("P".equalsIgnoreCase(linkType.trim())) && !("E".equalsIgnoreCase(linkType.trim())))
					{
						if(("R".equalsIgnoreCase(linkType.trim())) || ("C".equalsIgnoreCase(linkType.trim())))
						{
							if(amount > 0)
							{
								bankTranLogMap.put("tran_type", "R");
							}
							else
							{
								bankTranLogMap.put("tran_type", "P");
							}
						}
					}
					else
					{
						if(amount > 0)
						{
							bankTranLogMap.put("tran_type", "P");
						}
						else
						{
							bankTranLogMap.put("tran_type", "R");
						}
					}
					bankTranLogMap.put("site_code", siteCodeTo);
					bankTranLogMap.put("acct_code", acctCodeTo);
					bankTranLogMap.put("cctr_code", cctrCodeTo);
					bankTranLogMap.put("sundry_type", "O");
					bankTranLogMap.put("sundry_code", " ");
					bankTranLogMap.put("remarks", remarks);
					bankTranLogMap.put("due_date", new Timestamp(tranDate.getTime()));
					bankTranLogMap.put("entry_batch_no", (String)fundtranferHdrMap.get("entry_batch_no"));
					BaseLogger.log("3",getUserInfo(),null,"LOG 39 alex 20-May-2021  bankTranLogMap ["+bankTranLogMap+"]");
					errString = finCommon.bankTranLogUpdate(bankTranLogMap, xtraParams, conn);
					BaseLogger.log("3",getUserInfo(),null,"LOG 40 alex 20-May-2021  bankTranLogUpdate ["+errString+"]");
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
			}
			// The POST_ON_LINE finance parameter is read for the site code 999999. When it is Y,
			// checkGlTranDrCr checks the GL lines posted under F-XFR for this transfer, and a
			// non-empty result stops processing here.
			postOnline = finCommon.getFinparams("999999", "POST_ON_LINE", conn);
			BaseLogger.log("3", getUserInfo(), null, "postOnline--[" + postOnline + "]");
			if("Y".equalsIgnoreCase(postOnline))
			{
				errString = finCommon.checkGlTranDrCr("F-XFR", tranId, conn);
				BaseLogger.log("3", getUserInfo(), null, "Returning from checkGlTranDrCr--[" + errString + "]");
			}
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			// The status is read again before the mirror step. On the path from confirm it is
			// still E, because the row is only set to C after this method returns.
			sql = " select status from fundtransfer  where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next()) 
			{
				status = rs.getString("status");
			}
			pstmt.close();
			pstmt = null;
			rs.close();
			rs = null;
			BaseLogger.log("3", getUserInfo(), null, "The Selected confirmed--> [" + status + " ] linkType [" + linkType + " ]");
			if(!"C".equalsIgnoreCase(status.trim()))
			{
				// For link type P, a mirror transfer is inserted with link type R. If the matching
				// control row asks for it, the mirror is auto-confirmed by a recursive call.
				if("P".equalsIgnoreCase(linkType.trim()))
				{
					// The key string for the new id comes from the W_FUNDTRANSFER setup row, or
					// the GENERAL row when that is missing. When neither exists it stays an empty
					// string.
					sql = "select key_string from transetup where upper(tran_window) = 'W_FUNDTRANSFER'";
					pstmt = conn.prepareStatement(sql);
					rs = pstmt.executeQuery();
					if(rs.next())
					{
						keyString = rs.getString(1);
					}
					else
					{
						rs.close();
						rs = null;
						pstmt.close();
						pstmt = null;
						sql = "select key_string from transetup where upper(tran_window) = 'GENERAL'";
						pstmt = conn.prepareStatement(sql);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							keyString = rs.getString(1);
						}
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					BaseLogger.log("3", getUserInfo(), null, "keyString :"+ keyString);
					BaseLogger.log("3", getUserInfo(), null, "tranIdCol :"+ tranIdCol);
					tDay = new Timestamp(toDay.getTime());
					// The XML passed to the id generator carries today's date as the transaction
					// and effective date, both site codes, the approver and transaction type C,
					// all formatted with the application date format.
					xmlString = "<?xml version=\"1.0\"?>\r\n" + "<Root>\r\n"
								+ "<header>\r\n" + "</header>"
								+ "<Detail1>\r\n" + "<tran_date>"
								+ sdf.format(new Date(tDay.getTime()))	+ "</tran_date>" 
								+ "\r\n" + "<site_code__from>"
								+ siteCodeFrom + "</site_code__from>" 
								+ "\r\n" + "<site_code__to>"
								+ siteCodeTo + "</site_code__to>" 
								+ "\r\n" + "<emp_code__aprv>"
								+ loginEmpCode + "</emp_code__aprv>"
								+ "\r\n" + "<eff_date>"
								+ sdf.format(new Date(tDay.getTime())) + "</eff_date>"
								+ "\r\n" + "<tran_type>"
								+ ("C") + "</tran_type>"
								+ "</Detail1>"
								+ "</Root>";

					BaseLogger.log("3", getUserInfo(), null,"xmlString : : : : :" + xmlString);

					CommonConstants.setIBASEHOME();
					TransIDGenerator tg = new TransIDGenerator(xmlString,"Base", CommonConstants.DB_NAME);
					newtranId = tg.generateTranSeqID("F-XFR", "tran_id", keyString, conn);
		
					BaseLogger.log("3", getUserInfo(), null, "tranId  new--->:" + newtranId);
					// A generator result of ERROR returns VTTRANID before anything is inserted.
					if ("ERROR".equalsIgnoreCase(newtranId)) 
					{
						errString = itmDBAccessEJB.getErrorString("", "VTTRANID", "","", conn);
						return errString;
					}
					// With the charge deduction, the mirror row stores the net amount: 1000 minus
					// 20 charges is stored as 980, and its bank_charges column is set to 0.
					if(bcFlag)
					{
						amount = amount - bankCharges;
					}
					// The mirror row copies the banks, sites, entities, accounts and currencies,
					// and sets status E, ie_xfr Y, link type R, tax 0 and tran_id__ref to the
					// original transfer. Add and change dates are today's date without time, and
					// status_date is bound from statusDate, which is still null here.
					sql = "insert into fundtransfer (tran_id, tran_date, tran_type, eff_date,bank_code__from, bank_code__to, fin_entity__from, fin_entity__to,site_code__from, site_code__to,  xfr_mode, ref_no, ref_date,amount, curr_code, exch_rate, acct_code__from, acct_code__to,cctr_code__from, cctr_code__to, bank_charges,  acct_code__bc,cctr_code__bc, curr_code__bc, exch_rate__bc,ac_no__from, ac_no__to, status, status_date, remarks,anal_code, ie_xfr,   acct_code__iep, cctr_code__iep,acct_code__ier, cctr_code__ier, tran_id__ref, link_type, emp_code,emp_code__aprv, add_date, add_user,  add_term,chg_date, chg_user, chg_term, entry_batch_no,tax_amt,cons_yn,tran_id__rcp ) VALUES "
								+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, newtranId);
					pstmt.setTimestamp(2, tranDate);
					pstmt.setString(3, tranType);
					pstmt.setTimestamp(4, effDate);
					pstmt.setString(5, bankCodeFrom);
					pstmt.setString(6, bankCodeTo);
					pstmt.setString(7, finEntityFrom);
					pstmt.setString(8, finEntityTo);
					pstmt.setString(9, siteCodeFrom);
					pstmt.setString(10, siteCodeTo);
					pstmt.setString(11, xfrMode);
					pstmt.setString(12, refNO);
					pstmt.setTimestamp(13, refDate);
					pstmt.setDouble(14, amount);
					pstmt.setString(15, currCode); 
					pstmt.setDouble(16, exchRate);
					pstmt.setString(17, acctCodeFrom);
					pstmt.setString(18, acctCodeTo);
					pstmt.setString(19, cctrCodeFrom);
					pstmt.setString(20, cctrCodeTo);
					pstmt.setDouble(21, 0);
					pstmt.setString(22, acctCodeBc);
					pstmt.setString(23, cctrCodeBc);
					pstmt.setString(24, currCodeBc);
					pstmt.setDouble(25, exchRateBc);
					pstmt.setString(26, acNoFrom);
					pstmt.setString(27, acNoTo);
					pstmt.setString(28, "E");
					pstmt.setTimestamp(29, statusDate);
					pstmt.setString(30, remarks);
					pstmt.setString(31, analCode);
					pstmt.setString(32, "Y");
					pstmt.setString(33, acctcodeiep);
					pstmt.setString(34, cctrcodeiep);
					pstmt.setString(35, acctcodeier);
					pstmt.setString(36, cctrcodeier);
					pstmt.setString(37, tranId);
					pstmt.setString(38, "R");
					pstmt.setString(39, loginEmpCode);
					pstmt.setString(40, empCodeAprv);
					pstmt.setDate(41, new java.sql.Date(new java.util.Date().getTime()));
					pstmt.setString(42, loginEmpCode);
					pstmt.setString(43, termId);
					pstmt.setDate(44, new java.sql.Date(new java.util.Date().getTime()));
					pstmt.setString(45, chgUser);
					pstmt.setString(46, chgTerm);
					pstmt.setString(47, (String)fundtranferHdrMap.get("entry_batch_no"));
					pstmt.setDouble(48, 0);
					pstmt.setString(49, consYN);
					pstmt.setString(50, tranIdRcp);
					int updCount = pstmt.executeUpdate();
					
					// If the insert adds no row, DS000NR is returned and the caller rolls back.
					if(updCount < 1)
					{
						errString = itmDBAccessEJB.getErrorString("", "DS000NR","","", conn);
						return errString;
					}
					pstmt.close();
					pstmt = null;
					

					// Auto-confirmation is configured per source and destination site and entity
					// for link type P. A missing fundtransfer_ctrl row counts as N.
					sql = "select auto_confirm from fundtransfer_ctrl where site_code__from=? and site_code__to=? and fin_entity__from=? and fin_entity__to=? and link_type='P'";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, siteCodeFrom);
					pstmt.setString(2, siteCodeTo);
					pstmt.setString(3, finEntityFrom);
					pstmt.setString(4, finEntityTo);
					rs = pstmt.executeQuery();
					if(rs.next())
					{
						ibcaConf = rs.getString("auto_confirm");
					}
					else
					{
						ibcaConf = "N";
					}
					rs.close();	
					rs = null;
					pstmt.close();
					pstmt = null;
					if("Y".equalsIgnoreCase(ibcaConf.trim()))
					{
						// The nested call locks and posts the new row, which still has status E.
						// Because its link type is R, that posting skips the source-side and
						// charge entries and does not reach the mirror block again, so the
						// recursion stops after one level.
						errString = gbfRetrieveFundtransfer(newtranId, siteCodeFrom, xtraParams, conn);
						ibcaConf = "N";
						BaseLogger.log("3",getUserInfo(),null,"err String from gbfRetrieveDrcrPay ="+errString);
						if (errString != null && errString.trim().length()>0)
						{
							return errString;
						}
						// The auto-confirmed mirror is marked C with the approver and the
						// timestamp taken at the start of this method; the update count is not
						// checked.
						sql = "update fundtransfer set status = ?, status_date = ?, emp_code__aprv = ? where tran_id = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, "C");
						pstmt.setTimestamp(2, today);
						pstmt.setString(3, loginEmpCode);
						pstmt.setString(4, newtranId);
						pstmt.executeUpdate();
						pstmt.close();
						pstmt = null;
					}
				}
			}
			// The EDI option for the fundtransfer window must exist in transetup, or VTTRSET1 is
			// returned. A blank option counts as 0, and a non-numeric one makes Integer.parseInt
			// throw into the catch block.
			sql = "select edi_option from transetup where tran_window = 'w_fundtransfer'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if(!rs.next())
			{
				errString = itmDBAccessEJB.getErrorString("", "VTTRSET1","","", conn);
				return errString;
			}
			ediOption = rs.getString("edi_option");
			if (ediOption == null || ediOption.trim().length() == 0)
			{
				ediOption = "0";
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			// Without a mirror id, the EDI data is built for the transfer itself, except for link
			// type R, where newtranId stays empty.
			if ((newtranId == null || newtranId.trim().length() == 0) && !"R".equalsIgnoreCase(linkType.trim()))
			{
				newtranId = tranId;
			}
			// An EDI batch load runs for link type E or any positive EDI option: the transaction
			// XML is built, parsed into a DOM and passed to createBatchLoad.
			if(("E".equalsIgnoreCase(linkType.trim())) || Integer.parseInt(ediOption.trim()) > 0)
			{
				
				if("2".equals(ediOption.trim()))
				{
					CreateRCPXML createRCPXML = new CreateRCPXML("w_fundtransfer","tran_id");
					dataStr = createRCPXML.getTranXML(newtranId, conn);	
					BaseLogger.log("3", getUserInfo(), null, "dataStr 1273=[ " + dataStr + "]");
					Document ediDataDom = genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom,"w_fundtransfer","0", xtraParams,conn);
					createRCPXML = null;
					e12CreateBatchLoad = null;
					// The text SUCCESS is cleared to an empty string. Any other result is returned
					// as a message, which makes confirm roll back the whole posting.
					if(errString != null && "SUCCESS".equals(errString))
					{
					    BaseLogger.log("3", getUserInfo(), null, "retString from batchload = [" +errString+"]");
					    errString = "";
					}
				}
				else
				{
					CreateRCPXML createRCPXML = new CreateRCPXML("w_fundtransfer","tran_id");
					dataStr = createRCPXML.getTranXML(newtranId, conn);	
					BaseLogger.log("3", getUserInfo(), null, "dataStr 12731=[ " + dataStr + "]");
					Document ediDataDom = genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
					errString = e12CreateBatchLoad.createBatchLoad(ediDataDom,"w_fundtransfer","0", xtraParams,conn);
					createRCPXML = null;
					e12CreateBatchLoad = null;
					if(errString != null && "SUCCESS".equals(errString))
					{
					    BaseLogger.log("3", getUserInfo(), null, "retString from batchload = [" +errString+"]");
					    errString = "";
					}
					else
					{
					    BaseLogger.log("3", getUserInfo(), null, "retString from batchload = 1157["+errString+"]");
					}
				}
			}
			BaseLogger.log("3", getUserInfo(), null, "finally print esstring at end " + errString + "]");
		}
		catch (Exception e) 
		{
			// Exceptions are logged and rethrown as ITMException, so the caller's catch block
			// handles the rollback.
			BaseLogger.log("3", getUserInfo(), null, "Exception :Fundtransfer :gbfPostFundtransfer :==>"+ e.getMessage());
			BaseLogger.log("3", getUserInfo(), null, e.getMessage());
			BaseLogger.log("3", getUserInfo(), null, e.getMessage());
			BaseLogger.log("3", getUserInfo(), null,"Exception : " + e);
			errString = e.getMessage();
			e.printStackTrace();
			throw new ITMException(e);
		} 
		finally 
		{
			try
			{
				// Closes whatever an early return left open; a failure while closing is rethrown
				// as ITMException.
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
	 * Rounds half up at the given number of decimals by scaling with 10 to the power of scale. For
	 * example, 1.2345 with scale 2 becomes 123.45, which rounds to 123 and gives 1.23.
	 */
	private static double roundVal(double round, int scale) {
		return Math.round(round * Math.pow(10, scale)) / Math.pow(10, scale);
	}

	/**
	 * Rounds through DecimalFormat, whose default rounding mode is half-even: 2.5 with prec 0
	 * gives 2, and 3.5 gives 4. prec sets how many of the nine available zeros follow the decimal
	 * point, so a prec above 9 makes substring throw, and 0 or less means no decimals. A result of
	 * -0.0, such as -0.001 with prec 2, is returned as plain 0.
	 */
	public double getReqDecimal(double actVal, int prec) {
		String fmtStr = "############0";
		String strValue = null;
		double retVal = 0;

		if (prec > 0) {
			fmtStr += "." + "000000000".substring(0, prec);
		}
		DecimalFormat decFormat = new DecimalFormat(fmtStr);
		retVal = Double.parseDouble(decFormat.format(actVal));
		if (Math.abs(retVal) == 0) {
			retVal = 0;
		}
		return retVal;
	}

	/**
	 * StringTokenizer treats each character of the delimiter string as a separator and skips empty
	 * tokens: "a,,b" split on "," gives two tokens, a and b. Each token is also printed to
	 * standard output.
	 */
	private String[] string2StringArray(String str1, String delimeter) {

		StringTokenizer st = new StringTokenizer(str1, delimeter);
		int count = st.countTokens();
		String arry1[] = new String[count];
		for (int i = 0; st.hasMoreTokens(); i++) {
			arry1[i] = st.nextToken();
			System.out.print("Token " + i + " :[" + arry1[i] + "]");
		}

		BaseLogger.log("3", getUserInfo(), null,"");

		return arry1;
	}

}
