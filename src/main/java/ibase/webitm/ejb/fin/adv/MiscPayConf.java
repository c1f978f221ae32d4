/*
 * Confirms one miscellaneous payment, identified by its tran_id, and posts it to the ledgers. The
 * public confirm reads the misc_payment header and its misc_paydet lines and runs pay-mode,
 * reference, supplier, stan-code and balance checks. It then calls gbfRetrieveMiscPay, which locks
 * the header, checks the line total and the bank balance, and posts through PostSuppPay for
 * pay_type P. Otherwise it posts through gbfPostMiscPay, which runs gbfPostMiscPayhdr, then
 * gbfPostMiscPaydet, then a debit/credit check. Each step returns a message string, empty meaning
 * carry on, and one Connection is passed through every call.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Stateless session bean. The values read for a confirmation stay in method locals, and they
 * travel between methods as arguments, HashMaps and the shared Connection.
 */
@Stateless
public class MiscPayConf extends ActionHandlerEJB implements MiscPayConfLocal,
		MiscPayConfRemote {
	/**
	 * Helper objects are created once per bean instance and reused by every method: genericUtility
	 * reads xtraParams and builds error strings, finCommon does parameter lookups and ledger
	 * postings, and itmDBAccessEJB turns message codes into error strings.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();
	FinCommon finCommon = new FinCommon();
	CommonConstants commonConstants = new CommonConstants();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	UtilMethods utilMethods = new UtilMethods();

	/**
	 * Entry point for callers without a connection. It passes null so that the four-argument
	 * confirm opens its own connection, then commits or rolls back and closes it. On success the
	 * returned string is whatever that method produced, either the CONFSUCCES message or a
	 * validation message.
	 */
	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag)
			throws RemoteException, ITMException {
		String errString = "";
		Connection conn = null;
		try {

			errString=confirm(tranId, xtraParams,forcedFlag, conn);

			return errString;
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception in confirm() ==>" +e.getMessage());
			// The error string is only logged here. The caller receives the wrapped ITMException,
			// not this text.
			errString=genericUtility.createErrorString(e);
			BaseLogger.log("3", getUserInfo(), null, "errString in cofirm() ==>" +errString);
			e.printStackTrace();
			throw new ITMException(e);
		} 
	}

	/**
	 * Validates the payment and posts it, returning a message built by getErrorString. When conn
	 * is supplied, a returned error message is neither committed nor rolled back here, so the
	 * caller decides the outcome. An exception, however, rolls back whichever connection is in
	 * use. A header already confirmed, or no header row at all, returns VTMCONF1.
	 */
	@Override
	public String confirm(String tranId, String xtraParams,String forcedFlag,Connection conn) throws RemoteException,ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		ConnDriver connDriver = null;
		// Header values default to empty strings. A missing misc_payment row therefore leaves
		// lsConfirm as "" and ends in VTMCONF1.
		String lsConfirm = "", lsBank = "", lsSite = "", lsRefNo = "", lsPayMode = "";
		String lsSundryType = "", lsSundryCode = "", lsWfStatus = "", lsWinname = "";
		String lsLedgPostConf = "", lsPayModRefval = "", lsSupPayMode = "",lsSundryPtypeDet ="",lsStanCode ="" ,lsSundryCodeDet="",lsVouchNo = "";
		String lsTranSer = "" ,lsStancode = "" ,lsBankAcct = "" ,lsIfsc = "", errString = "";
		double lcNetAmt = 0.0 ,lcPayAmt = 0.0 , lcTotAmt = 0.0 ,lcAdjAmt = 0.0 ,lcHoldAmt = 0.0;
		Timestamp ldTranDate = null, toDayTsmp = null;
		int llCntSundryBankDet = 0, llCount = 0;
		boolean isLocalConn = false;
		boolean lbPayMode = false;
		List<String> lsPayModRefvalList = null;
		HashMap miscPaydetMap = null;
		// Each valid detail row is copied into a map so that the balance checks can run after the
		// detail result set has been closed.
		ArrayList<HashMap> miscPaydetList = new ArrayList<HashMap>();
		try{
			// Without a caller connection, a local transaction is opened and committed or rolled back here
			if(conn == null)
			{
				connDriver = new ConnDriver();
				conn = getConnection();
				connDriver = null;
				// With autocommit off, the tran_date update, the postings and the confirmed flag
				// form one unit. The finally block commits that unit or rolls it back.
				conn.setAutoCommit(false);
				isLocalConn = true;
			}
			
			BaseLogger.log("3", getUserInfo(), null, "xtraParams::::"+xtraParams);
			BaseLogger.log("3", getUserInfo(), null, "@V@ tranId:-["+tranId+"]");
			// A null wf_status is reported as 'O', so a payment without a workflow status gets the
			// same checks as an open one.
			sql = " select confirmed, "+
						  " bank_code,  "+
						  " site_code,  "+
						  " tran_date,  "+
						  " net_amt ,  "+
						  " ref_no ,  "+
						  " pay_mode, "+
						  " sundry_type, "+
						  " sundry_code, "+
					 " case when wf_status is null then 'O' else wf_status end as ls_wf_status from misc_payment where tran_id =? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// Only the first row is read. With no row, every value keeps its default.
			if(rs.next())
			{
				lsConfirm = rs.getString("confirmed");
				lsBank = rs.getString("bank_code");
				lsSite = rs.getString("site_code");
				ldTranDate = rs.getTimestamp("tran_date");
				lcNetAmt = rs.getDouble("net_amt");
				lsRefNo = rs.getString("ref_no");
				lsPayMode =  rs.getString("pay_mode");
				lsSundryType =  rs.getString("sundry_type");
				lsSundryCode =  rs.getString("sundry_code");
				lsWfStatus =  rs.getString("ls_wf_status");
			}
			closeRsPstmt(rs, pstmt);
			
			// Only confirmed = 'N' (any case) goes on to validation. 'Y', any other value, or a
			// missing header row gives VTMCONF1.
			if("N".equalsIgnoreCase(lsConfirm))
			{
				// The lookup compares against upper(tran_window), so this upper-case name matches
				// the row however its window name is stored.
				lsWinname = "W_MISC_PAY";

				Date toDay = new Date();
				toDayTsmp = new java.sql.Timestamp(toDay.getTime());

				sql = "select ledg_post_conf from transetup where upper(tran_window) = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsWinname);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					lsLedgPostConf = rs.getString("ledg_post_conf");
				}
				closeRsPstmt(rs, pstmt);

				// When ledger posting happens on confirmation (ledg_post_conf Y), a tran_date
				// later than now is pulled back to the current moment. gbfRetrieveMiscPay re-reads
				// tran_date, so the postings use the new date. For example, a payment dated
				// tomorrow and confirmed today is re-dated to today, while an earlier date is left
				// as it is.
				if("Y".equalsIgnoreCase(lsLedgPostConf) && (ldTranDate.compareTo(toDayTsmp) > 0))
				{
					sql = "update misc_payment set tran_date = ? where tran_id   =? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setTimestamp(1, toDayTsmp);
					pstmt.setString(2, tranId);
					int updCnt = pstmt.executeUpdate();
					BaseLogger.log("3", getUserInfo(), null, "@V@ updCnt 125 :- ["+updCnt+"]");
					pstmt.close();
				}
				// Pay modes listed in PAY_MOD_REFVAL get the extra bank and balance validations
				lsPayModRefval = finCommon.getFinparams("999999", "PAY_MOD_REFVAL", conn);
				if(lsPayModRefval != null && lsPayModRefval.trim().length() > 0 
						&&  !"NULLFOUND".equalsIgnoreCase(lsPayModRefval))
				{
				  // The parameter is split on commas and each entry is compared with the pay mode
				  // exactly. A value "N,Q" with pay mode Q sets lbPayMode, but in "N, Q" the entry
				  // is " Q" with its leading space, which does not match "Q".
				  lsPayModRefvalList = new ArrayList<>( Arrays.asList( lsPayModRefval.split( "," ) ) );
				  if(lsPayModRefvalList.contains(lsPayMode))
				  {
					  lbPayMode = true;		 
				  }
				  
				}

				// The pay-mode, reference and supplier checks apply only to open payments. A
				// submitted payment ('S') skips them and goes straight to the detail checks.
				if("O".equalsIgnoreCase(lsWfStatus))
				{
					if(lbPayMode)
					{
						// Pay mode N needs exactly one active, confirmed bank record for the
						// party. gbfCheckSundrybankDet filters only by sundry type and code, so
						// both calls count the same rows. A count of 0 gives VMSBDNODEF, 2 or more
						// gives VMSBDMLDEF, and only 1 passes. Sundry types outside S, C, T, L and
						// P always count 0.
						if("N".equalsIgnoreCase(lsPayMode))
						{
							llCntSundryBankDet =	gbfCheckSundrybankDet(lsSundryType, lsSundryCode, lsBank, conn);
							if(llCntSundryBankDet <= 0)
							{
								errString = itmDBAccessEJB.getErrorString("","VMSBDNODEF","","",conn);
								return errString;
							}
							llCntSundryBankDet =	gbfCheckSundrybankDet(lsSundryType, lsSundryCode, "", conn);
							if(llCntSundryBankDet > 1)
							{
								errString = itmDBAccessEJB.getErrorString("","VMSBDMLDEF","","",conn);
								return errString;
							}
						}

						// For the pay modes listed in PAY_MOD_REFVAL the reference number must be
						// blank. Any non-blank ref_no gives VTREFNTALW.
						if(lsRefNo != null && lsRefNo.trim().length() > 0)
						{
							errString = itmDBAccessEJB.getErrorString("","VTREFNTALW","","",conn);
							return errString;
						}
					}
					
					// For cheque pay mode Q, a non-blank ref_no must not already appear on another
					// misc_payment for the same bank, whether that payment is confirmed or not.
					// For example, ref 1001 already used on bank B1 by another tran_id gives
					// VTDUPRNO.
					if(lsRefNo != null && lsRefNo.trim().length() > 0 && "Q".equalsIgnoreCase(lsPayMode))
					{
						sql = "select count(*) as ll_count from misc_payment where tran_id <> ? and ref_no=? and bank_code=?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tranId);
						pstmt.setString(2, lsRefNo);
						pstmt.setString(3, lsBank);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							llCount = rs.getInt("ll_count");
						}
						closeRsPstmt(rs, pstmt);
						if(llCount > 0)
						{
							errString = itmDBAccessEJB.getErrorString("","VTDUPRNO","","",conn);
							return errString;
						}
					}

					// For a supplier party, a supplier whose master pay mode is N must also be
					// paid with mode N, otherwise VTPYMDDIFF is returned. Any other supplier pay
					// mode, or no supplier row, lets any payment mode through.
					if("S".equalsIgnoreCase(lsSundryType))
					{
						sql = "select pay_mode from SUPPLIER where supp_code=?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, lsSundryCode);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							lsSupPayMode = rs.getString("pay_mode");
						}
						closeRsPstmt(rs, pstmt);
						if("N".equalsIgnoreCase(lsSupPayMode) && !lsSupPayMode.equalsIgnoreCase(lsPayMode))
						{
							errString = itmDBAccessEJB.getErrorString("","VTPYMDDIFF","","",conn);
							return errString;
						}
					}
				}

				// Every detail row needs a stan_code, and the first blank one aborts with
				// VTSTNCDBLK before any balance check. After the loop, lsStanCode holds the value
				// of the last row read.
				sql = "select sundry_type,stan_code,sundry_code,vouch_no,tran_ser,pay_amt from misc_paydet where tran_id =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while(rs.next()){
					lsSundryPtypeDet = rs.getString("sundry_type");
					lsStanCode = rs.getString("stan_code");
					lsSundryCodeDet = rs.getString("sundry_code");
					lsVouchNo = rs.getString("vouch_no");
					lsTranSer = rs.getString("tran_ser");

					if(lsStanCode == null || lsStanCode.trim().length() == 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTSTNCDBLK","","",conn);
						return errString;
					}
					else
					{
						// pay_amt is stored as a Double because the balance check below casts it
						// straight to Double.
						miscPaydetMap = new HashMap();
						miscPaydetMap.put("sundry_type",rs.getString("sundry_type"));
						miscPaydetMap.put("stan_code", rs.getString("stan_code"));
						miscPaydetMap.put("sundry_code", rs.getString("sundry_code"));
						miscPaydetMap.put("vouch_no", rs.getString("vouch_no"));
						miscPaydetMap.put("tran_ser",rs.getString("tran_ser"));
						miscPaydetMap.put("pay_amt",rs.getDouble("pay_amt"));
						miscPaydetList.add(miscPaydetMap);
					}
				}
				closeRsPstmt(rs, pstmt);
				BaseLogger.log("3", getUserInfo(), null, "@V@ miscPaydetList.size() :-["+miscPaydetList.size()+"]");
				BaseLogger.log("3", getUserInfo(), null, "Out Side lbPayMode::266:::"+lbPayMode);
				
				// Each collected line may get two sets of checks. Pay modes listed in
				// PAY_MOD_REFVAL get the balance and stan-code checks, and pay mode T lines whose
				// sundry type is E get the bank-service and employee account checks.
				if(miscPaydetList != null && miscPaydetList.size() > 0)
				{
					HashMap mPayDetMap = null;
					Iterator<HashMap> listItr = miscPaydetList.iterator();
					BaseLogger.log("3", getUserInfo(), null, "Out Side lbPayMode::273:::"+lbPayMode);
					while(listItr.hasNext())
					{
						mPayDetMap = listItr.next();
						if(lbPayMode)
						{
							// Amount already taken by other submitted, unconfirmed payments against the same voucher
							sql = " select sum(case when b.pay_amt is null then 0 else b.pay_amt end) as lc_pay_amt "+
									 "from misc_payment a,misc_paydet b   "+
									 "where a.tran_id=b.tran_id   "+
									 "and wf_status='S' AND CONFIRMED='N' "+
									 "and b.tran_id <>?  and b.VOUCH_NO=? and b.tran_ser=? ";
						    pstmt = conn.prepareStatement(sql);
						    pstmt.setString(1, tranId);
							// vouch_no and tran_ser are bound through toString(), so both must be
							// present in the map.
							pstmt.setString (2, mPayDetMap.get("vouch_no").toString());
							pstmt.setString(3, mPayDetMap.get("tran_ser").toString());
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								lcPayAmt = rs.getDouble("lc_pay_amt");
							}
							closeRsPstmt(rs, pstmt);
							
							// The payable being paid is the misc_payables row whose tran_ser
							// matches the line and whose ref_no equals the line's vouch_no.
							sql = "SELECT tot_amt , "+
										 "adj_amt , "+
										 "hold_amt "+
									   "from misc_payables "+ 
									   "where tran_ser =?  "+
									   "  and ref_no =? ";		
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, mPayDetMap.get("tran_ser").toString());
							pstmt.setString(2, mPayDetMap.get("vouch_no").toString());
							rs = pstmt.executeQuery();
							while(rs.next())
							{
								lcTotAmt = rs.getDouble("tot_amt");
								lcAdjAmt = rs.getDouble("adj_amt");
								lcHoldAmt = rs.getDouble("hold_amt");
								// Available balance is total less adjusted, less held, less what
								// other submitted but unconfirmed payments already claim. Example:
								// tot 1000, adj 300, hold 100 and claimed 200 leave 400, so a
								// line pay_amt of 450 returns VTBAL1. Any one matching payables row
								// falling short aborts.
								if(((lcTotAmt - lcAdjAmt - lcHoldAmt)-lcPayAmt) < (Double) mPayDetMap.get("pay_amt"))
								{
									errString = itmDBAccessEJB.getErrorString("","VTBAL1","","",conn);
									return errString;
								}
							}
							closeRsPstmt(rs, pstmt);

							// For pay modes W and N, every detail row of the payment must carry
							// the stan_code kept from the last row of the earlier loop. For
							// example, rows S1, S1, S2 keep S2, and the first S1 then gives
							// VTSTNCDDPL. This query runs again for each detail line.
							if("W".equalsIgnoreCase(lsPayMode) || "N".equalsIgnoreCase(lsPayMode))
							{
								sql = "select stan_code from misc_paydet where tran_id =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1, tranId);
								rs = pstmt.executeQuery();
								while(rs.next())
								{
									lsStancode = rs.getString("stan_code");
									if(!lsStanCode.equalsIgnoreCase(lsStancode))
									{
										errString = itmDBAccessEJB.getErrorString("","VTSTNCDDPL","","",conn);
										return errString;
									}
								}
								closeRsPstmt(rs, pstmt);
							}
						}
					    // An employee line (sundry type E) on pay mode T is checked three ways.
					    // The bank must have a bank_stan_serv row for the kept stan_code,
					    // otherwise VTINBNKSTN. The employee must have a bank account, otherwise
					    // VTIINVACCT, and an IFSC, otherwise VTIINVIFSC.
					    if( "T".equalsIgnoreCase(lsPayMode) && "E".equalsIgnoreCase(mPayDetMap.get("sundry_type").toString()))
					    {
						    // count(1) always returns one row, so llCount is refreshed here rather
						    // than keeping the duplicate-reference count.
						    sql = "select count(1) as ll_count from bank_stan_serv where bank_code=? and stan_code=?";
						    pstmt = conn.prepareStatement(sql);
						    pstmt.setString(1, lsBank);
						    pstmt.setString(2, lsStanCode);
						    rs = pstmt.executeQuery();
						    if(rs.next())
						    {
							   llCount = rs.getInt("ll_count");
						    }
						    closeRsPstmt(rs, pstmt);
						    if(llCount == 0)
						    {
							   errString = itmDBAccessEJB.getErrorString("","VTINBNKSTN","","",conn);
							   return errString;
						    }
						    sql = "select bank_acct,ifsc from employee where emp_code=?";
						    pstmt = conn.prepareStatement(sql);
						    pstmt.setString(1, mPayDetMap.get("sundry_code").toString());
						    rs = pstmt.executeQuery();
						    if(rs.next())
						    {
							  lsBankAcct = rs.getString("bank_acct");
							  lsIfsc = rs.getString("ifsc");
						    }
						    closeRsPstmt(rs, pstmt);
						    if(lsBankAcct == null || lsBankAcct.trim().length() == 0)
						    {
							   errString = itmDBAccessEJB.getErrorString("","VTIINVACCT","","",conn);
							   return errString;
						    }
						    if(lsIfsc == null || lsIfsc.trim().length() == 0)
						    {
							   errString = itmDBAccessEJB.getErrorString("","VTIINVIFSC","","",conn);
							   return errString;
						    }
					    }
					}
				}
				
				// Every failed check above returns at once, so execution reaches this point only
				// after all checks pass. Posting then starts on the same connection.
				if(errString == null || errString.trim().length() == 0)
				{
					errString = gbfRetrieveMiscPay(tranId, "2", lsSite, conn, xtraParams);
				}
			}
			else
			{
				// The payment is already confirmed, or its header row was not found.
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn);
			}
			BaseLogger.log("3", getUserInfo(), null, "@V@ errString :- ["+errString+"]");
			return errString;
		}
		catch (Exception e)
		{
			// On any exception the connection is rolled back, even one supplied by the caller. The
			// finally block below then rolls back again and closes a connection opened here.
			errString=genericUtility.createErrorString(e);
			e.printStackTrace();
			try{
				conn.rollback(); 
			}
			catch(Exception e1){
				BaseLogger.log("3", getUserInfo(), null, "@V@ Exception while rollbacking222.......");
			}
			throw new ITMException(e);
		}
		finally {
			try
			{
				// The commit decision rests only on the message text. A message containing
				// CONFSUCCES commits a local connection, and any other non-empty message rolls it
				// back. A rollback also undoes the tran_date change and any postings already
				// written.
				if(errString != null && errString.trim().length() > 0 ) 
				{
					if(errString.indexOf("CONFSUCCES") > -1) 
					{
						if(isLocalConn) 
						{
							BaseLogger.log("3", getUserInfo(), null, "@V@ Transaction commited111.............from MiscPayConf");
							conn.commit();
							conn.close();
						} 
					}
					else
					{
						if(isLocalConn) 
						{ 
							BaseLogger.log("3", getUserInfo(), null, "@V@ CONNECTION Rollbacking..........MiscPayConf");
							conn.rollback();
							conn.close();
							BaseLogger.log("3", getUserInfo(), null, "@V@ CONNECTION Rollback...........MiscPayConf");
						}	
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
				if(isLocalConn) 
				{conn.close();}
			} catch (Exception e) {
				BaseLogger.log("3", getUserInfo(), null, "Exception : "+e);
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
	}

	/**
	 * Re-reads and locks the header, checks the line total and the bank balance, then loads the
	 * header and lines into maps and posts them. It returns the CONFSUCCES message when posting
	 * produced no message, and otherwise the first error message. The lsSite argument is replaced
	 * by the site_code of the locked row.
	 */
	private String gbfRetrieveMiscPay(String tranId, String option, String lsSite, Connection conn, String xtraParams) throws ITMException {
		String errString = "";
		String sql = "", lsBank = "", lsPayType = "", lsIgnorechklimit = "";
		Timestamp ldTranDate = null;
		double lcNet = 0.0 ,lcTotamt = 0.0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		HashMap mPayHdrMap = new HashMap();
		HashMap ldsHdrSuppPay = new HashMap();
		HashMap mPayDetMap = null;
		HashMap ldsDetSuppPayMap = null;
		ArrayList<HashMap> mPayDetList = new ArrayList<HashMap>();
		ArrayList<HashMap> ldsDetSuppPayList = new ArrayList<HashMap>();
		
		try {
			PostSuppPay postsupppay = new PostSuppPay();
			// The row-lock syntax depends on DB_NAME: FOR UPDATE for db2 and mysql, the (updlock)
			// hint for mssql, and FOR UPDATE NOWAIT otherwise. With NOWAIT, a row held by another
			// session makes the query fail at once instead of waiting, and the SQLException is
			// wrapped in ITMException.
			if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME) || "mysql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
				sql =" select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment where tran_id = ? for update ";
			} else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
				sql =" select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment (updlock) where tran_id = ? ";
			} else {
				sql =" select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment where tran_id = ? for update nowait";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();

			if(rs.next())
			{
				lsBank = rs.getString("bank_code");
				lcNet = rs.getDouble("net_amt");
				lsSite = rs.getString("site_code");
				ldTranDate = rs.getTimestamp("tran_date");
				lsPayType = rs.getString("pay_type");
			}

			closeRsPstmt(rs, pstmt);

			// The sum is NULL when there are no lines, and getDouble turns that into 0, so an
			// empty payment passes this check. Only a negative total stops it: lines of 500 and
			// -700 sum to -200 and give VTAMTMIS1.
			sql =" select sum(pay_amt) as lc_totamt from misc_paydet where tran_id =?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				lcTotamt = rs.getDouble("lc_totamt");
			}
			
			closeRsPstmt(rs, pstmt);

			if(lcTotamt < 0.0)
			{
				errString = itmDBAccessEJB.getErrorString("","VTAMTMIS1","","",conn);
				return errString;
			}

			// IGNORE_WARNINGS is Y or N; the bank balance check runs unless it is Y
			lsIgnorechklimit = finCommon.getFinparams("999999", "IGNORE_WARNINGS", conn);
			if(lsIgnorechklimit == null || lsIgnorechklimit.trim().length() == 0 || "NULLFOUND".equalsIgnoreCase(lsIgnorechklimit))
			{
				lsIgnorechklimit = "N";
			}
			// Only an N value (any case) runs the balance check. A blank value, a missing one and
			// NULLFOUND have just been turned into N, while Y or any other value skips the check.
			if(lsIgnorechklimit.equalsIgnoreCase("N"))
			{
				// gbfBalChk receives the bank, site, tran date and the header net_amt. Any
				// non-empty message stops the method before anything is posted.
				errString = finCommon.gbfBalChk(lsBank, lsSite, ldTranDate, lcNet, conn);
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}

			// Pay type P is posted by PostSuppPay using the maps built below. Every other
			// pay_type, including a blank one, goes through gbfPostMiscPay.
			if("P".equalsIgnoreCase(lsPayType))
			{
				// The header is inner-joined to bank, site and balance account, and outer-joined
				// with (+) to the billing site. A payment whose bank, site or balance account has
				// no matching row returns no header row, which leaves the map empty.
				sql = " SELECT MISC_PAYMENT.TRAN_ID,MISC_PAYMENT.TRAN_TYPE,MISC_PAYMENT.TRAN_DATE,MISC_PAYMENT.SUNDRY_TYPE,MISC_PAYMENT.SUNDRY_CODE,MISC_PAYMENT.SITE_CODE, " +
				  "MISC_PAYMENT.FIN_ENTITY,MISC_PAYMENT.PAY_MODE,MISC_PAYMENT.BANK_CODE,  " +
				  "MISC_PAYMENT.REF_NO,MISC_PAYMENT.REF_DATE,MISC_PAYMENT.NET_AMT,  " +
				  "MISC_PAYMENT.CURR_CODE,MISC_PAYMENT.NET_AMT__BC,MISC_PAYMENT.AUTO_PAID,  " +
				  "MISC_PAYMENT.ACCT_CODE__BAL,MISC_PAYMENT.CCTR_CODE__BAL,  " +
				  "MISC_PAYMENT.BANK_CHARGES,MISC_PAYMENT.CURR_CODE__BC,  " +
				  "MISC_PAYMENT.ACCT_CODE__BC,MISC_PAYMENT.CCTR_CODE__BC, " +
				  "MISC_PAYMENT.ACCT_CODE__CF,MISC_PAYMENT.CCTR_CODE__CF, " +
				  "MISC_PAYMENT.DIFF_AMT__EXCH,MISC_PAYMENT.REMARKS,MISC_PAYMENT.CONFIRMED, " +
				  "MISC_PAYMENT.CONF_DATE,MISC_PAYMENT.EMP_CODE__APRV,MISC_PAYMENT.CHG_DATE, " +
				  "MISC_PAYMENT.CHG_USER,MISC_PAYMENT.CHG_TERM,BANK.BANK_NAME,A.DESCR, " +
				  "ACCOUNTS.DESCR,MISC_PAYMENT.EXCH_RATE,MISC_PAYMENT.EXCH_RATE__BC, " +
				  "MISC_PAYMENT.CHQ_NAME, 0 as balance, " +
				  "FN_GETBANKTRANID(MISC_PAYMENT.SITE_CODE,'M-PAY',MISC_PAYMENT.TRAN_ID) as banktran_log_tran_id, "+
				  "MISC_PAYMENT.TAX_CHAP,MISC_PAYMENT.TAX_CLASS,  " +
				  "MISC_PAYMENT.TAX_ENV,MISC_PAYMENT.TAX_AMT,MISC_PAYMENT.TAX_DATE,MISC_PAYMENT.EFF_DATE,  "+
				  "FN_SUNDRY_NAME(misc_payment.sundry_type,misc_payment.sundry_code,'') as sundry_name, "+
				  "MISC_PAYMENT.SITE_CODE__BILL,B.DESCR,MISC_PAYMENT.PAY_TYPE  " +
				  "FROM MISC_PAYMENT,BANK,SITE A,ACCOUNTS,SITE B  " +
				  "WHERE ( MISC_PAYMENT.BANK_CODE = BANK.BANK_CODE )  AND  " +
				  "( MISC_PAYMENT.SITE_CODE = A.SITE_CODE )  AND  " +
				  "( MISC_PAYMENT.SITE_CODE__BILL = B.SITE_CODE (+) )  AND "+
				  "( MISC_PAYMENT.ACCT_CODE__BAL = ACCOUNTS.ACCT_CODE ) and  ( " +
				  "( misc_payment.tran_id = ? ) )  ";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					// checkNull trims strings and turns null or blank values into "", so later
					// toString() calls on these keys do not meet null. Dates are stored as read,
					// and getDouble gives 0 for SQL NULL amounts.
					ldsHdrSuppPay.put("tran_id",checkNull(rs.getString("tran_id")));
					ldsHdrSuppPay.put("tran_type",checkNull(rs.getString("tran_type")));
					ldsHdrSuppPay.put("tran_date",rs.getTimestamp("tran_date"));
					ldsHdrSuppPay.put("sundry_type",checkNull(rs.getString("sundry_type")));
					ldsHdrSuppPay.put("sundry_code",checkNull(rs.getString("sundry_code")));
					ldsHdrSuppPay.put("site_code",checkNull(rs.getString("site_code")));
					ldsHdrSuppPay.put("fin_entity",checkNull(rs.getString("fin_entity")));
					ldsHdrSuppPay.put("pay_mode",checkNull(rs.getString("pay_mode")));
					ldsHdrSuppPay.put("bank_code",checkNull(rs.getString("bank_code")));
					ldsHdrSuppPay.put("ref_no",checkNull(rs.getString("ref_no")));
					ldsHdrSuppPay.put("ref_date",rs.getTimestamp("ref_date"));
					ldsHdrSuppPay.put("bank_charges",rs.getDouble("bank_charges"));
					ldsHdrSuppPay.put("curr_code__bc",checkNull(rs.getString("curr_code__bc")));
					ldsHdrSuppPay.put("net_amt",rs.getDouble("net_amt"));
					ldsHdrSuppPay.put("curr_code",checkNull(rs.getString("curr_code")));
					ldsHdrSuppPay.put("net_amt__bc",rs.getDouble("net_amt__bc"));
					ldsHdrSuppPay.put("auto_paid",checkNull(rs.getString("auto_paid")));
					ldsHdrSuppPay.put("acct_code__bal",checkNull(rs.getString("acct_code__bal")));
					ldsHdrSuppPay.put("cctr_code__bal",checkNull(rs.getString("cctr_code__bal")));
					ldsHdrSuppPay.put("acct_code__bc",checkNull(rs.getString("acct_code__bc")));
					ldsHdrSuppPay.put("cctr_code__bc",checkNull(rs.getString("cctr_code__bc")));
					ldsHdrSuppPay.put("acct_code__cf",checkNull(rs.getString("acct_code__cf")));
					ldsHdrSuppPay.put("cctr_code__cf",checkNull(rs.getString("cctr_code__cf")));
					ldsHdrSuppPay.put("diff_amt__exch",rs.getDouble("diff_amt__exch"));
					ldsHdrSuppPay.put("remarks",checkNull(rs.getString("remarks")));
					ldsHdrSuppPay.put("confirmed",checkNull(rs.getString("confirmed")));
					ldsHdrSuppPay.put("conf_date",rs.getTimestamp("conf_date"));
					ldsHdrSuppPay.put("emp_code__aprv",checkNull(rs.getString("emp_code__aprv")));
					ldsHdrSuppPay.put("bank_name",checkNull(rs.getString("bank_name")));
					ldsHdrSuppPay.put("exch_rate",rs.getDouble("exch_rate"));
					ldsHdrSuppPay.put("exch_rate__bc",rs.getDouble("exch_rate__bc"));
					ldsHdrSuppPay.put("chq_name",checkNull(rs.getString("chq_name")));
					ldsHdrSuppPay.put("balance",rs.getDouble("balance"));
					ldsHdrSuppPay.put("banktran_log_tran_id",checkNull(rs.getString("banktran_log_tran_id")));
					ldsHdrSuppPay.put("tax_chap",checkNull(rs.getString("tax_chap")));
					ldsHdrSuppPay.put("tax_class",checkNull(rs.getString("tax_class")));
					ldsHdrSuppPay.put("tax_env",checkNull(rs.getString("tax_env")));
					ldsHdrSuppPay.put("tax_amt",rs.getDouble("tax_amt"));
					ldsHdrSuppPay.put("tax_date",rs.getTimestamp("tax_date"));
					ldsHdrSuppPay.put("eff_date",rs.getTimestamp("eff_date"));
					ldsHdrSuppPay.put("sundry_name",checkNull(rs.getString("sundry_name")));
					ldsHdrSuppPay.put("site_code__bill",checkNull(rs.getString("site_code__bill")));
					ldsHdrSuppPay.put("pay_type",checkNull(rs.getString("pay_type")));
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

				// Lines are inner-joined to misc_payables on tran_ser and vouch_no. A line without
				// a matching payable therefore does not appear in the list passed to PostSuppPay.
				sql = " select  MISC_PAYDET.tran_id,MISC_PAYDET.tran_ser,MISC_PAYDET.vouch_no,MISC_PAYDET.vouch_date,MISC_PAYDET.net_amt,MISC_PAYDET.pay_amt," +
						" MISC_PAYDET.curr_code,MISC_PAYDET.diff_amt__exch,MISC_PAYDET.acct_code__ap,MISC_PAYDET.cctr_code__ap,MISC_PAYDET.sundry_type," +
						" MISC_PAYDET.sundry_code,MISC_PAYDET.bank_charges,MISC_PAYDET.exch_rate__vouch,MISC_PAYDET.stan_code,MISC_PAYDET.tax_chap," +
						" MISC_PAYDET.tax_class,MISC_PAYDET.tax_env,MISC_PAYDET.net_pay_amt,MISC_PAYDET.tax_amt,MISC_PAYDET.line_no,MISC_PAYABLES.bill_no," +
						" MISC_PAYABLES.bill_date,MISC_PAYABLES.due_date,MISC_PAYDET.exch_rate,MISC_PAYMENT.site_code__bill from misc_paydet,accounts," +
						" misc_payables,MISC_PAYMENT WHERE ( MISC_PAYDET.ACCT_CODE__AP = ACCOUNTS.ACCT_CODE (+))AND" +
						" ( MISC_PAYABLES.TRAN_SER = MISC_PAYDET.TRAN_SER ) AND" +
						" (  MISC_PAYABLES.REF_NO = MISC_PAYDET.VOUCH_NO ) and (misc_paydet.tran_id  = MISC_PAYMENT.tran_id)AND  ( misc_paydet.tran_id = ? ) ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();

				while(rs.next()){
					ldsDetSuppPayMap = new HashMap();
					ldsDetSuppPayMap.put("tran_id", checkNull(rs.getString("tran_id")));
					ldsDetSuppPayMap.put("tran_ser", checkNull(rs.getString("tran_ser")));
					ldsDetSuppPayMap.put("vouch_no", checkNull(rs.getString("vouch_no")));
					ldsDetSuppPayMap.put("vouch_date", rs.getTimestamp("vouch_date"));
					ldsDetSuppPayMap.put("net_amt", rs.getDouble("net_amt"));
					ldsDetSuppPayMap.put("pay_amt", rs.getDouble("pay_amt"));
					ldsDetSuppPayMap.put("curr_code", rs.getString("curr_code"));
					ldsDetSuppPayMap.put("diff_amt__exch", rs.getDouble("diff_amt__exch"));
					ldsDetSuppPayMap.put("acct_code__ap", checkNull(rs.getString("acct_code__ap")));
					ldsDetSuppPayMap.put("cctr_code__ap",checkNull( rs.getString("cctr_code__ap")));
					ldsDetSuppPayMap.put("sundry_type",checkNull( rs.getString("sundry_type")));
					ldsDetSuppPayMap.put("sundry_code", checkNull(rs.getString("sundry_code")));
					ldsDetSuppPayMap.put("bank_charges", checkNull(rs.getString("bank_charges")));
					ldsDetSuppPayMap.put("exch_rate__vouch", rs.getDouble("exch_rate__vouch"));
					ldsDetSuppPayMap.put("stan_code", checkNull(rs.getString("stan_code")));
					ldsDetSuppPayMap.put("tax_chap", checkNull(rs.getString("tax_chap")));
					ldsDetSuppPayMap.put("tax_class", checkNull(rs.getString("tax_class")));
					ldsDetSuppPayMap.put("tax_env", checkNull(rs.getString("tax_env")));
					ldsDetSuppPayMap.put("net_pay_amt", rs.getDouble("net_pay_amt"));
					ldsDetSuppPayMap.put("tax_amt", rs.getDouble("tax_amt"));
					ldsDetSuppPayMap.put("line_no", rs.getInt("line_no"));
					ldsDetSuppPayMap.put("bill_no", checkNull(rs.getString("bill_no")));
					ldsDetSuppPayMap.put("bill_date", rs.getTimestamp("bill_date"));
					ldsDetSuppPayMap.put("due_date", rs.getTimestamp("due_date"));
					ldsDetSuppPayMap.put("exch_rate", rs.getDouble("exch_rate"));
					ldsDetSuppPayMap.put("site_code__bill", checkNull(rs.getString("site_code__bill")));
					ldsDetSuppPayList.add(ldsDetSuppPayMap);
				}
				closeRsPstmt(rs, pstmt);
				BaseLogger.log("3", getUserInfo(), null, "@V@ ldsDetSuppPayList.size :- ["+ldsDetSuppPayList.size()+"]");
				// The PostSuppPay message becomes this method's result. An empty one turns into
				// CONFSUCCES below.
				errString = postsupppay.gbfPostSuppPay(tranId, ldsHdrSuppPay, ldsDetSuppPayList, xtraParams, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 631:- ["+errString+"]");
			}
			else
			{ 
				// Header query for the gbfPostMiscPay path. Its inner joins to bank, site and
				// accounts mean that a missing master row leaves mPayHdrMap empty, and
				// gbfPostMiscPay then returns VTIMPNOREC.
				sql = "SELECT  misc_payment.tran_id ," +
				  "misc_payment.tran_type ," +
				  "misc_payment.tran_date ," +
				  "misc_payment.sundry_type ," +
				  "misc_payment.sundry_code ," +
				  "misc_payment.site_code ," +
				  "misc_payment.fin_entity ," +
				  "misc_payment.pay_mode ," +
				  "misc_payment.bank_code ," +
				  "misc_payment.ref_no ," +
				  "misc_payment.ref_date ," +
				  "misc_payment.net_amt ," +
				  "misc_payment.curr_code ," +
				  "misc_payment.net_amt__bc ," +
				  "misc_payment.auto_paid ," +
				  "misc_payment.acct_code__bal ," +
				  "misc_payment.cctr_code__bal ," +
				  "misc_payment.bank_charges ," +
				  "misc_payment.curr_code__bc ," +
				  "misc_payment.acct_code__bc ," +
				  "misc_payment.cctr_code__bc ," +
				  "misc_payment.acct_code__cf ," +
				  "misc_payment.cctr_code__cf ," +
				  "misc_payment.diff_amt__exch ," +
				  "misc_payment.remarks ," +
				  "misc_payment.confirmed ," +
				  "misc_payment.conf_date ," +
				  "misc_payment.emp_code__aprv ," +
				  "misc_payment.chg_date ," +
				  "misc_payment.chg_user ," +
				  "misc_payment.chg_term ," +
				  "bank.bank_name ," +
				  "site.descr ," +
				  "accounts.descr ," +
				  "misc_payment.exch_rate ," +
				  "misc_payment.exch_rate__bc ," +
				  "misc_payment.chq_name ," +
				  "0 as balance," +
				  "FN_GETBANKTRANID(MISC_PAYMENT.SITE_CODE,'M-PAY',MISC_PAYMENT.TRAN_ID) as banktran_log_tran_id," +
				  "misc_payment.tax_chap ," +
				  "misc_payment.tax_class ," +
				  "misc_payment.tax_env ," +
				  "misc_payment.tax_amt ," +
				  "misc_payment.tax_date ," +
				  "FN_SUNDRY_NAME(misc_payment.sundry_type,misc_payment.sundry_code,'') as sundry_name," +
				  "misc_payment.eff_date ," +
				  "misc_payment.parent__tran_id ," +
				  "net_amt__bc +  (bank_charges * exch_rate__bc) as chq_amt," +
				  "misc_payment.discount_amt ," +
				  "misc_payment.amt_option ," +
				  "misc_payment.wf_status ," +
				  "misc_payment.osbc_by ," +
				  "misc_payment.bank_code__ben ," +
				  "misc_payment.emp_code__submit ," +
				  "misc_payment.submit_date ," +
				  "misc_payment.no_comments ," +
				  "misc_payment.no_attachments ," +
				  "misc_payment.add_date ," +
				  "misc_payment.add_user ," +
				  "misc_payment.add_term,"+
				  "misc_payment.wf_status "+
				  "FROM misc_payment " +
				  ",bank " +
				  ",site " +
				  ",accounts " +
				  "WHERE ( misc_payment.bank_code = bank.bank_code ) " +
				  "and ( misc_payment.site_code = site.site_code ) " +
				  "and ( misc_payment.acct_code__bal = accounts.acct_code ) " +
				  "and ( ( misc_payment.tran_id = ? ) )   ";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					// The keys stored here are the ones that gbfPostMiscPayhdr and
					// gbfPostMiscPaydet read back by name. Renaming a key requires changing those
					// readers too.
					mPayHdrMap.put("tran_id", checkNull(rs.getString("tran_id")));
					mPayHdrMap.put("tran_type", checkNull(rs.getString("tran_type")));
					mPayHdrMap.put("tran_date", rs.getTimestamp("tran_date"));
					mPayHdrMap.put("sundry_type", checkNull(rs.getString("sundry_type")));
					mPayHdrMap.put("sundry_code", checkNull(rs.getString("sundry_code")));
					mPayHdrMap.put("site_code", checkNull(rs.getString("site_code")));
					mPayHdrMap.put("fin_entity", checkNull(rs.getString("fin_entity")));
					mPayHdrMap.put("pay_mode", checkNull(rs.getString("pay_mode")));
					mPayHdrMap.put("bank_code", checkNull(rs.getString("bank_code")));
					mPayHdrMap.put("ref_no", checkNull(rs.getString("ref_no")));
					mPayHdrMap.put("ref_date", rs.getTimestamp("ref_date"));
					mPayHdrMap.put("net_amt", rs.getDouble("net_amt"));
					mPayHdrMap.put("curr_code", checkNull(rs.getString("curr_code")));
					mPayHdrMap.put("net_amt__bc", rs.getDouble("net_amt__bc"));
					mPayHdrMap.put("auto_paid", checkNull(rs.getString("auto_paid")));
					mPayHdrMap.put("acct_code__bal", checkNull(rs.getString("acct_code__bal")));
					mPayHdrMap.put("cctr_code__bal", rs.getString("cctr_code__bal"));
					mPayHdrMap.put("bank_charges", rs.getDouble("bank_charges"));
					mPayHdrMap.put("curr_code__bc", checkNull(rs.getString("curr_code__bc")));
					mPayHdrMap.put("acct_code__bc", checkNull(rs.getString("acct_code__bc")));
					mPayHdrMap.put("cctr_code__bc", checkNull(rs.getString("cctr_code__bc")));
					mPayHdrMap.put("acct_code__cf", checkNull(rs.getString("acct_code__cf")));
					mPayHdrMap.put("cctr_code__cf", checkNull(rs.getString("cctr_code__cf")));
					mPayHdrMap.put("diff_amt__exch", rs.getDouble("diff_amt__exch"));
					mPayHdrMap.put("remarks", checkNull(rs.getString("remarks")));
					mPayHdrMap.put("confirmed", checkNull(rs.getString("confirmed")));
					mPayHdrMap.put("conf_date", rs.getTimestamp("conf_date"));
					mPayHdrMap.put("emp_code__aprv", checkNull(rs.getString("emp_code__aprv")));
					mPayHdrMap.put("chg_date", rs.getTimestamp("chg_date"));
					mPayHdrMap.put("chg_user", checkNull(rs.getString("chg_user")));
					mPayHdrMap.put("chg_term", checkNull(rs.getString("chg_term")));
					mPayHdrMap.put("exch_rate", rs.getDouble("exch_rate"));
					mPayHdrMap.put("exch_rate__bc", rs.getDouble("exch_rate__bc"));
					mPayHdrMap.put("chq_name", checkNull(rs.getString("chq_name")));
					mPayHdrMap.put("tax_chap", checkNull(rs.getString("tax_chap")));
					mPayHdrMap.put("tax_class", checkNull(rs.getString("tax_class")));
					mPayHdrMap.put("tax_env", checkNull(rs.getString("tax_env")));
					mPayHdrMap.put("tax_amt", rs.getDouble("tax_amt"));
					mPayHdrMap.put("tax_date", rs.getTimestamp("tax_date"));
					mPayHdrMap.put("eff_date", rs.getTimestamp("eff_date"));
					mPayHdrMap.put("parent__tran_id", checkNull(rs.getString("parent__tran_id")));
					mPayHdrMap.put("emp_code__submit", checkNull(rs.getString("emp_code__submit")));
					mPayHdrMap.put("submit_date", rs.getTimestamp("submit_date"));
					mPayHdrMap.put("no_comments", checkNull(rs.getString("no_comments")));
					mPayHdrMap.put("no_attachments", checkNull(rs.getString("no_attachments")));
					mPayHdrMap.put("add_date", rs.getTimestamp("add_date"));
					mPayHdrMap.put("add_user", checkNull(rs.getString("add_user")));
					mPayHdrMap.put("add_term", checkNull(rs.getString("add_term")));
					mPayHdrMap.put("wf_status", checkNull(rs.getString("wf_status")));
					mPayHdrMap.put("discount_amt", rs.getDouble("discount_amt"));
				}
				closeRsPstmt(rs, pstmt);
				BaseLogger.log("3", getUserInfo(), null, "@V@ mPayHdrMap.size :- ["+mPayHdrMap.size()+"]");
				// Detail query for posting. Lines are inner-joined to misc_payables, so a line
				// whose voucher has no payable row is neither posted nor adjusted. The accounts
				// join is outer, so a line without a payable account is kept.
				sql = "SELECT  misc_paydet.tran_id ," +
				  "misc_paydet.tran_ser ," +
				  "misc_paydet.vouch_no ," +
				  "misc_paydet.vouch_date ," +
				  "misc_paydet.net_amt ," +
				  "misc_paydet.pay_amt ," +
				  "misc_paydet.curr_code ," +
				  "misc_paydet.diff_amt__exch ," +
				  "misc_paydet.acct_code__ap ," +
				  "misc_paydet.cctr_code__ap ," +
				  "accounts.descr ," +
				  "misc_paydet.sundry_type ," +
				  "misc_paydet.sundry_code ," +
				  "misc_paydet.instr_no ," +
				  "misc_paydet.instr_date ," +
				  "misc_paydet.bank_charges ," +
				  "misc_paydet.exch_rate__vouch ," +
				  "misc_paydet.drawn_at ," +
				  "misc_paydet.stan_code ," +
				  "misc_paydet.tax_chap ," +
				  "misc_paydet.tax_class ," +
				  "misc_paydet.tax_env ," +
				  "misc_paydet.net_pay_amt ," +
				  "misc_paydet.tax_amt ," +
				  "misc_paydet.line_no ," +
				  "misc_payables.bill_no ," +
				  "misc_payables.bill_date ," +
				  "misc_paydet.discount ," +
				  "misc_paydet.discount_amt ," +
				  "misc_paydet.acct_code__disc ," +
				  "misc_paydet.cctr_code__disc ," +
				  "misc_paydet.exch_rate " +
				  "FROM misc_paydet  misc_paydet" +
				  ",accounts  accounts" +
				  ",misc_payables  misc_payables " +
				  "WHERE ( misc_payables.tran_ser = misc_paydet.tran_ser ) " +
				  "and ( misc_payables.ref_no = misc_paydet.vouch_no ) " +
				  "and ( misc_paydet.acct_code__ap=accounts.acct_code(+)) " +
				  "and ( ( misc_paydet.tran_id = ? ) )   " ;
				
				  pstmt = conn.prepareStatement(sql);
				  pstmt.setString(1, tranId);
				  rs = pstmt.executeQuery();

				  while(rs.next()){
					  mPayDetMap = new HashMap();
					  mPayDetMap.put("tran_id", checkNull(rs.getString("tran_id")));
					  mPayDetMap.put("tran_ser", checkNull(rs.getString("tran_ser")));
					  mPayDetMap.put("vouch_no", rs.getString("vouch_no"));
					  mPayDetMap.put("vouch_date", rs.getTimestamp("vouch_date"));
					  mPayDetMap.put("net_amt", rs.getDouble("net_amt"));
					  mPayDetMap.put("pay_amt", rs.getDouble("pay_amt"));
					  mPayDetMap.put("curr_code", checkNull(rs.getString("curr_code")));
					  mPayDetMap.put("diff_amt__exch", rs.getDouble("diff_amt__exch"));
					  mPayDetMap.put("acct_code__ap", checkNull(rs.getString("acct_code__ap")));
					  mPayDetMap.put("cctr_code__ap", checkNull(rs.getString("cctr_code__ap")));
					  mPayDetMap.put("sundry_type", checkNull(rs.getString("sundry_type")));
					  mPayDetMap.put("sundry_code", checkNull(rs.getString("sundry_code")));
					  mPayDetMap.put("instr_no", checkNull(rs.getString("instr_no")));
					  mPayDetMap.put("instr_date", rs.getTimestamp("instr_date"));
					  mPayDetMap.put("bank_charges", rs.getDouble("bank_charges"));
					  mPayDetMap.put("exch_rate__vouch", rs.getDouble("exch_rate__vouch"));
					  mPayDetMap.put("drawn_at", checkNull(rs.getString("drawn_at")));
					  mPayDetMap.put("stan_code", checkNull(rs.getString("stan_code")));
					  mPayDetMap.put("tax_chap", checkNull(rs.getString("tax_chap")));
					  mPayDetMap.put("tax_class", checkNull(rs.getString("tax_class")));
					  mPayDetMap.put("tax_env", checkNull(rs.getString("tax_env")));
					  mPayDetMap.put("net_pay_amt", rs.getDouble("net_pay_amt"));
					  mPayDetMap.put("tax_amt", rs.getDouble("tax_amt"));
					  mPayDetMap.put("line_no", rs.getInt("line_no"));
					  mPayDetMap.put("bill_no", checkNull(rs.getString("bill_no")));
					  mPayDetMap.put("bill_date", rs.getTimestamp("bill_date"));
					  mPayDetMap.put("discount", rs.getDouble("discount"));
					  mPayDetMap.put("bill_no", checkNull(rs.getString("bill_no")));
					  mPayDetMap.put("bill_date", rs.getTimestamp("bill_date"));
					  mPayDetMap.put("discount", rs.getDouble("discount"));
					  mPayDetMap.put("discount_amt", rs.getDouble("discount_amt"));
					  mPayDetList.add(mPayDetMap);
					  BaseLogger.log("3", getUserInfo(), null, "@V@ mPayDetList.size() 763:-["+mPayDetList.size()+"]");
				  }
				  closeRsPstmt(rs, pstmt);
				  
				errString = gbfPostMiscPay(mPayHdrMap, mPayDetList, conn, xtraParams);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 768:- ["+errString+"]");
				}

				// The success message is produced only when the chosen posting path returned an
				// empty message.
				if(errString == null || errString.trim().length() == 0)
				{
					errString = itmDBAccessEJB.getErrorString("","CONFSUCCES","","",conn);
				}
		}
		catch (ITMException e) {	
				e.printStackTrace();
				throw new ITMException(e);
			} 
		catch (SQLException e) {
				e.printStackTrace();
				throw new ITMException(e);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new ITMException(e);
			} finally{
			try {
	
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}			
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return errString;
	}

	/**
	 * Posts the header entries first, then the line entries, and finally checks that debits and
	 * credits balance for M-PAY with this tran_id. The first non-empty message stops the sequence
	 * and is returned. An empty header map gives VTIMPNOREC and posts nothing.
	 */
	private String gbfPostMiscPay(HashMap mPayHdrMap, ArrayList<HashMap> mPayDetList, Connection conn, String xtraParams) throws ITMException {
		
		String errString = "";
		try {
			if(mPayHdrMap != null && mPayHdrMap.size() > 0){
				errString = gbfPostMiscPayhdr(mPayHdrMap, mPayDetList, conn, xtraParams);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 686:- ["+errString+"]");
				// Any non-empty message from the header posting stops here, so no line is posted
				// and the payment is not re-checked.
				if(!"".equalsIgnoreCase(errString) || errString.trim().length() != 0)
				{
					return errString;
				}
				errString = gbfPostMiscPaydet(mPayHdrMap, mPayDetList, conn, xtraParams);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 690:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				// The result of the debit/credit check becomes the method's result, and an empty
				// result lets the caller report CONFSUCCES.
				errString = finCommon.checkGlTranDrCr( "M-PAY", mPayHdrMap.get("tran_id").toString(), conn);
			}
			else
			{
				errString = itmDBAccessEJB.getErrorString("","VTIMPNOREC","","",conn);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (ITMException e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}

	/**
	 * Posts each line in turn, in this order: a GL debit to the payable account, tax and
	 * tax-recovery entries, the party's sundry balance, the payable adjustment and, for linked
	 * payroll loans, the loan dates. Reversal entries for type-T miscellaneous vouchers follow
	 * after the loop. One lstrGltrace map is reused for every entry, and each entry overwrites
	 * only the keys it sets. Keys it leaves alone, such as emp_code, anal_code and remarks, keep
	 * their earlier values.
	 */
	private String gbfPostMiscPaydet(HashMap mPayHdrMap, ArrayList<HashMap> mPayDetList, Connection conn,String xtraParams) throws ITMException {
		String errString = "";
		String sql = "", lsFinlink = "", lsTran = "", lsRef = "", remarks = "", lsPartydocref = "", lsAcctCode = "", lsCctrCode = "";
		String lsTaxRecoCctr = "",lsTranType = "", lsAcctReco = "", lsCctrReco = "", lsSundrytype = "", lsStatus = "", lsType = "";
		String lsRefno = "", ldInt = "", lsPrd = "" ,lsTranId = "" ,lsAcctCodeRevr = "" ,lsCctrCodeRevr = "" ,lsAcctRevr ="";
        String termid = "", userId = "";
		Timestamp ldFrdate = null, ldTodate = null, ldStart = null;
		HashMap mPayDetMap = null;
		HashMap lstrGltrace = new HashMap();
		HashMap lstrSundrybal = new HashMap();
		double lcPayamt = 0.0, lcDiscamt = 0.0 ,lcTaxAmt = 0.0 ,lcRecoAmt = 0.0, lcTot = 0.0 ,lcAdj = 0.0 ,lcAmount = 0.0;
		PreparedStatement pstmt = null, pstmt1 = null;
		ResultSet rs = null, rs1 = null;
		List lsTaxRecoAcctList = null;
		UserInfoBean userInfo=null;
		int cnt = 0;
		try {
			// lsRefno starts as the payment tran_id and is later replaced by a payroll voucher's
			// ref_no, the loan number.
			lsRefno = mPayHdrMap.get("tran_id").toString();
			termid = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
			userId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");

			// ADM_FIN_LINK = Y (any case) enables the loan handling for P-VOUC lines further down.
			lsFinlink = finCommon.getFinparams("999999", "ADM_FIN_LINK", conn);

			Iterator<HashMap> listItr = mPayDetList.iterator();
			while(listItr.hasNext())
			{
				mPayDetMap = listItr.next();
				lsTran = mPayDetMap.get("tran_ser").toString();
				lsRef =  mPayDetMap.get("vouch_no").toString();

				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type", mPayDetMap.get("sundry_type"));
				lstrGltrace.put("sundry_code", mPayDetMap.get("sundry_code"));
				lstrGltrace.put("acct_code", mPayDetMap.get("acct_code__ap"));
				lstrGltrace.put("cctr_code", mPayDetMap.get("cctr_code__ap"));
				lstrGltrace.put("emp_code","");
				lstrGltrace.put("anal_code", "");
				lstrGltrace.put("curr_code", mPayDetMap.get("curr_code"));
				lstrGltrace.put("exch_rate", mPayDetMap.get("exch_rate__vouch"));
				// Amounts are stored as Double in the map, so they are converted through
				// toString(). A missing amount counts as 0.
				lcPayamt = Double.valueOf(mPayDetMap.get("pay_amt") == null?"0.00":mPayDetMap.get("pay_amt").toString());
				lcDiscamt = Double.valueOf(mPayDetMap.get("discount_amt") == null?"0.00":mPayDetMap.get("discount_amt").toString());
				// A positive pay_amt debits the payable net of discount, for example pay 1000 with
				// discount 50 debits 950. A negative pay_amt credits its magnitude plus any
				// discount: pay -200 with discount 0 credits 200, and with discount 50 credits
				// 250.
				if(lcPayamt > 0)
				{
					if(lcDiscamt > 0.0)
					{
						lstrGltrace.put("dr_amt", (lcPayamt - lcDiscamt));
					}
					else
					{
						lstrGltrace.put("dr_amt",  (lcPayamt));
					}
					lstrGltrace.put("cr_amt", 0.0);
				}
				else
				{
					lstrGltrace.put("dr_amt", 0.0);
					if(lcDiscamt > 0.0)
					{
						lstrGltrace.put("cr_amt", (0.0 - (lcPayamt - lcDiscamt)));
					}
					else
					{
						lstrGltrace.put("cr_amt", (0.0 - (lcPayamt)));
					}
				}

				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
				remarks = mPayHdrMap.get("remarks").toString();

				// For the remarks "Automatic Payment" (any case), each line's entry instead
				// records its voucher number and the voucher date in Timestamp text form. Any
				// other remarks are copied as they are.
				if("Automatic Payment".equalsIgnoreCase(remarks))
				{
					lstrGltrace.put("remarks", "Against voucher no. : "+mPayDetMap.get("vouch_no").toString() +" dated : "+mPayDetMap.get("vouch_date").toString());
				}
				else
				{
					lstrGltrace.put("remarks", remarks);
				}
				lsPartydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),
						lstrGltrace.get("ref_id").toString(), conn);
				lstrGltrace.put("party_doc_ref", lsPartydocref);
				// Each glTraceUpdate call writes one ledger entry from the current map values. A
				// non-empty message stops all further posting.
				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				// The discount netted off above is debited to the payable on its own line, so the
				// payable is cleared in full against the discount credit posted with the header.
				if(lcDiscamt > 0.0)
				{
					lstrGltrace.put("dr_amt", lcDiscamt);
					lstrGltrace.put("cr_amt", 0.0);
					errString = finCommon.glTraceUpdate(lstrGltrace, conn);
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}

				// Tax for this line is summed per tax account and cost centre, leaving out rows
				// whose effect is N. Only a positive sum is posted, as a debit of the tax less its
				// recovered part. For example, tax 180 with recovery 60 debits 120.
				sql = " select "+
				    "	 sum(case when tax_amt is null then 0 else tax_amt end) as lc_tax_amt, "+
					"	 acct_code, "+
					"	 cctr_code ,"+
					"	 case when sum(reco_amount) is null then 0 else sum(reco_amount) end as reco_amount " +
					"	 from taxtran "+
					"	 where tran_code = 'M-PAY' "+
					"	 and tran_id = ? "+
					"	 and line_no = ? "+
					"	 and effect <> 'N' "+
					"	 group by acct_code, cctr_code ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lstrGltrace.get("ref_id").toString());
				// line_no was stored as an Integer and is bound here as its string form.
				pstmt.setString(2, mPayDetMap.get("line_no").toString());

				rs = pstmt.executeQuery();
				while(rs.next())
				{
					lcTaxAmt = rs.getDouble("lc_tax_amt");
					lsAcctCode = rs.getString("acct_code");
					lsCctrCode = rs.getString("cctr_code");
					lcRecoAmt =  rs.getDouble("reco_amount");

					if(lcTaxAmt > 0.0)
					{
						// A tax row without a cost centre falls back to the line's payable cost
						// centre.
						if(lsCctrCode == null || lsCctrCode.trim().length() == 0)
						{
							lsCctrCode = mPayDetMap.get("cctr_code__ap").toString();
						}
						lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
						lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
						lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
						lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
						// Tax and recovery entries are posted against sundry type O with a blank
						// sundry code, in the header currency and at the header rate rather than
						// the voucher rate.
						lstrGltrace.put("sundry_type", "O");
						lstrGltrace.put("sundry_code", " ");
						lstrGltrace.put("acct_code", lsAcctCode);
						lstrGltrace.put("cctr_code", lsCctrCode);
						lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code"));
						lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate"));
						lstrGltrace.put("ref_type", "F");
						lstrGltrace.put("ref_ser", "M-PAY");
						lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));

						if(lcTaxAmt > 0.0)
						{
							lstrGltrace.put("dr_amt", (lcTaxAmt - lcRecoAmt));
							lstrGltrace.put("cr_amt", 0.0);
						}
						else
						{
							lstrGltrace.put("cr_amt", (0.0 - (lcTaxAmt - lcRecoAmt)));
							lstrGltrace.put("dr_amt", 0.0);
						}

						lsPartydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),
								lstrGltrace.get("ref_id").toString(), conn);
						lstrGltrace.put("party_doc_ref", lsPartydocref);
						errString = finCommon.glTraceUpdate(lstrGltrace, conn);
						if(errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
				}
				closeRsPstmt(rs, pstmt);

				// Reset so that the recovery amount from the tax query above does not leak into
				// the recovery entries.
				lcRecoAmt = 0.0;
				lsTranType = mPayHdrMap.get("tran_type").toString();
				lsTaxRecoCctr = finCommon.getAcctDetrTtype("", "", "TAXRECO", lsTranType, conn);
				// The setting is "acct,cctr": the default reco account and its cost centre
				lsTaxRecoAcctList =new ArrayList<String>(Arrays.asList(lsTaxRecoCctr.split(",")));
				// Tax rows with a non-zero recovery are summed per recovery account and cost
				// centre. A positive sum is debited and a negative one is credited as its
				// magnitude. Continuing the example above, recovery 60 debits 60, and with the 120
				// tax debit the full 180 of tax is posted.
				sql = "select acct_code__reco,"+
						 "	 cctr_code__reco, "+
						 "  case when sum(reco_amount) is null then 0 else sum(reco_amount) end as reco_amount "+
						 "	 from taxtran "+
						 "	 where tran_code = 'M-PAY' "+
						 "	 and tran_id	 = ? "+
						 "	 and line_no   = ? "+
						 "	 and (case when reco_amount is null then 0 else reco_amount end) <> 0"+
						 "	 and effect <> 'N' "+
						 "	 group by acct_code__reco, cctr_code__reco";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lstrGltrace.get("ref_id").toString());
				pstmt.setString(2, mPayDetMap.get("line_no").toString());
				rs = pstmt.executeQuery();
				while(rs.next())
				{
					lsAcctReco = rs.getString("acct_code__reco");
					lsCctrReco = rs.getString("cctr_code__reco");
					lcRecoAmt =  rs.getDouble("reco_amount");

					// With no recovery account on the tax rows, the account and the cost centre
					// come from the TAXRECO setting: "A1,C1" gives account "A1" and cost centre
					// "C1". A setting without an account gives VTACCTRECO.
					if(lsAcctReco == null || lsAcctReco.trim().length() == 0)
					{
						lsCctrReco = lsTaxRecoAcctList.size() > 1 ? lsTaxRecoAcctList.get(1).toString() : "";
						lsAcctReco = lsTaxRecoAcctList.get(0).toString();
					}

					if(lsAcctReco == null || lsAcctReco.trim().length() == 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTACCTRECO","","",conn);
						return errString;
					}
					lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
					lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
					lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
					lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
					lstrGltrace.put("sundry_type", "O");
					lstrGltrace.put("sundry_code", " ");
					lstrGltrace.put("acct_code",  lsAcctReco);
					lstrGltrace.put("cctr_code",  lsCctrReco);
					lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code"));
					lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate"));
					lstrGltrace.put("ref_type", "F");
					lstrGltrace.put("ref_ser", "M-PAY");
					lstrGltrace.put("ref_id", mPayHdrMap.get("tran_id"));

					if(lcRecoAmt  > 0)
					{
						lstrGltrace.put("dr_amt", lcRecoAmt);
						lstrGltrace.put("cr_amt", 0.0);
					}
					else
					{
						lstrGltrace.put("cr_amt", (0.0 - lcRecoAmt));
						lstrGltrace.put("dr_amt", 0.0);
					}

					lsPartydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),
							lstrGltrace.get("ref_id").toString(), conn);
					lstrGltrace.put("party_doc_ref", lsPartydocref);
					errString = finCommon.glTraceUpdate(lstrGltrace, conn);
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
				closeRsPstmt(rs, pstmt);

				// Every line whose sundry type is not O moves the party's sundry balance by the
				// full pay_amt, not net of discount. For example, pay 1000 with discount 50 debits
				// the party's balance by 1000, and a negative amount credits its magnitude.
				if(!"O".equalsIgnoreCase(mPayDetMap.get("sundry_type").toString()))
				{
					lstrSundrybal.put("tran_date", mPayHdrMap.get("tran_date"));
					lstrSundrybal.put("eff_date", mPayHdrMap.get("ref_date"));
					lstrSundrybal.put("fin_entity", mPayHdrMap.get("fin_entity"));
					lstrSundrybal.put("site_code", mPayHdrMap.get("site_code"));
					lstrSundrybal.put("sundry_type", mPayDetMap.get("sundry_type"));
					lstrSundrybal.put("sundry_code", mPayDetMap.get("sundry_code"));
					lstrSundrybal.put("acct_code", mPayDetMap.get("acct_code__ap"));
					lstrSundrybal.put("cctr_code", mPayDetMap.get("cctr_code__ap"));
					lstrSundrybal.put("curr_code", mPayDetMap.get("curr_code"));
					lstrSundrybal.put("exch_rate", mPayDetMap.get("exch_rate__vouch"));

					if(Double.valueOf(mPayDetMap.get("pay_amt") == null?"0.00":mPayDetMap.get("pay_amt").toString()) > 0.0)
					{
						lstrSundrybal.put("dr_amt", Double.valueOf(mPayDetMap.get("pay_amt") == null?"0.00":mPayDetMap.get("pay_amt").toString()));
						lstrSundrybal.put("cr_amt", 0.0);
					}
					else
					{
						lstrSundrybal.put("cr_amt", (0.0 - Double.valueOf(mPayDetMap.get("pay_amt") == null?"0.00":mPayDetMap.get("pay_amt").toString())));
						lstrSundrybal.put("dr_amt", 0.0);
					}
					lstrSundrybal.put("adv_amt", 0.0);
					// The contact code is looked up for the line's sundry type and code before the
					// balance row is updated.
					lstrSundrybal.put("contact_code", finCommon.getContactCode(
							lstrSundrybal.get("sundry_type").toString(),
							lstrSundrybal.get("sundry_code").toString(),conn));
					errString = finCommon.gbf_sundrybal_upd(lstrSundrybal,conn);
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}

				lsTran = mPayDetMap.get("tran_ser").toString();
				lsRef =  mPayDetMap.get("vouch_no").toString();

				// Lock the payable row before adjusting it
				if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME) || "mysql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
					sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update";
				} else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
					sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables (updlock) WHERE tran_ser = ? and ref_no =?";
				}
				else {
					sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update nowait"; 
				}
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsTran);
				pstmt.setString(2, lsRef);
				rs = pstmt.executeQuery();

				// lcTot and lcAdj are assigned only when a payable row exists. The locked row's
				// sundry_type decides whether the loan handling below can run.
				if(rs.next())
				{
					lcTot = rs.getDouble("tot_amt");
					lcAdj = rs.getDouble("adj_amt");
					lsSundrytype = rs.getString("sundry_type");
				}
				closeRsPstmt(rs, pstmt);

				// The remaining payable, |tot_amt - adj_amt|, must cover |pay_amt|. The
				// subtraction is done in BigDecimal, so 0.3 - 0.1 gives 0.2 rather than
				// 0.19999999999999998. For example, tot 1000, adj 700 and pay 400 leaves 300,
				// which is less than 400, so VTBAL1 is returned.
				if(Math.abs(BigDecimal.valueOf(lcTot).subtract(BigDecimal.valueOf(lcAdj)).doubleValue()) < Math.abs((lcPayamt))) 
				{
					errString = itmDBAccessEJB.getErrorString("","VTBAL1","","",conn);
					return errString;
				}

				// Status A marks a payable that is now fully adjusted, and P a partly adjusted
				// one. For example, tot 1000 and adj 600 with pay 400 gives adj 1000 and status A,
				// while pay 300 gives 900 and status P.
				lcAdj = BigDecimal.valueOf(lcAdj).add(BigDecimal.valueOf(lcPayamt)).doubleValue();
				if(lcTot == lcAdj)
				{
					lsStatus = "A";
				}
				else
				{
					lsStatus = "P";
				}

				// The SQL adds pay_amt to the stored adj_amt rather than writing lcAdj, and
				// status_date takes the application server's clock.
				sql = "update misc_payables set adj_amt = adj_amt +?,status = ?, status_date = ? where tran_ser = ? and ref_no =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setDouble(1, lcPayamt);
				pstmt.setString(2, lsStatus);
				pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				pstmt.setString(4, lsTran);
				pstmt.setString(5, lsRef);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;

				// Loan handling runs only for payroll-voucher payables (tran_ser P-VOUC) when
				// ADM_FIN_LINK is Y and the payable's sundry type is not O. The voucher's
				// tran_type and ref_no then pick out the loan.
				if("P-VOUC".equalsIgnoreCase(lsTran) && "Y".equalsIgnoreCase(lsFinlink) && !"O".equalsIgnoreCase(lsSundrytype))
				{
					sql = "select tran_type, ref_no from payr_voucher where tran_id =?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, lsRef);
					rs = pstmt.executeQuery();
					if(rs.next())
					{
						lsType = rs.getString("tran_type");
						lsRefno = rs.getString("ref_no");
					}
					closeRsPstmt(rs, pstmt);

					if("LN".equalsIgnoreCase(lsType))
					{
						sql = "select date__interest from loans where loan_no =?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, lsRefno);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							ldInt = rs.getString("date__interest");
						}
						closeRsPstmt(rs, pstmt);

						// Only a loan with no date__interest yet gets its recovery start set and
						// its deduction switched on. Afterwards date__interest is filled, so a
						// later payment against the same loan skips this block.
						if(ldInt == null || ldInt.trim().length() == 0)
						{
							// The payment date is turned back into a Timestamp by parsing its
							// toString() text, which works because tran_date was stored as a
							// java.sql.Timestamp.
							sql = "select code, fr_date, to_date from period where ? between fr_date and to_date";
							pstmt = conn.prepareStatement(sql);
							pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								lsPrd = rs.getString("code");
								ldFrdate = rs.getTimestamp("fr_date");
								ldTodate = rs.getTimestamp("to_date");
							}
							closeRsPstmt(rs, pstmt);

							sql ="select count(*) as cnt from payroll where prd_code = ? and emp_code = ?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, lsPrd);
							pstmt.setString(2, mPayDetMap.get("sundry_code").toString());
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								cnt = rs.getInt("cnt");
							}
							closeRsPstmt(rs, pstmt);

							// When payroll already exists for this employee in that period,
							// ldFrdate becomes RelativeDate(to_date, +1), and the period starting
							// on that date is looked up.
							if(cnt > 0)
							{
								ldFrdate = utilMethods.RelativeDate(ldTodate, +1);
								sql ="select code from period where fr_date =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setTimestamp(1, ldFrdate);
								rs = pstmt.executeQuery();
								if(rs.next())
								{
									lsPrd = rs.getString("code");
								}
								closeRsPstmt(rs, pstmt);
							}

							sql ="select start_reco from loans where loan_no =?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, lsRefno);
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								ldStart = rs.getTimestamp("start_reco");
							}
							closeRsPstmt(rs, pstmt);

							// A recovery start earlier than ldFrdate is moved forward to it, and a
							// later one is kept. For example, start_reco in an earlier period is
							// moved to the current or next period start, while one already after
							// it stays.
							if(ldStart.before(ldFrdate))
							{
								sql ="update loans set start_reco = ? where loan_no =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setTimestamp(1, ldFrdate);
								pstmt.setString(2, lsRefno);
								pstmt.executeUpdate();
								pstmt.close();
								pstmt = null;
							}

							// The loan check runs with the login code and terminal id from
							// xtraParams. A non-empty message stops posting before the loan is
							// marked as started.
							errString = finCommon.gbf_loanchk(lsRefno, userId, termid,conn);
							if(errString != null && errString.trim().length() > 0)
							{
								return errString;
							}
							// The loan's interest date is set to the payment date and deductions
							// are switched on.
							sql ="update loans set date__interest = ?, start_dedn = 'Y' where loan_no =? ";
							pstmt = conn.prepareStatement(sql);
							pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
							pstmt.setString(2, lsRefno);
							pstmt.executeUpdate();
							pstmt.close();
							pstmt = null;
						}
					}
				}
			}
			// Post reversal entries for paid miscellaneous vouchers of type T
			sql = " select acct_code__revr,cctr_code__revr "+
					",sum(misc_vouchdet.amount) as lc_amount "+
					"from misc_vouchdet,misc_voucher "+
					"where misc_vouchdet.tran_id =misc_voucher.tran_id "+
					"and misc_voucher.vouch_type = 'T' "+
					"and misc_voucher.tran_id in (select vouch_no from misc_paydet where tran_id = ? and tran_ser = 'M-VOUC') "+
					"and acct_code__revr is not null group by acct_code__revr,cctr_code__revr";
			// The query groups misc_vouchdet amounts by reversal account and cost centre, for
			// M-VOUC lines of this payment whose voucher type is T, and leaves out rows without a
			// reversal account.
			lsTranId = mPayHdrMap.get("tran_id").toString();
			BaseLogger.log("3", getUserInfo(), null, "lsTranId::::"+lsTranId);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, lsTranId);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				lsAcctCodeRevr = rs.getString("acct_code__revr");
				lsCctrCodeRevr =rs.getString("cctr_code__revr");
				lcAmount =rs.getDouble("lc_amount");
				 
				// fn_get_reco_acct gives the account that receives the other side of each
				// reversal. A blank result means no reversal entry is made for that group.
				sql = "select fn_get_reco_acct(?) as ls_acct_revr from dual";
				pstmt1 = conn.prepareStatement(sql);
				pstmt1.setString(1, lsAcctCodeRevr);
				rs1 = pstmt1.executeQuery();
				if(rs1.next())
				{
					lsAcctRevr =rs1.getString("ls_acct_revr");
				}
				closeRsPstmt(rs1, pstmt1);
				// Each group posts a pair of entries. A positive amount debits the reversal
				// account and credits the mapped account: 500 debits 500 and credits 500. A
				// negative amount swaps the sides. The second entry changes only the account and
				// the amounts, so every other key is shared with the first.
				if(lsAcctRevr != null && lsAcctRevr.trim().length() > 0)
				{
					lstrGltrace.put("acct_code", lsAcctCodeRevr);
					lstrGltrace.put("cctr_code", lsCctrCodeRevr);
					lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
					lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
					lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
					lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
					lstrGltrace.put("sundry_type", "O");
					lstrGltrace.put("sundry_code", " ");
					lstrGltrace.put("curr_code", mPayHdrMap.get("curr_code"));
					lstrGltrace.put("exch_rate", mPayHdrMap.get("exch_rate"));
					lstrGltrace.put("ref_type", "F");
					lstrGltrace.put("ref_ser", "M-PAY");
					lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
					if(lcAmount > 0.0)
					{
						lstrGltrace.put("dr_amt",lcAmount);
						lstrGltrace.put("cr_amt",0.0);
					}
					else
					{
						lstrGltrace.put("cr_amt",0 - lcAmount);
						lstrGltrace.put("dr_amt",0.0);
					}

					lsPartydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),
							lstrGltrace.get("ref_id").toString(), conn);
					lstrGltrace.put("party_doc_ref", lsPartydocref);
					errString = finCommon.glTraceUpdate(lstrGltrace, conn);
					if(errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
					else
					{
						lstrGltrace.put("acct_code", lsAcctRevr);
						if(lcAmount > 0.0)
						{
							lstrGltrace.put("cr_amt",lcAmount);
							lstrGltrace.put("dr_amt",0.0);
						}
						else
						{
							lstrGltrace.put("dr_amt",0 - lcAmount);
							lstrGltrace.put("cr_amt",0.0);
						}
						lsPartydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),
								lstrGltrace.get("ref_id").toString(), conn);
						lstrGltrace.put("party_doc_ref", lsPartydocref);
						errString = finCommon.glTraceUpdate(lstrGltrace, conn);
						if(errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
				}
			}
			closeRsPstmt(rs, pstmt);

		} catch (ITMException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			// The closeRsPstmt calls in the loop did not null these local variables, so objects
			// already closed are closed again here. Under JDBC that has no effect.
			closeRsPstmt(rs, pstmt);
			closeRsPstmt(rs1, pstmt1);
		}
		return errString;
	}

	/**
	 * Works out the payment total from its lines and writes it to the header, then validates the
	 * total. It then posts the bank credit, the discount credits, the bank-charge debit, the
	 * exchange difference, the bank's sundry balance and the bank transaction log. Charges in
	 * another currency get their own entries. Finally it marks the payment confirmed and runs the
	 * EDI export. The first non-empty message is returned, and the caller posts no lines after it.
	 */
	private String gbfPostMiscPayhdr(HashMap mPayHdrMap, ArrayList<HashMap> mPayDetList, Connection conn, String xtraParams) throws ITMException {
		String errString = "", sql = "",lsPayMode = "", lsStanCode = "", lsStancd = "",lsTranId = "",lsTrantype = "" ,lsAcctCodeDisc = "",lsCctrCodeDisc = "" ,lsCctrCodeCf = "";
		String lsConfirm = "", loginEmpCode = "",lsWfStatus= "", dataStr = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double lcHexchRate = 0.0, lcExchRate = 0.0, lcPayAmt = 0.0, lcTaxAmt = 0.0 ,lcDiscountAmt = 0.0 ,lcNetAmt = 0.0;
		double lcTotNetAmt = 0.0 ,lcNetAmtBc = 0.0 ,lcAmt = 0.0 ,lcBnkchg = 0.0 ,lcDiscAmt = 0.0;
		HashMap mPayDetMap = null;
		HashMap lstrGltrace = new HashMap();
		HashMap lstrSundrybal = new HashMap();
		HashMap lstrBanktranlog = new HashMap();
		boolean lbBchg = false;
		int lsEdiOption =0;
		try {
			BaseLogger.log("3", getUserInfo(), null, "@V@ xtraParams :- ["+xtraParams+"]");
			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			lsTranId = mPayHdrMap.get("tran_id").toString();
			lcHexchRate = Double.valueOf(mPayHdrMap.get("exch_rate") == null?"0.00":mPayHdrMap.get("exch_rate").toString());
			Iterator<HashMap> detListItr = mPayDetList.iterator();
			while(detListItr.hasNext())
			{
				mPayDetMap = detListItr.next();
				// A line without its own exchange rate takes the header rate, which makes the
				// currency ratio 1.
				lcExchRate = Double.valueOf(mPayDetMap.get("exch_rate") == null?"0.00":mPayDetMap.get("exch_rate").toString());
				if(lcExchRate == 0.0)
				{
					lcExchRate = lcHexchRate;
				}
				lcPayAmt = Double.valueOf(mPayDetMap.get("pay_amt") == null?"0.00":mPayDetMap.get("pay_amt").toString());
				lcTaxAmt = Double.valueOf(mPayDetMap.get("tax_amt") == null?"0.00":mPayDetMap.get("tax_amt").toString());
				lcDiscountAmt = Double.valueOf(mPayDetMap.get("discount_amt") == null?"0.00":mPayDetMap.get("discount_amt").toString());
				// Detail amount converted to the header currency
				lcNetAmt = ((lcPayAmt + lcTaxAmt - lcDiscountAmt) * (lcExchRate/lcHexchRate));
				// For example, pay 1000, tax 180 and discount 50 at a line rate of 2 against a
				// header rate of 1 adds (1130) * 2 = 2260 to the total.
				lcTotNetAmt = lcTotNetAmt + lcNetAmt;
			}

			lsPayMode = (mPayHdrMap.get("pay_mode") == null?"":mPayHdrMap.get("pay_mode").toString());
			// The reference stan code is the one on the last line in the list. With pay mode N,
			// every line must have a non-blank stan_code (VTSTANCD otherwise) equal to that
			// reference, ignoring case (VTMISSTAN otherwise).
			lsStanCode = (mPayDetMap.get("stan_code") == null?"":mPayDetMap.get("stan_code").toString());
			if("N".equalsIgnoreCase(lsPayMode))
			{
				for(HashMap detMap : mPayDetList)
				{
					lsStancd = (detMap.get("stan_code") == null?"":detMap.get("stan_code").toString());
					if(lsStancd == null || lsStancd.trim().length() == 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTSTANCD","","",conn);
						return errString;
					}
					if(!lsStancd.equalsIgnoreCase(lsStanCode))
					{
						errString = itmDBAccessEJB.getErrorString("","VTMISSTAN","","",conn);
						return errString;
					}
				}
			}

			// The base-currency amount is the header-currency total times the header rate, for
			// example 2260 * 1.5 = 3390.
			lcNetAmtBc = lcTotNetAmt * lcHexchRate;
			// The header amounts are rewritten before the checks below. When a check returns an
			// error, confirm's rollback of its own connection undoes this update.
			sql = "update misc_payment set net_amt = ?,net_amt__bc = ? where tran_id =? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setDouble(1, lcTotNetAmt);
			pstmt.setDouble(2, lcNetAmtBc);
			pstmt.setString(3, lsTranId);
			int updCnt = pstmt.executeUpdate();
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", getUserInfo(), null, "@V@ updCnt 772:- ["+updCnt+"]");
			lstrGltrace.put("cr_amt", lcTotNetAmt);
			
			// A negative payment total gives VTAMT1.
			if(lcTotNetAmt < 0.0)
			{
				errString = itmDBAccessEJB.getErrorString("","VTAMT1","","",conn);
				return errString;
			}

			lsTrantype = mPayHdrMap.get("tran_type").toString();
			// A payment of transaction type J cannot have a positive total: any amount above zero
			// gives VTPAYJVAMT.
			if("J".equalsIgnoreCase(lsTrantype) && lcTotNetAmt > 0.0)
			{
				errString = itmDBAccessEJB.getErrorString("","VTPAYJVAMT","","",conn);
				return errString;
			}

			lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
			lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
			lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
			lstrGltrace.put("sundry_type",'B');
			lstrGltrace.put("sundry_code",mPayHdrMap.get("bank_code"));
			lstrGltrace.put("acct_code",mPayHdrMap.get("acct_code__bal"));
			lstrGltrace.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
			lstrGltrace.put("emp_code","");
			lstrGltrace.put("anal_code","");
			lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
			lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
			lstrGltrace.put("dr_amt",0.0);

			// With header bank charges, the bank credit comes from line sums. If the charges are
			// in the payment currency, the credit combines both, for example net pay 2000 plus
			// charges 25 credits 2025. Otherwise only 2000 is credited, and the charges are posted
			// separately later. Without bank charges the recomputed total is credited.
			if(Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString()) > 0.0)
			{
				sql = " select sum(case when net_pay_amt is null then 0 else net_pay_amt end) as lc_amt, "+
						" sum(case when bank_charges is null then 0 else bank_charges end) as lc_bnkchg "+
						" from misc_paydet where tran_id =? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsTranId);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					lcAmt = rs.getDouble("lc_amt");
					lcBnkchg = rs.getDouble("lc_bnkchg");
				}
				closeRsPstmt(rs, pstmt);

				if((mPayHdrMap.get("curr_code").toString()).equalsIgnoreCase(mPayHdrMap.get("curr_code__bc").toString()))
				{
					lstrGltrace.put("cr_amt", (lcAmt + lcBnkchg));
				}
				else
				{
					lstrGltrace.put("cr_amt", lcAmt);
					lbBchg = true;
				}
			}
			else
			{
				lstrGltrace.put("cr_amt", lcTotNetAmt);
			}

			lstrGltrace.put("ref_type", "F");
			lstrGltrace.put("ref_ser", "M-PAY");
			lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
			lstrGltrace.put("remarks",  mPayHdrMap.get("remarks"));
			errString = finCommon.glTraceUpdate(lstrGltrace, conn);
			BaseLogger.log("3", getUserInfo(), null, "@V@ errString 843:- ["+errString+"]");
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// Discounts are credited per discount account and cost centre as sundry type O. Keys
			// not set here, such as sundry_code and the currency, carry over from the bank entry.
			if(Double.valueOf(mPayHdrMap.get("discount_amt") == null?"0.00":mPayHdrMap.get("discount_amt").toString()) > 0.0)
			{
				sql = " select sum(case when discount_amt is null then 0 else discount_amt end) as lc_disc_amt, "+
						 " acct_code__disc,"+
						 "cctr_code__disc "+ 
						 "from misc_paydet "+ 
						 "where tran_id = ? "+
						 "group by acct_code__disc,cctr_code__disc ";

				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsTranId);
				rs = pstmt.executeQuery();
				while(rs.next())
				{
					lcDiscAmt = rs.getDouble("lc_disc_amt");
					lsAcctCodeDisc = rs.getString("acct_code__disc");
					lsCctrCodeDisc = rs.getString("cctr_code__disc");
					if(lcDiscAmt != 0.0)
					{
						lstrGltrace.put("acct_code",lsAcctCodeDisc);
						lstrGltrace.put("cctr_code",lsCctrCodeDisc);
						lstrGltrace.put("dr_amt",0.0);
						lstrGltrace.put("cr_amt",lcDiscAmt);
						lstrGltrace.put("sundry_type","O");
						errString = finCommon.glTraceUpdate(lstrGltrace, conn);
						if(errString != null && errString.trim().length() > 0)
						{
							return errString;
						}
					}
				}
				closeRsPstmt(rs, pstmt);
			}

			// The charges are debited to the bank-charge account in the charge currency at the
			// charge exchange rate.
			if(Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString()) > 0.0)
			{
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type","O");
				lstrGltrace.put("sundry_code"," ");
				lstrGltrace.put("acct_code",mPayHdrMap.get("acct_code__bc"));
				lstrGltrace.put("cctr_code",mPayHdrMap.get("cctr_code__bc"));
				lstrGltrace.put("emp_code","");
				lstrGltrace.put("anal_code","");
				lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code__bc"));
				lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate__bc"));
				lstrGltrace.put("dr_amt",mPayHdrMap.get("bank_charges"));
				lstrGltrace.put("cr_amt",0.0);
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks",  mPayHdrMap.get("remarks"));

				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 898:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}

			// A positive exchange difference is credited and a negative one debited as its
			// magnitude, at rate 1: -30 debits 30. A blank cctr_code__cf falls back to the last
			// line's payable cost centre.
			if(Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null?"0.00":mPayHdrMap.get("diff_amt__exch").toString()) != 0.0)
			{
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type","O");
				lstrGltrace.put("sundry_code"," ");
				lstrGltrace.put("acct_code",mPayHdrMap.get("acct_code__cf"));
				lsCctrCodeCf = mPayHdrMap.get("cctr_code__cf").toString();

				if(lsCctrCodeCf == null || lsCctrCodeCf.trim().length() == 0)
				{
					lsCctrCodeCf = mPayDetMap.get("cctr_code__ap").toString();
				}
				lstrGltrace.put("cctr_code",lsCctrCodeCf);
				lstrGltrace.put("emp_code","");
				lstrGltrace.put("anal_code","");
				lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
				lstrGltrace.put("exch_rate",1);
				if(Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null?"0.00":mPayHdrMap.get("diff_amt__exch").toString()) > 0.0)
				{
					lstrGltrace.put("dr_amt",0.0);
					lstrGltrace.put("cr_amt",mPayHdrMap.get("diff_amt__exch"));
				}
				else
				{
					lstrGltrace.put("dr_amt",(0.0 - Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null?"0.00":mPayHdrMap.get("diff_amt__exch").toString())));
					lstrGltrace.put("cr_amt",0.0);
				}
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks",  mPayHdrMap.get("remarks"));

				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 941:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}

			// The bank's sundry balance is credited with the total plus the header bank charges
			// when both are in the same currency, for example 2000 + 25 = 2025. Otherwise it is
			// credited with the total alone.
			lstrSundrybal.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrSundrybal.put("eff_date", mPayHdrMap.get("ref_date"));
			lstrSundrybal.put("fin_entity", mPayHdrMap.get("fin_entity"));
			lstrSundrybal.put("site_code", mPayHdrMap.get("site_code"));
			lstrSundrybal.put("sundry_type","B");
			lstrSundrybal.put("sundry_code",mPayHdrMap.get("bank_code"));
			lstrSundrybal.put("acct_code",mPayHdrMap.get("acct_code__bal"));
			lstrSundrybal.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
			lstrSundrybal.put("curr_code",mPayHdrMap.get("curr_code"));
			lstrSundrybal.put("exch_rate",mPayHdrMap.get("exch_rate"));
			lstrSundrybal.put("dr_amt",0.0);

			if((Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString()) > 0.0)&&
			  ((mPayHdrMap.get("curr_code").toString()).equalsIgnoreCase(mPayHdrMap.get("curr_code__bc").toString())))
			{
				lstrSundrybal.put("cr_amt",(lcTotNetAmt + Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString()) ));
			}
			else
			{
				lstrSundrybal.put("cr_amt",lcTotNetAmt);
			}

			lstrSundrybal.put("adv_amt",0.0);
			lstrSundrybal.put("contact_code"," ");

			errString = finCommon.gbf_sundrybal_upd(lstrSundrybal,conn);
			BaseLogger.log("3", getUserInfo(), null, "@V@ errString 976:- ["+errString+"]");
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// The bank transaction log amount follows the same rule as the sundry balance, and
			// due_date is the payment date.
			lstrBanktranlog.put("tran_date", mPayHdrMap.get("tran_date"));
			lstrBanktranlog.put("tran_ser","M-PAY");
			lstrBanktranlog.put("tran_no",mPayHdrMap.get("tran_id"));
			lstrBanktranlog.put("bank_code",mPayHdrMap.get("bank_code"));
			lstrBanktranlog.put("ref_no",mPayHdrMap.get("ref_no"));
			lstrBanktranlog.put("ref_date",mPayHdrMap.get("ref_date"));
			lstrBanktranlog.put("ref_mode",mPayHdrMap.get("pay_mode"));

			if(Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString()) > 0.0)
			{
				if((mPayHdrMap.get("curr_code").toString()).equalsIgnoreCase(mPayHdrMap.get("curr_code__bc").toString()))
				{
					lstrBanktranlog.put("amount",(lcTotNetAmt + Double.valueOf(mPayHdrMap.get("bank_charges") == null?"0.00":mPayHdrMap.get("bank_charges").toString())));
				}
				else
				{
					lstrBanktranlog.put("amount",lcTotNetAmt);
				}
			}
			else
			{
				lstrBanktranlog.put("amount",lcTotNetAmt);
			}

			lstrBanktranlog.put("tran_type","P");
			lstrBanktranlog.put("site_code",mPayHdrMap.get("site_code"));
			lstrBanktranlog.put("acct_code",mPayHdrMap.get("acct_code__bal"));
			lstrBanktranlog.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
			lstrBanktranlog.put("sundry_type",mPayHdrMap.get("sundry_type"));
			lstrBanktranlog.put("sundry_code",mPayHdrMap.get("sundry_code"));
			lstrBanktranlog.put("remarks",mPayHdrMap.get("remarks"));
			lstrBanktranlog.put("due_date",mPayHdrMap.get("tran_date"));
			lstrBanktranlog.put("exch_rate",mPayHdrMap.get("exch_rate"));

			errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
			BaseLogger.log("3", getUserInfo(), null, "@V@ errString 1019:-["+errString+"]");
			if(errString != null && errString.trim().length() > 0)
			{
				return errString;
			}

			// Bank charges in a currency other than the payment currency are posted separately
			if(lbBchg)
			{
				// The charge-currency entries credit the bank again for the charges alone, using
				// the charge currency and rate.
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type","B");
				lstrGltrace.put("sundry_code",mPayHdrMap.get("bank_code"));
				lstrGltrace.put("acct_code",mPayHdrMap.get("acct_code__bal"));
				lstrGltrace.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
				lstrGltrace.put("emp_code","");
				lstrGltrace.put("anal_code","");
				lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code__bc"));
				lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate__bc"));
				lstrGltrace.put("dr_amt",0.0);
				lstrGltrace.put("cr_amt",mPayHdrMap.get("bank_charges"));
				lstrGltrace.put("ref_type", "F");
				lstrGltrace.put("ref_ser", "M-PAY");
				lstrGltrace.put("ref_id",  mPayHdrMap.get("tran_id"));
				lstrGltrace.put("remarks",  mPayHdrMap.get("remarks"));

				errString = finCommon.glTraceUpdate(lstrGltrace, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 1047:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}

				lstrSundrybal.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrSundrybal.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrSundrybal.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrSundrybal.put("site_code", mPayHdrMap.get("site_code"));
				lstrSundrybal.put("sundry_type","B");
				lstrSundrybal.put("sundry_code",mPayHdrMap.get("bank_code"));
				lstrSundrybal.put("acct_code",mPayHdrMap.get("acct_code__bal"));
				lstrSundrybal.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
				lstrSundrybal.put("curr_code",mPayHdrMap.get("curr_code__bc"));
				lstrSundrybal.put("exch_rate",mPayHdrMap.get("exch_rate__bc"));
				lstrSundrybal.put("dr_amt",0.0);
				lstrSundrybal.put("cr_amt",mPayHdrMap.get("bank_charges"));
				lstrSundrybal.put("adv_amt",0.0);
				lstrSundrybal.put("contact_code"," ");

				errString = finCommon.gbf_sundrybal_upd(lstrSundrybal,conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 1816:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}

				lstrBanktranlog.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrBanktranlog.put("tran_ser","M-PAY");
				lstrBanktranlog.put("tran_no",mPayHdrMap.get("tran_id"));
				lstrBanktranlog.put("bank_code",mPayHdrMap.get("bank_code"));
				// The separate bank log row for the charges has a blank ref_no.
				lstrBanktranlog.put("ref_no","");
				lstrBanktranlog.put("ref_date",mPayHdrMap.get("ref_date"));
				lstrBanktranlog.put("ref_mode",mPayHdrMap.get("pay_mode"));
				lstrBanktranlog.put("amount",mPayHdrMap.get("bank_charges"));
				lstrBanktranlog.put("tran_type","P");
				lstrBanktranlog.put("site_code",mPayHdrMap.get("site_code"));
				lstrBanktranlog.put("acct_code",mPayHdrMap.get("acct_code__bal"));
				lstrBanktranlog.put("cctr_code",mPayHdrMap.get("cctr_code__bal"));
				lstrBanktranlog.put("sundry_type",mPayHdrMap.get("sundry_type"));
				lstrBanktranlog.put("sundry_code",mPayHdrMap.get("sundry_code"));
				lstrBanktranlog.put("remarks",mPayHdrMap.get("remarks"));
				lstrBanktranlog.put("due_date",mPayHdrMap.get("tran_date"));
				lstrBanktranlog.put("exch_rate",mPayHdrMap.get("exch_rate__bc"));

				errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
				BaseLogger.log("3", getUserInfo(), null, "@V@ errString 1076:- ["+errString+"]");
				if(errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}

			// A header not yet marked Y is confirmed with the current time and the approver's
			// employee code from xtraParams, and a submitted workflow status S becomes C.
			lsConfirm = mPayHdrMap.get("confirmed").toString();
			BaseLogger.log("3", getUserInfo(), null, "@V@ lsConfirm 1866:- ["+lsConfirm+"]");

			if(!"Y".equalsIgnoreCase(lsConfirm))
			{
				sql = "update misc_payment set confirmed = 'Y', conf_date = ?,emp_code__aprv =? where tran_id =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp( 1,new Timestamp(System.currentTimeMillis()));
				pstmt.setString( 2,loginEmpCode);
				pstmt.setString( 3,lsTranId);
				int updCnt1 = pstmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "@V@ updCnt 1095:- ["+updCnt1+"]");
				closeRsPstmt(rs, pstmt);

				lsWfStatus = mPayHdrMap.get("wf_status").toString();
				if("S".equalsIgnoreCase(lsWfStatus)){
					sql = "update misc_payment set wf_status = 'C' where tran_id =? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString( 1,lsTranId);
					int updCnt2 = pstmt.executeUpdate();
					BaseLogger.log("3", getUserInfo(), null, "@V@ updCnt 1105:- ["+updCnt2+"]");
					closeRsPstmt(rs, pstmt);
				}
			}
			// EDI export of the confirmed transaction through batch load
			sql="select edi_option from transetup where tran_window = 'w_misc_pay'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				lsEdiOption = rs.getInt(1);
			}
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", getUserInfo(), null, "@V@ lsEdiOption :-["+lsEdiOption+"]");
			// edi_option 0, or no transetup row, skips export. A SUCCESS from the batch load
			// clears the result; option 2 returns it at once, other positive options return early
			// only on SUCCESS and otherwise still return the batch load result at the end.
			if (lsEdiOption > 0)
			{ 
				if (lsEdiOption == 2)
				{
					// The transaction is rendered as XML for window w_misc_pay keyed by tran_id,
					// parsed into a DOM and handed to the batch load on the same connection.
					CreateRCPXML createRCPXML	=new CreateRCPXML("w_misc_pay","tran_id");
					dataStr	= createRCPXML.getTranXML(lsTranId, conn);
					BaseLogger.log("3", getUserInfo(), null, "dataStr 1273=[ " + dataStr + "]");
					Document ediDataDom	= genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad	=new E12CreateBatchLoadEjb();
					errString	=e12CreateBatchLoad.createBatchLoad(ediDataDom,"w_misc_pay","0", xtraParams, conn);
					createRCPXML	=null;
					e12CreateBatchLoad	= null;
					if(errString	!=null && ("SUCCESS").equals(errString) )
					{       
						BaseLogger.log("3", getUserInfo(), null, "retString from batchload = [" + errString + "]");
						errString = "";
					}
					// The option 2 result goes back through gbfPostMiscPay as this method's
					// message. A batch load message other than SUCCESS therefore counts as an
					// error and stops line posting.
					return errString;
				} 
				else
				{
					CreateRCPXML createRCPXML	=new CreateRCPXML("w_misc_pay","tran_id");
					dataStr	= createRCPXML.getTranXML(lsTranId, conn);
					BaseLogger.log("3", getUserInfo(), null, "dataStr 1273=[ " + dataStr + "]");
					Document ediDataDom	= genericUtility.parseString(dataStr);
					E12CreateBatchLoadEjb e12CreateBatchLoad	=new E12CreateBatchLoadEjb();
					errString	=e12CreateBatchLoad.createBatchLoad(ediDataDom,"w_misc_pay","0", xtraParams, conn);
					createRCPXML	=null;
					e12CreateBatchLoad	= null;
					if (errString	!=null && "SUCCESS".equals(errString))
					{       
						BaseLogger.log("3", getUserInfo(), null, "retString from batchload = ["+ errString + "]");
						errString = "";
						return errString;
					}
					else
					{
						BaseLogger.log("3", getUserInfo(), null, "retString from batchload = 1157["+ errString + "]");
					}
				}
			}

		} catch(NumberFormatException  e) {
			e.printStackTrace();
			throw new ITMException(e);
		}catch (RemoteException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (ITMException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ITMException(e);
		}catch(Exception e){
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}

	/**
	 * Counts the active, confirmed bank records of a party, choosing the table by sundry type: S
	 * supplier, C customer, T transporter, L loan party and P sales person. Any other type returns
	 * 0.
	 */
	private int gbfCheckSundrybankDet(String lsSundryType, String lsSundryCode, String lsBank, Connection conn) throws ITMException {
		int returnCnt = 0;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if("S".equalsIgnoreCase(lsSundryType))
			{
				sql = "select count(1) as ll_count from supplier_bank where supp_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSundryCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					returnCnt = rs.getInt("ll_count");
				}
				closeRsPstmt(rs, pstmt);
			}
			else if ("C".equalsIgnoreCase(lsSundryType))
			{
				sql = "select count(1) as ll_count from customer_bank where cust_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSundryCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					returnCnt = rs.getInt("ll_count");
				}
				closeRsPstmt(rs, pstmt);
			}
			else if ("T".equalsIgnoreCase(lsSundryType))
			{
				sql = "select count(1) as ll_count from transporter_bank where tran_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSundryCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					returnCnt = rs.getInt("ll_count");
				}
				closeRsPstmt(rs, pstmt);
			}
			else if ("L".equalsIgnoreCase(lsSundryType))
			{
				sql = "select count(1) as ll_count from loanparty_bank where party_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSundryCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					returnCnt = rs.getInt("ll_count");
				}
				closeRsPstmt(rs, pstmt);
			}
			else if ("P".equalsIgnoreCase(lsSundryType))
			{
				sql = "select count(1) as ll_count from sales_pers_bank where sales_pers =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, lsSundryCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					returnCnt = rs.getInt("ll_count");
				}
				closeRsPstmt(rs, pstmt);
			}
		} catch (ITMException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		return returnCnt;
	}

	/**
	 * Closes the result set first, then the statement, skipping nulls. Assigning null changes only
	 * the parameters, so callers still hold the closed objects and may close them again.
	 */
	private void closeRsPstmt(ResultSet rs, PreparedStatement pstmt) throws ITMException {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
	}

	/**
	 * Returns the trimmed string, or "" for a null or blank value. For example, "  AB " gives "AB"
	 * and "   " gives "".
	 */
	private Object checkNull(String stringVal) {
		if(stringVal != null && stringVal.trim().length() > 0)
		{
			stringVal = stringVal.trim();
		}
		else
		{
			stringVal = "";
		}
		return stringVal;
	}
}
