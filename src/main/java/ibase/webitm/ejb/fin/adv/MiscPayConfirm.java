/*
 * Confirms one miscellaneous payment and posts it to the ledgers on a single JDBC connection.
 * confirm reads the misc_payment header and stops if it is not flagged N. For open-workflow rows
 * it then checks pay modes, reference numbers, the supplier's default mode, voucher balances and
 * STAN codes over the misc_paydet rows. It then calls gbfRetrieveMiscPay, which locks the row,
 * checks the bank balance and routes posting either to PostSuppPay (pay_type P) or to
 * gbfPostMiscPay. gbfPostMiscPay calls gbfPostMiscPayhdr and then gbfPostMiscPaydet, and only
 * after both succeed flags the header confirmed. Business failures come back as a non-empty
 * message text, and exceptions are wrapped in ITMException; when confirm opened the connection
 * itself, it commits only on a result containing CONFSUCCES.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.adm.AdmCommon;
import ibase.webitm.ejb.dis.DistCommon;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.adm.adv.LoanChk;
import ibase.webitm.ejb.sys.CreateRCPXML;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import org.w3c.dom.Document;

/**
 * Stateless EJB action handler; the helper objects below are created once per bean instance and
 * shared by every method of the class.
 */
@Stateless
public class MiscPayConfirm extends ActionHandlerEJB{
	/**
	 * Helpers reached by all methods for date formats, xtraParams parsing, financial parameters,
	 * environment values, error message lookup and date arithmetic, so no method builds its own.
	 */
	E12GenericUtility genericUtility= new E12GenericUtility();
	FinCommon finCommon =new FinCommon();
	DistCommon distCommon = new DistCommon();
	AdmCommon admCommon = new AdmCommon();
	CommonConstants commonConstants = new CommonConstants();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	UtilMethods utilMethods = new UtilMethods();
	/**
	 * Entry point for callers without a connection: passing null makes the four-argument overload
	 * open, commit or roll back, and close its own connection. Any Exception raised there,
	 * including the ITMException it rethrows, is logged and turned into the plain string ERROR
	 * instead of propagating.
	 */
	public String confirm(String tranID, String xtraParams, String forcedFlag)throws RemoteException, ITMException 
	{
		BaseLogger.log("3", getUserInfo(), null,"In confirm tranID["+tranID +"]");
		String retString = "";
		Connection conn = null;
		try
		{
			retString = confirm(tranID, xtraParams, forcedFlag, conn);
		}catch (Exception e) 
		{
			retString = "ERROR";
			BaseLogger.log("3", getUserInfo(), null,"Exception in [MiscPayConfirm] "+e.getMessage());
		}
		return retString;
	}
	/**
	 * Validates and confirms the transaction on the given connection and returns a message text:
	 * the CONFSUCCES text when posting completes, or the first error message met. With a non-null
	 * connection the caller owns commit and close; with null a local one is opened and finalised
	 * in the finally block.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)  throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "MiscPayConfirm confirm method Called..........");
		PreparedStatement pstmt = null, pstmt2 = null;
		ResultSet rs = null,rs2 = null ;
		String sql = "";
		String confirmed = "", bankCode = "", siteCode="", refNo="", payMode ="", sundryType="", sundryCode = "", lsWfStatus = "",winName="", ledgPostConf = "", payModRefval = "", supPayMode = "";
		String sundryTypeDet = "", stanCode = "", sundryCodeDet = "", vouchNo = "", tranSer = "", lsStanCode ="" ;
		String bankCodeAcct = "", ifscCode = "", errString = "", bnkServStanReq = "";
		double netAmt = 0, payDetamt = 0, payAmt = 0, totAmt = 0, adjAmt = 0;
		double holdAmt = 0;
		Timestamp tranDate = null, toDayDate = null;
		int llCntSundryBankDet = 0, llCount = 0, count = 0;
		boolean isLocalConn = false, lbPayMode = false;
		List<String> payModRefvalList = null;
		try
		{
			// isLocalConn records ownership, so the finally block commits, rolls back and closes
			// only a connection that was opened here.
			if (conn == null)
			{
				conn = getConnection(); 
				isLocalConn = true;
			}
			BaseLogger.log("3", getUserInfo(), null, "xtraParams["+xtraParams+"]tranId["+tranId+"]");
			// A NULL wf_status is mapped to O in SQL, so the open-workflow test further down
			// treats a transaction never sent to workflow as open. If no row matches tranId every
			// field stays empty, and the blank confirmed flag is then rejected by the next test.
			sql = "select confirmed, bank_code, site_code, tran_date, net_amt ,"
					+ "ref_no ,pay_mode,sundry_type,sundry_code, case when wf_status is null then 'O' else wf_status end as ls_wf_status "
					+ "from misc_payment where tran_id =?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				confirmed = checkNull(rs.getString("confirmed"));
				bankCode = checkNull(rs.getString("bank_code"));
				siteCode = checkNull(rs.getString("site_code"));
				tranDate = rs.getTimestamp("tran_date");
				netAmt = rs.getDouble("net_amt");
				refNo = checkNull(rs.getString("ref_no"));
				payMode = checkNull(rs.getString("pay_mode"));
				sundryType = checkNull(rs.getString("sundry_type"));
				sundryCode = checkNull(rs.getString("sundry_code"));
				lsWfStatus = checkNull(rs.getString("ls_wf_status"));
			}
			closeRsPstmt(rs, pstmt);
			BaseLogger.log("3", getUserInfo(), null, "110@ confirmed["+confirmed+"]bankCode["+bankCode+"]siteCode["+siteCode+"]tranDate["+tranDate+"]netAmt["+netAmt+"]"
					+ "refNo["+refNo+"]payMode["+payMode+"]sundryType["+sundryType+"]sundryCode["+sundryCode+"]lsWfStatus["+lsWfStatus+"]");
			// Only a header whose confirmed flag is N, in any case, goes on; a blank or Y flag
			// returns the VTMCONF1 message before anything is written.
			if(confirmed == null || !"N".equalsIgnoreCase(confirmed))
			{
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn); //Already confirmed
				return errString;
			} 
			winName = "W_MISC_PAY";
			Date toDay = new Date();
			toDayDate = new java.sql.Timestamp(toDay.getTime());
			// The stored window name is upper-cased before comparison, so W_MISC_PAY matches
			// however it is cased in transetup; no matching row at all returns VTSEQ and stops the
			// confirmation.
			sql = "select ledg_post_conf from transetup where upper(tran_window) = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, winName);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				ledgPostConf =  checkNull(rs.getString("ledg_post_conf"));
			}
			else
			{
				errString = itmDBAccessEJB.getErrorString("","VTSEQ","","",conn); //Window name does not match with any transactions
				closeRsPstmt(rs, pstmt);
				return errString;
			}
			closeRsPstmt(rs, pstmt);
			// When ledg_post_conf is Y the header date is replaced with the current timestamp,
			// date and time included, and written back before any other check. gbfRetrieveMiscPay
			// re-reads the header later, so all postings then use the confirmation moment as
			// tran_date.
			if("Y".equalsIgnoreCase(ledgPostConf) && tranDate != toDayDate)
			{
				tranDate = toDayDate;
				sql = "update misc_payment set tran_date = ? where tran_id =?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, tranDate);
				pstmt.setString(2, tranId);
				int updCnt=pstmt.executeUpdate();
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				BaseLogger.log("3", getUserInfo(), null,"@V@ updCnt :- ["+updCnt+"]tranDate["+tranDate+"]tranId["+tranId+"]");
			}
			// PAY_MOD_REFVAL holds a comma-separated list of pay modes; blank or NULLFOUND means
			// no mode is listed. The split does not trim, so a value of N, W yields the entry ' W'
			// and pay mode W would not match. lbPayMode then gates the bank-detail,
			// reference-number, voucher-balance and STAN rules below.
			payModRefval = finCommon.getFinparams("999999","PAY_MOD_REFVAL",conn); //Payment Mode Reference Value
			if (payModRefval != null && payModRefval.trim().length() > 0 && !"NULLFOUND".equalsIgnoreCase(payModRefval))
			{
				payModRefvalList = new ArrayList<>(Arrays.asList(payModRefval.split(",")));
				if (payModRefvalList.contains(payMode))
				{
					lbPayMode = true;
				}
			}
			// The whole validation block runs only for open-workflow rows; a header with any other
			// wf_status skips every check below and goes straight to posting.
			if ("O".equalsIgnoreCase(lsWfStatus) && "N".equalsIgnoreCase(confirmed))
			{
				BaseLogger.log("3", getUserInfo(), null, "168@ lbPayMode["+lbPayMode+"]");
				if (lbPayMode==true)//Check existence of sundry_bank_det for the Sundry Code and Default Bank
				{
					// Pay mode N needs exactly one active bank row for the party: the first count,
					// with the header bank, must be at least one or VMSBDNODEF is returned, and
					// the second, with no bank code, must not exceed one or VMSBDMLDEF is
					// returned. Both counts come from gbfCheckSundrybankDet.
					if ("N".equalsIgnoreCase(payMode))
					{
						llCntSundryBankDet = gbfCheckSundrybankDet(sundryType, sundryCode, bankCode, conn);
						BaseLogger.log("3", getUserInfo(), null, "175@ llCntSundryBankDet["+llCntSundryBankDet+"]");
						if (llCntSundryBankDet<=0)
						{
							errString = itmDBAccessEJB.getErrorString("","VMSBDNODEF","","",conn);
							return errString;
						}
						//Check not more than one default Bank for the Sundry Code in sundry_bank_det.
						llCntSundryBankDet = gbfCheckSundrybankDet(sundryType, sundryCode, "", conn);
						BaseLogger.log("3", getUserInfo(), null, "182@ llCntSundryBankDet["+llCntSundryBankDet+"]");
						if (llCntSundryBankDet>1)
						{
							errString = itmDBAccessEJB.getErrorString("","VMSBDMLDEF","","",conn);
							return errString;
						}

					}
					// For listed pay modes the reference number must be blank; any non-blank
					// ref_no returns VTREFNTALW before the cheque duplicate check below is
					// reached.
					if (refNo != null && refNo.trim().length() > 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTREFNTALW","","",conn);
						return errString;
					}
				}
				// For cheque mode Q, another misc_payment with the same ref_no on the same bank
				// counts as a duplicate. The current tran_id is excluded, so the transaction's own
				// number is not counted. Example: one other row with the same number and bank
				// gives llCount 1 and VTDUPRNO.
				if(refNo != null && refNo.trim().length() > 0 && "Q".equalsIgnoreCase(payMode.trim()))
				{
					sql = "select count(*) as ll_count " +" from misc_payment where tran_id <> ? and ref_no = ? and bank_code = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					pstmt.setString(2, refNo);
					pstmt.setString(3, bankCode);
					rs = pstmt.executeQuery();
					if (rs.next())
					{
						llCount = rs.getInt("ll_count");
					}
					closeRsPstmt(rs, pstmt);
					BaseLogger.log("3", getUserInfo(), null, "llCount["+llCount+"]");
					if(llCount > 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTDUPRNO","","",conn);
						return errString;
					}
				}
				// For supplier parties (S), a supplier whose default pay_mode is N forces this
				// transaction to use N too, compared without regard to case. Suppliers with any
				// other default, or with no supplier row, are not restricted here.
				if("S".equalsIgnoreCase(sundryType))
				{
					sql = "select pay_mode from SUPPLIER where supp_code=?";
					pstmt=conn.prepareStatement(sql);
					pstmt.setString(1,sundryCode);
					rs=pstmt.executeQuery();
					if(rs.next())
					{
						supPayMode=checkNull(rs.getString("pay_mode"));
					}
					closeRsPstmt(rs, pstmt);
					if("N".equalsIgnoreCase(supPayMode) && ! supPayMode.equalsIgnoreCase(payMode))
					{
						errString = itmDBAccessEJB.getErrorString("","VTPYMDDIFF","","",conn); //Payment mode is different than supplier's default payment mode.
						return errString;
					}
				}
				// Each detail row is checked on its own. pstmt2 and rs2 stay open across this loop
				// while pstmt and rs are reused for the inner queries, so every inner query closes
				// its own statement before the next row is read.
				sql = "select sundry_type,stan_code,sundry_code,vouch_no,tran_ser,pay_amt from misc_paydet where tran_id = ?";
				pstmt2 = conn.prepareStatement(sql);
				pstmt2.setString(1, tranId);
				rs2 = pstmt2.executeQuery();
				while(rs2.next())
				{
					sundryTypeDet =  checkNull(rs2.getString("sundry_type"));
					stanCode =  checkNull(rs2.getString("stan_code"));
					sundryCodeDet =  checkNull(rs2.getString("sundry_code"));
					vouchNo = checkNull(rs2.getString("vouch_no"));
					tranSer = checkNull(rs2.getString("tran_ser"));
					payDetamt = rs2.getDouble("pay_amt");
					BaseLogger.log("3", getUserInfo(), null,"252@"+"sundryTypeDet["+sundryTypeDet+"]stanCode["+stanCode+"]sundryCodeDet["+sundryCodeDet+"]vouchNo["+vouchNo +"]"
							+ "tranSer["+tranSer+"]payDetamt["+payDetamt+"]");
					BaseLogger.log("3", getUserInfo(), null, "258@ lbPayMode["+lbPayMode+"]");
					
					if (lbPayMode==true)
					{
						//Balance of the voucher less the amounts of other unconfirmed payments must cover this detail's amount
						sql = "select sum(case when b.pay_amt is null then 0 else b.pay_amt end) as lc_pay_amt " 
								+ "from misc_payment a,misc_paydet b where a.tran_id=b.tran_id and wf_status='S' AND CONFIRMED='N' "
								+ "and b.tran_id <> ? and b.VOUCH_NO = ? and b.tran_ser = ? ";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tranId);
						pstmt.setString(2, vouchNo);
						pstmt.setString(3, tranSer);
						rs = pstmt.executeQuery();
						if (rs.next())
						{
							// SUM over no rows yields NULL, which getDouble reads as 0, so a
							// voucher with no competing submitted payments leaves payAmt at 0 for
							// this row.
							payAmt = rs.getDouble("lc_pay_amt");
						}
						closeRsPstmt(rs, pstmt);
						BaseLogger.log("3", getUserInfo(), null,"267@ payAmt["+payAmt+"]");
						if (String.valueOf(payAmt) == null) payAmt = 48;
						
						sql= "SELECT tot_amt , adj_amt ,hold_amt from misc_payables where tran_ser = ?  and ref_no = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tranSer);
						pstmt.setString(2, vouchNo);
						rs = pstmt.executeQuery();
						// Every misc_payables row for this series and voucher is tested, and the
						// first one short of funds stops the confirmation. Example: tot 1000, adj
						// 600, hold 100 and 200 pending elsewhere leave 100 free, so a row paying
						// 150 returns VTBAL1 while one paying 100 passes.
						while(rs.next())
						{
							totAmt = rs.getDouble("tot_amt");
							adjAmt = rs.getDouble("adj_amt");
							holdAmt = rs.getDouble("hold_amt");
							BaseLogger.log("3", getUserInfo(), null,"284@ totAmt["+totAmt+"]adjAmt["+adjAmt+"]holdAmt["+holdAmt+"]");
							if(totAmt - adjAmt - holdAmt - payAmt < payDetamt)
							{
								errString = itmDBAccessEJB.getErrorString("","VTBAL1","","",conn); //Balance for this voucher number is less than.
								return errString;
							}
						}
						closeRsPstmt(rs, pstmt);
						//All detail rows of this transaction must carry the same STAN code
						if("W".equalsIgnoreCase(payMode) || "N".equalsIgnoreCase(payMode))
						{
							// Compares the current row's stan_code with that of every detail row
							// of the same transaction, itself included, after trimming and
							// ignoring case; the first mismatch returns VTSTNCDDPL. Because this
							// runs inside the outer loop, the full scan repeats for each detail
							// row of a W or N payment.
							sql="select stan_code from misc_paydet where tran_id =?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, tranId);
							rs = pstmt.executeQuery();
							while (rs.next())
							{
								lsStanCode = checkNull(rs.getString("stan_code"));
								BaseLogger.log("3", getUserInfo(), null,"lsStanCode["+lsStanCode+"]stanCode["+stanCode+"]");
								if (!stanCode.trim().equalsIgnoreCase(lsStanCode.trim()))
								{
									errString = itmDBAccessEJB.getErrorString("","VTSTNCDDPL","","", conn);
									return errString;
								}
							}
							closeRsPstmt(rs, pstmt);
						}
					}
					//Check for STAN Code is available for the Bank
					if("T".equalsIgnoreCase(payMode) && "E".equalsIgnoreCase(sundryTypeDet))
					{
						// For transfer mode T paid to an employee party (E), the bank's
						// bnk_serv_stan_req setting decides whether the STAN code must be
						// registered for that bank. A missing bank row or blank setting is treated
						// as Y, so the check applies by default.
						sql = "select bnk_serv_stan_req from bank where bank_code = ? ";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, bankCode);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							bnkServStanReq = checkNull(rs.getString("bnk_serv_stan_req"));
						}
						closeRsPstmt(rs, pstmt);
						BaseLogger.log("3", getUserInfo(), null,"bnkServStanReq["+bnkServStanReq+"]");
						if (bnkServStanReq == null || bnkServStanReq.trim().length() == 0) 
						{
							bnkServStanReq = "Y";
						}
						if ("Y".equalsIgnoreCase(bnkServStanReq))
						{
							// A blank stan_code skips the registration lookup; only a supplied
							// code has to appear in bank_stan_serv for this bank, and an
							// unregistered one returns VTINBNKSTN.
							if(stanCode.trim().length() > 0)
							{
								sql = "select count(1) as ll_count from bank_stan_serv where bank_code = ? and stan_code = ?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1, bankCode);
								pstmt.setString(2, stanCode);
								rs = pstmt.executeQuery();
								if (rs.next())
								{
									count = rs.getInt("ll_count");
								}
								closeRsPstmt(rs, pstmt);
								BaseLogger.log("3", getUserInfo(), null, "count["+count+"]");
								if(count == 0)
								{
									errString = itmDBAccessEJB.getErrorString("","VTINBNKSTN","","",conn);
									return errString;
								}
							}
						}

						// Reads the employee's bank account and IFSC, using the detail row's
						// sundry code as emp_code, and writes them to the log.
						sql="select bank_acct,ifsc from employee where emp_code = ?";
						pstmt=conn.prepareStatement(sql);
						pstmt.setString(1,sundryCodeDet);
						rs=pstmt.executeQuery();
						if(rs.next())
						{
							bankCodeAcct = checkNull(rs.getString("bank_acct"));
							ifscCode = checkNull(rs.getString("ifsc"));
						}
						closeRsPstmt(rs, pstmt);
						BaseLogger.log("3", getUserInfo(), null,"bankCodeAcct["+bankCodeAcct+"]ifscCode["+ifscCode+"]");
					}
				}
				// Closing the detail cursor here ends the validation phase once all rows have
				// passed; an early return inside the loop leaves rs2 and pstmt2 for the finally
				// block to close.
				closeRsPstmt(rs2, pstmt2);
			}
			// Posting runs whether or not the validation block above ran. Its message is returned
			// unchanged, and the finally block decides between commit and rollback by looking for
			// CONFSUCCES in it.
			errString = gbfRetrieveMiscPay(tranId, siteCode, conn, xtraParams);
			if (errString!=null && errString.trim().length()>0 ) return errString;
			BaseLogger.log("3", getUserInfo(), null,"@V@ errString in confirm:- ["+errString+"]");
			return errString;
		}catch (Exception e) {
			// Any exception rolls the connection back here, even one supplied by the caller,
			// before being rethrown as ITMException; the finally block still runs after this.
			BaseLogger.log("3", getUserInfo(), null,"Exception inside MiscPayConfirm==>"+e.getMessage());
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();
			try 
			{
				conn.rollback();
			}
			catch (Exception ex) 
			{
				BaseLogger.log("3", getUserInfo(), null,"@V@ Exception while rollbacking222.......");
			}
			throw new ITMException(e);
		}
	finally 
	{
		try {
			// A commit needs both a result text containing CONFSUCCES and a locally opened
			// connection; any other non-empty result rolls a local connection back. A
			// caller-supplied connection is never committed or closed in this method.
			if (errString != null && errString.trim().length()>0)     
			{
				if (errString.indexOf("CONFSUCCES") > -1)
				{
					if(isLocalConn)
					{
						BaseLogger.log("3", getUserInfo(), null, "@V@ Transaction commited111.............from MiscPayConfirm");
						conn.commit();
						conn.close();
					}
				}
				else
				{
					if(isLocalConn)
					{
						BaseLogger.log("3", getUserInfo(), null,"@V@ CONNECTION Rollbacking..........MiscPayConfirm");
						conn.rollback();
						conn.close();
						BaseLogger.log("3", getUserInfo(), null,"@V@ CONNECTION Rollback...........MiscPayConfirm");
					}
				}
			}
			// Cursors and statements are closed last. An exception during this cleanup is wrapped
			// and thrown from the finally block, which replaces whatever the method was about to
			// return.
			if ( rs != null )
			{
				rs.close();
				rs = null;
			}
			if ( rs2 != null )
			{
				rs2.close();
				rs2 = null;
			}
			if ( pstmt2 != null )
			{
				pstmt2.close();
				pstmt2 = null;
			}
		    if (pstmt != null) 
	        {
	            pstmt.close();
	            pstmt = null;
	        }
		    if(isLocalConn)
		       {
			    conn.close();
		       }
			}
			catch (Exception e) 
	        {
				BaseLogger.log("3", getUserInfo(), null,"Exception in confirm finally >>>>> " + e);
				e.printStackTrace();
				throw new ITMException(e);
	        }
	}
	}


	/**
	 * Locks the header row, reruns the amount and bank-balance checks, and posts the transaction
	 * through one of two routes. Returns the CONFSUCCES text on success or the first error
	 * message. It re-reads the header instead of using confirm's values, so it sees any tran_date
	 * that confirm has just overwritten.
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
			// PostSuppPay handles the pay_type P route; it is created for each call and given the
			// same connection, so its writes share this transaction.
			PostSuppPay postsupppay = new PostSuppPay();

			today = new Timestamp(System.currentTimeMillis());

			SimpleDateFormat sdf = new SimpleDateFormat(
					this.genericUtility.getDBDateFormat());
			tranDate = Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");
			BaseLogger.log("3", getUserInfo(), null,
					"479@ tranId[" + tranId + "]" + "tranDate[" + tranDate
							+ "]");

			// The range from tranId to tranId selects only that id, and only while it is still
			// unconfirmed at the header's site. If nothing matches, the loop is skipped and the
			// CONFSUCCES text is still requested at the end.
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

			// Each selected id is locked, checked and posted in turn; the header and detail maps
			// and lists are created outside the loop and filled inside it.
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
					// The lock syntax follows CommonConstants.DB_NAME: FOR UPDATE for db2 and
					// mysql, an UPDLOCK hint for mssql, and FOR UPDATE NOWAIT otherwise, so on the
					// default branch a second session confirming the same row gets an error at
					// once instead of waiting.
					sql = "select tran_id, bank_code, net_amt, site_code, tran_date, pay_type from misc_payment where tran_id = ? for update nowait";
				}

				// The locked row supplies bank, amount, site, date and pay_type for the rest of
				// this iteration; the lock lasts until the caller commits or rolls back.
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranIDMiscPay);
				rs = pstmt.executeQuery();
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

				// Sums the detail pay amounts; with no detail rows SUM is NULL and getDouble
				// returns 0, which passes the test below. Only a negative total returns VTAMTMIS1,
				// e.g. details of 500 and -700 give -200.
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

				if (totAmt < 0.0D) {
					errString = itmDBAccessEJB.getErrorString("", "VTAMTMIS1",
							"", "", conn);
					return errString;
				}

				// IGNORE_WARNINGS counts as N when unset, blank or NULLFOUND. With N,
				// finCommon.gbfBalChk checks the bank for this site and date against net_amt, and
				// a non-empty result stops the confirmation. Any other value skips that balance
				// check.
				ignoreWarnings = this.finCommon.getFinparams("999999",
						"IGNORE_WARNINGS", conn);
				if ((ignoreWarnings == null)
						|| (ignoreWarnings.trim().length() == 0)
						|| ("NULLFOUND".equalsIgnoreCase(ignoreWarnings.trim())))
					ignoreWarnings = "N";
				if (ignoreWarnings.equalsIgnoreCase("N")) {
					errString = this.finCommon.gbfBalChk(bankCode, siteCode,
							tranDate, netAmt, conn);
					if ((errString != null) && (errString.trim().length() > 0)) {
						return errString;
					}

				}

				// pay_type P takes the supplier-payment route through PostSuppPay with its own
				// header and detail maps; every other pay_type goes through gbfPostMiscPay. The
				// two routes read somewhat different column sets into their maps.
				if ("P".equalsIgnoreCase(payType)) {
					// The (+) on site_code__bill makes the billing site an outer join, so a header
					// without one still returns a row. The inner joins to bank, the main site and
					// accounts mean a header missing any of those codes returns no row and leaves
					// the map empty.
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
					// This route closes the cursor and statement directly instead of through
					// closeRsPstmt, with the same effect.
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					
					// tranId is replaced by the id read back from the header map; the detail query
					// and the PostSuppPay call both use that value.
					tranId = (String) ldsHdrSuppPay.get("tran_id");
					BaseLogger.log("3", getUserInfo(), null, "@V@ ldsHdrSuppPay["
							+ ldsHdrSuppPay.toString() + "]" + "tranId[" + tranId
							+ "]");

					// The inner join to misc_payables on series and voucher number drops any
					// detail row without a matching payable from the posting list. accounts is
					// outer-joined, so an unknown payable account keeps the row.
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

					// PostSuppPay receives the header map, the detail list, xtraParams and the
					// shared connection; its message is kept in errString and checked after the
					// loop.
					errString = postsupppay
							.gbfPostSuppPay(tranId, ldsHdrSuppPay,
									ldsDetSuppPayList, xtraParams, conn);

					BaseLogger.log("3", getUserInfo(), null, "@V@ errString 701:- ["
							+ errString + "]");
					
				} else {

					// Same header columns as the P route plus workflow, submission and audit
					// fields, and chq_amt worked out in SQL as net_amt__bc plus bank_charges times
					// exch_rate__bc, e.g. 1000 + 10 × 1.0 = 1010. The inner joins to bank, site
					// and accounts drop the header if any of its codes has no match.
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
						mPayHdrMap.put("discount_amt", rs.getDouble("discount_amt"));
					}
					closeRsPstmt(rs, pstmt);
					
					// tranId again comes from the map just filled, so the detail query below and
					// gbfPostMiscPay run against the id that was actually read.
					tranId = (String) mPayHdrMap.get("tran_id");

					BaseLogger.log("3", getUserInfo(), null, "@V@ mPayHdrMap.size :- ["
							+ mPayHdrMap.toString() + "]" + "tranId["+tranId+"]");

					// Detail rows join misc_payables on series and voucher number and outer-join
					// accounts, the same filter as the P route. With no ORDER BY, the list order
					// is whatever the database returns.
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
						// vouch_no is stored without checkNull here, unlike the P route, so a NULL
						// voucher number reaches the map as null.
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
						mPayDetMap.put("discount_amt", rs.getDouble("discount_amt"));
						mPayDetList.add(mPayDetMap);
						BaseLogger.log("3", getUserInfo(), null,
								"@V@ mPayDetList 838:-[" + mPayDetList.toString() + "]");

					}
					closeRsPstmt(rs, pstmt);
					
					// gbfPostMiscPay writes the header and detail postings and sets the confirmed
					// flag. Its message replaces errString, which is checked only after the loop
					// ends.
					errString = gbfPostMiscPay(tranId, mPayHdrMap, mPayDetList,conn, xtraParams);
					BaseLogger.log("3", getUserInfo(), null,
							"@V@ errString return afteer gbfPostMiscPay 843:- ["+ errString + "]");

				}
			}
			// Any posting message ends here. Otherwise the CONFSUCCES text is fetched and
			// returned, and confirm commits a local connection on seeing it.
			if ((errString != null) && (errString.trim().length() != 0)) {
				return errString;
			}
			errString = itmDBAccessEJB.getErrorString("", "CONFSUCCES", "", "",
					conn);

			return errString;
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,
					"Exception in catch gbfRetrieveMiscPay==>" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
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
 
	
	/**
	 * Runs the header posting, then the detail posting, then an optional GL debit and credit
	 * check, and only after all of them return empty does it mark the header confirmed. A
	 * non-empty message from any step is returned before the confirmed flag is written.
	 */
	private String gbfPostMiscPay(String tranId,HashMap mPayHdrMap,ArrayList<HashMap> mPayDetList,Connection conn,String xtraParams) throws ITMException
	{
		BaseLogger.log("3",getUserInfo(),null,"gbfPostMiscPay called >>>>>>");
		String retString="";
		String sql="";
		String sql1="";
		PreparedStatement pstmt=null;
		PreparedStatement pstmt1=null;
		ResultSet rs=null;
		ResultSet rs1=null;
		String errorCode="";
		String custCode="";
		String siteCode="";
		String remarks="";
		String tranSer="";
		String loginSiteCode="";
		String wfStatus="";
		String confirmed="";
		String todayDate="";
		String postOnline ="";
		String currDateStr="";
		String loginEmpCode="";
		Timestamp tranDate=null;
		Timestamp today=null;
		Timestamp custRefDate=null;
		Timestamp gpDate=null;
		String currCode="";
		String acctCode="";
		String cctrCode="";
		String autoRcp="";
		String bankCode="";
		String recd="";
		String refType="";
		String crTerm="";
		String itemSer="";
		String salesPers="";
		String salesPers1="";
		String salesPers2="";
		String custRefNo="";
		String gpNo="";
		String chgUser="";
		String chgTerm="";
		String invoiceID="";
		double exchRate=0;
		double discount=0;
		double taxAmount=0;
		double custRefAmount=0;
		double amountBc=0;
		double cnt=0;
		int llRows=0;
		SimpleDateFormat sdf = null;
		HashMap<String, String> hashMap = new HashMap<>();
		try
		{
			// tranDate is the current timestamp and later becomes conf_date. chgUser, chgTerm and
			// currDateStr are prepared from xtraParams and the application date format, with
			// chgTerm defaulting to SYSTEM when blank.
			tranDate=new java.sql.Timestamp(System.currentTimeMillis());
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			currDateStr = sdf.format(tranDate);
			
			chgUser = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode"));
			chgTerm= checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId"));
			loginEmpCode=genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginEmpCode");
			
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayHdr---->["+retString+"]"+"tranId["+tranId+"]");
			if(chgTerm== null || chgTerm.trim().length()==0)
			{
				chgTerm ="SYSTEM";
			}
			// The header goes first because it rewrites net_amt and posts the bank side; the
			// detail posting and the GL check after it work on that updated header.
			retString=gbfPostMiscPayhdr(tranId,mPayHdrMap,mPayDetList,conn,xtraParams);
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayHdr---->["+retString+"]");
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
			retString=gbfPostMiscPaydet(tranId,mPayHdrMap,mPayDetList,conn,xtraParams);
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayDet---->["+retString+"]");
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
	
			// With POST_ON_LINE set to Y, finCommon.checkGlTranDrCr runs for series M-PAY and this
			// id after both postings, and a non-empty message stops before confirmation. Any other
			// value skips it.
			postOnline = checkNullAndTrim(finCommon.getFinparams("999999","POST_ON_LINE",conn));
			BaseLogger.log("3", getUserInfo(),null,"PostOnline["+postOnline+"]");
			
			if ("Y".equals(postOnline))
			{
				retString = finCommon.checkGlTranDrCr("M-PAY",tranId, conn);
			}
	
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
			
			//mark misc payment confirmed with current date
			confirmed = ((String)mPayHdrMap.get("confirmed"));
			// The update stamps conf_date with the current timestamp and emp_code__aprv with the
			// login employee from xtraParams. A header map already flagged Y skips both this
			// update and the workflow change.
			if(!("Y".equalsIgnoreCase(confirmed)))
			{
				sql = "update misc_payment set confirmed = 'Y', conf_date = ? ,emp_code__aprv = ?  where tran_id = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1,tranDate);
				pstmt.setString(2,loginEmpCode);
				pstmt.setString(3,tranId);
				pstmt.executeUpdate();
				if(pstmt !=null){
					pstmt.close();
					pstmt = null;
				}
				wfStatus =((String)mPayHdrMap.get("wf_status"));
				// A workflow status of S is moved to C once the confirmation update has run.
				if((retString==null || retString.trim().length()==0) && "S".equalsIgnoreCase(wfStatus))
				{
					sql ="update misc_payment set wf_status = 'C' where tran_id = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,tranId);
					pstmt.executeUpdate();
					if(pstmt !=null){
						pstmt.close();
						pstmt = null;
					}
				}
			}
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(),null,"Exception inside gbfPostMiscPay==>"+e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if(rs != null){
					rs.close();
					rs = null;
				}
				if (pstmt !=null){
					pstmt.close();
					pstmt=null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return retString;
	}
	
	
	





	/**
	 * Posts the bank side of the payment. It recomputes the header net amount from the details and
	 * writes it back. It then records gl_trace, sundry balance and bank transaction log entries
	 * for the bank, discounts, bank charges and exchange difference. Last, it may hand the
	 * transaction to a batch load when edi_option is set. Returns an empty string on success or
	 * the first error message.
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

			// Header exchange rate; a missing map value becomes 0.
			hexchRate = Double.valueOf(mPayHdrMap.get("exch_rate") == null ? "0.00" : mPayHdrMap.get("exch_rate").toString());

			today = new java.sql.Timestamp(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
			tranDate = java.sql.Timestamp.valueOf(sdf.format(today) + " 00:00:00.000");

			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");

			BaseLogger.log("3", getUserInfo(), null, "@@ hexchRate[" + hexchRate + "]" + "tranId[" + tranId + "]" + "loginEmpCode[" + loginEmpCode + "]"
					+ "tranDate[" + tranDate + "]");
			BaseLogger.log("3", getUserInfo(), null, "mPayDetList[" + mPayDetList.toString() + "]");
			BaseLogger.log("3", getUserInfo(), null, "mPayHdrMap[" + mPayHdrMap.toString() + "]");
			// The loop only totals the details. mPayDetMap still holds the last detail row
			// afterwards, and the exchange-difference step below reads it.
			for (ctr = 0; ctr < (mPayDetList.size()); ctr++) {
				mPayDetMap = new HashMap();
				mPayDetMap = mPayDetList.get(ctr);

				// A detail rate that is missing or zero falls back to the header rate, which makes
				// the ratio in the net amount 1.
				exchRate = Double.valueOf(mPayDetMap.get("exch_rate") == null ? "0.00" : mPayDetMap.get("exch_rate").toString());

				if (String.valueOf(exchRate) == null || exchRate == 0) {
					exchRate = hexchRate;
				}

				payAmt = Double.valueOf(mPayDetMap.get("pay_amt") == null ? "0.00" : mPayDetMap.get("pay_amt").toString());

				taxAmt = Double.valueOf(mPayDetMap.get("tax_amt") == null ? "0.00" : mPayDetMap.get("tax_amt").toString());

				discountAmt = Double.valueOf(mPayDetMap.get("discount_amt") == null ? "0.00" : mPayDetMap.get("discount_amt").toString());

				// Each detail adds pay plus tax less discount, scaled from its own rate to the
				// header's. Example: pay 100, tax 18, discount 8 at detail rate 2 with header rate
				// 1 gives (100 + 18 - 8) × 2 = 220; at equal rates it gives 110.
				netAmt = (payAmt + taxAmt - discountAmt) * (exchRate / hexchRate);

				totNetAmt = totNetAmt + netAmt;
				BaseLogger.log("3", getUserInfo(), null, "@@exchRate[" + exchRate + "]" + "payAmt[" + payAmt + "]" + "taxAmt[" + taxAmt + "]"
						+ "discountAmt[" + discountAmt + "]" + "netAmt[" + netAmt + "]" + "totNetAmt[" + totNetAmt + "]");
			}
			payMode = (mPayHdrMap.get("pay_mode") == null) ? "" : mPayHdrMap.get("pay_mode").toString();
			// Counts the detail rows for the log.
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

			// The base-currency amount is the recomputed total times the header rate, e.g. 220 ×
			// 1.5 = 330. Both values overwrite misc_payment before the sign checks, and the write
			// stays in the uncommitted work until the caller commits or rolls back.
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

			// A negative total returns VTAMT1. For tran_type J any positive total returns
			// VTPAYJVAMT, so a J transaction passes only with a total of exactly zero.
			if (totNetAmt < 0) {
				errString = itmDBAccessEJB.getErrorString("", "VTAMT1", "", "", conn);
				return errString;
			}

			tranType = mPayHdrMap.get("tran_type").toString();
			BaseLogger.log("3", getUserInfo(), null, "tranType[" + tranType + "]");

			if ("J".equalsIgnoreCase(tranType.trim()) && totNetAmt > 0) {
				errString = itmDBAccessEJB.getErrorString("", "VTPAYJVAMT", "", "", conn);
				return errString;
			}

			// The first gl_trace entry credits the bank's balance account, with sundry type B and
			// the bank code as sundry code, in the header currency and rate. dr_amt is zero and
			// cr_amt is settled by the bank-charge test below.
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

			// With bank charges present, the credit comes from the stored detail net_pay_amt and
			// bank_charges sums rather than the recomputed total. If the payment and charges share
			// a currency both are credited together, e.g. 990 + 10 = 1000. Otherwise only 990 is
			// credited and lbBchg is set, so the charges are posted later in their own currency.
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

				if (mPayHdrMap.get("curr_code").toString().equalsIgnoreCase((mPayHdrMap.get("curr_code__bc").toString()))) {
					lstrGltrace.put("cr_amt", lcAmt + lcBnkchg);
				} else {
					lstrGltrace.put("cr_amt", lcAmt);
					lbBchg = true;
				}
			} else {
				lstrGltrace.put("cr_amt", totNetAmt);
			}

			// ref_type F, ref_ser M-PAY and ref_id tie each entry in this method to the payment.
			// The same map is reused for every later entry, so a key that an entry does not reset
			// keeps the previous entry's value.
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

			// Discounts are credited once per discount account and cost-centre pair, and a pair
			// whose sum is zero is skipped. The map keeps the bank entry's dates, currency and
			// rate and changes only account, centre, amounts and sundry type, so sundry_code is
			// still the bank code.
			if (Double.valueOf(mPayHdrMap.get("discount_amt") == null ? "0.00" : mPayHdrMap.get("discount_amt").toString()) > 0) {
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
							return errString;
						}
					} // lc_disc_amt <> 0
				}

				closeRsPstmt(rs, pstmt);

			} // disc_amt gt 0

			// The header bank charges are debited to the bank-charge account in the charge
			// currency and rate, against the bank credit posted above.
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

			// A non-zero exchange difference goes to acct_code__cf at rate 1. Positive amounts are
			// credited, and negative ones are debited as their absolute value, e.g. -25 becomes dr
			// 25. A blank header cost centre falls back to cctr_code__ap of the last detail map
			// the total loop read.
			if (Double.valueOf(mPayHdrMap.get("diff_amt__exch") == null ? "0.00" : mPayHdrMap.get("diff_amt__exch").toString()).doubleValue() != 0) {
				lstrGltrace.put("tran_date", mPayHdrMap.get("tran_date"));
				lstrGltrace.put("eff_date", mPayHdrMap.get("ref_date"));
				lstrGltrace.put("fin_entity", mPayHdrMap.get("fin_entity"));
				lstrGltrace.put("site_code", mPayHdrMap.get("site_code"));
				lstrGltrace.put("sundry_type", "O");
				lstrGltrace.put("sundry_code", " ");
				lstrGltrace.put("acct_code", mPayHdrMap.get("acct_code__cf"));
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
			// The bank's sundry balance is credited with the recomputed total, plus the header
			// bank charges only when charges exist and share the payment currency. Example: 1000 +
			// 10 = 1010 in that case, otherwise 1000.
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
			// The bank transaction log entry is of type P for the bank and uses the same amount
			// rule as the sundry balance: total plus charges in the same currency, total alone
			// otherwise. The header pay_mode is recorded as ref_mode.
			lstrBanktranlog.put("tran_ser", "M-PAY");
			lstrBanktranlog.put("tran_no", mPayHdrMap.get("tran_id"));
			lstrBanktranlog.put("bank_code", mPayHdrMap.get("bank_code"));
			lstrBanktranlog.put("ref_no", mPayHdrMap.get("ref_no"));
			lstrBanktranlog.put("ref_date", mPayHdrMap.get("ref_date"));
			lstrBanktranlog.put("ref_mode", mPayHdrMap.get("pay_mode"));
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
			// bankTranLogUpdate also receives xtraParams, unlike the gl_trace and sundry balance
			// helpers; a non-empty result stops the posting.
			errString = finCommon.bankTranLogUpdate(lstrBanktranlog, xtraParams, conn);
			BaseLogger.log("3", getUserInfo(), null, "1377@V@ errString after bankTranLogUpdate called [" + errString + "]");
			if (errString != null && errString.trim().length() > 0) {
				return errString;
			}
			// Only when the charges are in another currency: a second bank credit in curr_code__bc
			// at exch_rate__bc for the header bank_charges, followed by the matching sundry
			// balance and bank log entries, the log entry with a blank ref_no.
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

			// The lowercase window name is compared directly here, unlike the upper() lookup in
			// confirm. edi_option is read as an int, and 0 or no row means no batch load runs.
			sql = "select edi_option from transetup where tran_window = 'w_misc_pay'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				lsEdiOption = rs.getInt("edi_option");
			}
			closeRsPstmt(rs, pstmt);

			BaseLogger.log("3", getUserInfo(), null, "@V@ lsEdiOption :-[" + lsEdiOption + "]");
			if (lsEdiOption > 0) {
				/*
				 * updating the edi option flag values here
				 */
				mPayHdrMap.put("conf_date", tranDate);
				mPayHdrMap.put("emp_code__aprv", loginEmpCode);

				// Option 2 and any other positive option both end up returning the batch load
				// result, cleared on SUCCESS. In the other branch a non-SUCCESS result reaches the
				// final return unchanged.
				if (lsEdiOption == 2) {
					// CreateRCPXML builds the transaction XML for w_misc_pay keyed on tran_id; it
					// is parsed to a DOM and passed to E12CreateBatchLoadEjb.createBatchLoad on
					// the same connection.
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
						errString = "";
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
						errString = "";
						return errString;
					}

					BaseLogger.log("3", getUserInfo(), null, "retString from batchload 1447[" + errString + "]");
				}

			}

		} catch (Exception e) {
			// Exceptions from any posting helper or from the batch load are logged and rethrown as
			// ITMException, which confirm's catch block then answers with a rollback.
			BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfPostMiscPayHdr==>" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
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
		// Without a batch load this returns the last helper message, which is empty when every
		// posting call succeeded.
		return errString;
	}


// Posts each payment detail to gl_trace, sundry balances and misc_payables,
// then posts the reversal entries of the linked misc vouchers.
private String gbfPostMiscPaydet(String tranId,HashMap mPayHdrMap,ArrayList<HashMap> mPayDetList,Connection conn,String xtraParams) throws ITMException
  { 
	  BaseLogger.log("3", getUserInfo(),null,"gbfPostMiscPaydet Called............");
	  String errString="",sql="",admFinLink="",tranSer="",vouchNo="",remarks="",partydocref="",acctCode="",cctrCode="",taxRecoCctr="",tranType="",acctReco="",cctrReco="",sundryType="",status="", lsType="", refNo="",dateInterest="",code="",acctCodeRevr="",cctrCodeRevr="",lsAcctRevr="";
	  String termid = "",userId = "",lineNo = "";
	  String lsTaxRecoAcct = "";
	  Timestamp frDate = null, toDate = null, startRecoDate = null;
	  HashMap mPayDetMap=null,lstrGltrace= new HashMap(),lstrSundrybal = new HashMap();
	  double payAmt=0,discountAmt=0,taxAmt=0,recoAmount=0,totAmt=0,adjAmt=0,lcAmount=0;
	  PreparedStatement pstmt = null,pstmt1=null;
	  ResultSet rs =null,rs1=null;
	  List lsTaxRecoAcctList = null;
	  UserInfoBean userInfo	= null;
	  LoanChk loanchk = new LoanChk();
	  int cnt = 0,cnt1 = 0;
	  try 
	   {
		  // termid and userId come from xtraParams. ADM_FIN_LINK later decides whether payroll
		  // loan vouchers set up loan recovery, and NULLFOUND returns VSENVAR1 before anything is
		  // posted.
		  termid =genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId");
		  userId =genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode");
		  admFinLink = checkNull(admCommon.getEnv("999999","ADM_FIN_LINK",conn));
		  BaseLogger.log("3", getUserInfo(),null,"admFinLink["+admFinLink+"]");
		  if("NULLFOUND".equalsIgnoreCase(admFinLink))
		  {
			  errString = itmDBAccessEJB.getErrorString("", "VSENVAR1", "", "", conn);
			  return errString;
		  }
		  	  
		  // Each detail row goes through the same sequence: payable line, discount line, tax
		  // lines, reco lines, sundry balance, payables adjustment and optional loan setup. The
		  // gl_trace and sundry balance maps are shared across rows and steps, so each step
		  // overwrites only the keys it sets.
		  for(int ctr=0;ctr < mPayDetList.size() ; ctr++)
		  {
			  mPayDetMap = mPayDetList.get(ctr);
				  tranSer = mPayDetMap.get("tran_ser").toString();
			 	  vouchNo = mPayDetMap.get("vouch_no").toString();
				  BaseLogger.log("3", getUserInfo(),null,"tranSer["+tranSer+"]vouchNo["+vouchNo+"]");
				  
				  //gl_trace--PAYABLE A/C
				  lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
				  lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
				  lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
				  lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
				  lstrGltrace.put("sundry_type",mPayDetMap.get("sundry_type"));
				  lstrGltrace.put("sundry_code",mPayDetMap.get("sundry_code"));
				  lstrGltrace.put("acct_code",mPayDetMap.get("acct_code__ap"));
				  lstrGltrace.put("cctr_code",mPayDetMap.get("cctr_code__ap"));
				  lstrGltrace.put("emp_code","");
				  lstrGltrace.put("anal_code","");
				  lstrGltrace.put("curr_code",mPayDetMap.get("curr_code"));
				  lstrGltrace.put("exch_rate",mPayDetMap.get("exch_rate__vouch"));
				  // The sign of the payable entry follows pay_amt. A positive payment with
				  // discount debits pay less discount, e.g. 500 and 20 give dr 480. A zero or
				  // negative payment credits the negated amount: -50 with no discount gives cr 50,
				  // and -50 with discount 20 gives cr 70.
				  payAmt = Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString());
				  discountAmt = Double.valueOf((mPayDetMap.get("discount_amt") == null)? "0.00" :mPayDetMap.get("discount_amt").toString());
				  BaseLogger.log("3",getUserInfo(),null,"payAmt["+payAmt+"]discountAmt["+discountAmt+"]");
				  if(payAmt > 0)
				  {
					  if(discountAmt > 0) {
						lstrGltrace.put("dr_amt",payAmt-discountAmt);
					} else{
						lstrGltrace.put("dr_amt",payAmt);
					}
					  lstrGltrace.put("cr_amt",0.0);
				  }
				  else
				  {
					  lstrGltrace.put("dr_amt",0.0);
					  if(discountAmt > 0) {
						lstrGltrace.put("cr_amt",0-(payAmt-discountAmt));
					} else{
						lstrGltrace.put("cr_amt",0-payAmt);
					}
				  }
				  lstrGltrace.put("ref_type","F");
				  lstrGltrace.put("ref_ser","M-PAY");
				  lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
				  
				  // remarks must be present in the header map. The compared text ends in a space,
				  // so only an exact 'Automatic Payment ', in any case, gets the generated voucher
				  // number and date text; any other remark is copied as is.
				  remarks = mPayHdrMap.get("remarks").toString();
				  BaseLogger.log("3", getUserInfo(),null,"1633@ remarks["+remarks+"]");
				  if("Automatic Payment ".equalsIgnoreCase(remarks)){
					  lstrGltrace.put("remarks", "Against voucher no. : "+mPayDetMap.get("vouch_no").toString()+" dated : "+mPayDetMap.get("vouch_date").toString());
				  }else{
					  lstrGltrace.put("remarks", remarks);
				  }				  					  
				  // party_doc_ref for the payable line is looked up from the voucher's series and
				  // number, not from the payment.
				  partydocref = finCommon.gfGetPartyDocRef(tranSer,vouchNo,conn);
				  lstrGltrace.put("party_doc_ref",partydocref);
				  // Any non-empty message from glTraceUpdate stops the whole posting; entries
				  // already written stay in the connection's uncommitted work for the caller to
				  // roll back.
				  errString = finCommon.glTraceUpdate(lstrGltrace,conn);
				  BaseLogger.log("3", getUserInfo(),null,"1646@ errString after glTraceUpdate called["+errString+"]");
				  if(errString != null && errString.trim().length() > 0)
				  {
					  return errString;
				  }
				  // The discount netted off above is debited to the payable on its own line, so the
				  // payable is cleared in full against the discount credit posted with the header.
				  if(discountAmt > 0)
				  {
					  lstrGltrace.put("dr_amt",discountAmt);
					  lstrGltrace.put("cr_amt",0.0);
					  errString = finCommon.glTraceUpdate(lstrGltrace,conn);
					  if(errString != null && errString.trim().length() > 0)
					  {
						  return errString;
					  }
				  }
				  
				  //gl_trace--TAX A/C
				  lineNo = mPayDetMap.get("line_no").toString();
				  BaseLogger.log("3", getUserInfo(),null,"1653@ lineNo["+lineNo+"]");
				  // line_no is padded with spaces to three characters before being used as the
				  // taxtran line_no key, e.g. 5 becomes '  5'.
				  if((lineNo != null && lineNo.trim().length() > 0)){
					lineNo=getLineNewNo(lineNo);
				  }
				  BaseLogger.log("3", getUserInfo(),null,"1658@ New lineNo["+lineNo+"]");
	  					  
				  // Tax is grouped per account and cost centre for this line, leaving out rows
				  // with effect N. Each non-zero group posts tax less its recovered part: tax 18
				  // with reco 5 debits 13, and tax -18 with reco -5 credits 13. The recovered part
				  // is posted by the next query.
				  sql="select sum(case when tax_amt is null then 0 else tax_amt end) as lc_tax_amt, acct_code, cctr_code "+
						  ", case when sum(reco_amount) is null then 0 else sum(reco_amount) end "+ 
						  " as reco_amount from taxtran where tran_code = 'M-PAY' and tran_id = ? and line_no = ? "+
						  "\tand effect <> 'N' group by acct_code, cctr_code";
				 	pstmt  =  conn.prepareStatement(sql);
				 	pstmt.setString(1,lstrGltrace.get("ref_id").toString());
				 	pstmt.setString(2,lineNo);
				 	rs = pstmt.executeQuery();
				 	while(rs.next()){
						taxAmt = rs.getDouble("lc_tax_amt");
						acctCode = rs.getString("acct_code");
						cctrCode = rs.getString("cctr_code");
						recoAmount = rs.getDouble("reco_amount");
						BaseLogger.log("3", getUserInfo(),null,"1674@ taxAmt["+taxAmt+"]acctCode["+acctCode+"]cctrCode["+cctrCode+"]recoAmount["+recoAmount+"]");
						if(taxAmt != 0){
							// A blank tax cost centre falls back to the detail's payable cost
							// centre.
							if(cctrCode == null || cctrCode.trim().length() == 0){
								cctrCode = mPayDetMap.get("cctr_code__ap").toString();
							}
							lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
							lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
							lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
							lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
							lstrGltrace.put("sundry_type","O");
							lstrGltrace.put("sundry_code"," ");
							lstrGltrace.put("acct_code",acctCode);
							lstrGltrace.put("cctr_code",cctrCode);
							lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
							lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
							lstrGltrace.put("ref_type","F");
							lstrGltrace.put("ref_ser","M-PAY");
							lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
							
							if(taxAmt > 0){
								lstrGltrace.put("dr_amt",taxAmt-recoAmount);
								lstrGltrace.put("cr_amt",0.0);
							}else{
								lstrGltrace.put("cr_amt",0-(taxAmt-recoAmount));
								lstrGltrace.put("dr_amt",0.0);
							}
							// party_doc_ref for the tax, reco and reversal lines is looked up with
							// series M-PAY and the payment id, not the voucher.
							partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
							lstrGltrace.put("party_doc_ref",partydocref);
							errString = finCommon.glTraceUpdate(lstrGltrace,conn);
							BaseLogger.log("3", getUserInfo(),null,"1711@ errString after glTraceUpdate called["+errString+"]");
							if(errString != null && errString.trim().length() > 0){
								return errString;
							}
						}
					}
				 	// Cursor and statement are closed here because pstmt and rs are reused for the
				 	// next query in the same row.
				 	if (rs != null) { rs.close(); rs = null; }
					if (pstmt != null) { pstmt.close(); pstmt = null; }
					
					//gl_trace--TAXRECO A/C
			 	 	recoAmount = 0;
			 	 	tranType = mPayHdrMap.get("tran_type").toString();
					// getAcctDetrTtype with TAXRECO and the header tran_type supplies a fallback
					// reco account and cost centre for taxtran rows that have none. lsTaxRecoAcct
					// is declared outside the loop, so when this lookup is blank the account kept
					// from an earlier detail row stays in use.
					taxRecoCctr = finCommon.getAcctDetrTtype("", "", "TAXRECO", tranType, conn);
					BaseLogger.log("3", getUserInfo(),null,"1723@ tranType["+tranType+"]taxRecoCctr["+taxRecoCctr+"]");
					if(taxRecoCctr != null && taxRecoCctr.trim().length() > 0){
						// value holds the account and the cost centre separated by a comma
						String[] tokens = taxRecoCctr.split(",");
						// With two or more tokens the first two are taken, e.g. ACCT1,CC1 gives
						// account ACCT1 and centre CC1; only the account is trimmed.
						if (tokens.length >= 2)
						{
							lsTaxRecoAcct = tokens[0];
							taxRecoCctr = tokens[1];
							lsTaxRecoAcct=checkNullAndTrim(lsTaxRecoAcct);
						}else{
							lsTaxRecoAcct = taxRecoCctr.substring (0,taxRecoCctr.indexOf (",")) ;
							taxRecoCctr = taxRecoCctr.substring (taxRecoCctr.indexOf (",") + 1);
						}
						tokens = null;
					}
					
					// Recovered tax is grouped per reco account and centre, counting only rows
					// with a non-zero reco_amount and an effect other than N. A group without its
					// own reco account takes the TAXRECO fallback, and if that is also blank
					// VTACCTRECO stops the posting. Positive amounts are debited and negative ones
					// credited as their absolute value.
					sql="select acct_code__reco,\tcctr_code__reco, case when sum(reco_amount) is null then 0 else sum(reco_amount) end as reco_amount "+
							" from taxtran where tran_code = 'M-PAY' and tran_id\t = ? and line_no   = ? and (case when reco_amount is null then 0 else reco_amount end) <> 0 "+
							"and effect <> 'N' group by acct_code__reco, cctr_code__reco";
				 	pstmt  =  conn.prepareStatement(sql);
				 	pstmt.setString(1,lstrGltrace.get("ref_id").toString());
			 	 	pstmt.setString(2,lineNo);
			 	 	rs = pstmt.executeQuery();
			 	 	while(rs.next()){
			 	 		acctReco = rs.getString("acct_code__reco");
			 	 		cctrReco = rs.getString("cctr_code__reco");
			 	 		recoAmount = rs.getDouble("reco_amount");
			 	 		BaseLogger.log("3", getUserInfo(),null,"1761@ acctReco["+acctReco+"]cctrReco["+cctrReco+"]recoAmount["+recoAmount+"]");
			 	 		if(acctReco == null || acctReco.trim().length() == 0){
			 	 			cctrReco = taxRecoCctr;
			 	 			acctReco = lsTaxRecoAcct;
			 	 		}
			 	 		if(acctReco == null || acctReco.trim().length() == 0){
			 	 			errString = itmDBAccessEJB.getErrorString("", "VTACCTRECO", "", "", conn);
							return errString;
			 	 		}
			 	 		// A blank reco cost centre is stored as a single space.
			 	 		if(cctrReco == null || cctrReco.trim().length() == 0){
			 	 			cctrReco = " ";
			 	 		}
						lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
						lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
						lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
						lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
						lstrGltrace.put("sundry_type","O");
						lstrGltrace.put("sundry_code"," ");
						lstrGltrace.put("acct_code",acctReco);
						lstrGltrace.put("cctr_code",cctrReco);
						lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
						lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
						lstrGltrace.put("ref_type","F");
						lstrGltrace.put("ref_ser","M-PAY");
						lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
												
						if(String.valueOf(recoAmount) == null)
						{
							recoAmount=48;
						}
						
						if(recoAmount > 0)
						{
							lstrGltrace.put("dr_amt",recoAmount);
							lstrGltrace.put("cr_amt",0.0);
						}
						else
						{
							lstrGltrace.put("cr_amt",0 -recoAmount);
							lstrGltrace.put("dr_amt",0.0);
						}
						partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
						lstrGltrace.put("party_doc_ref",partydocref);
						errString = finCommon.glTraceUpdate(lstrGltrace,conn);
						BaseLogger.log("3", getUserInfo(),null,"1808@ errString after glTraceUpdate called["+errString+"]");
						if(errString != null && errString.trim().length() > 0){
							return errString;
						}
					}
															
					if (rs != null) { rs.close(); rs = null; }
					if (pstmt != null) { pstmt.close(); pstmt = null; }
					
						// Parties other than O get a sundry balance entry on the payable account:
						// a positive pay_amt as a debit, anything else as a credit of the negated
						// amount. contact_code comes from finCommon.getContactCode for the party
						// type and code.
						if(!"O".equalsIgnoreCase(mPayDetMap.get("sundry_type").toString())) 
						{
							//sundry_bal--SUNDRY A/C
							lstrSundrybal.put("tran_date",mPayHdrMap.get("tran_date"));
							lstrSundrybal.put("eff_date",mPayHdrMap.get("ref_date"));
							lstrSundrybal.put("fin_entity",mPayHdrMap.get("fin_entity"));
							lstrSundrybal.put("site_code",mPayHdrMap.get("site_code"));
							lstrSundrybal.put("sundry_type",mPayDetMap.get("sundry_type"));
							lstrSundrybal.put("sundry_code",mPayDetMap.get("sundry_code"));
							lstrSundrybal.put("acct_code",mPayDetMap.get("acct_code__ap"));
							lstrSundrybal.put("cctr_code",mPayDetMap.get("cctr_code__ap"));
							lstrSundrybal.put("curr_code",mPayDetMap.get("curr_code"));
							lstrSundrybal.put("exch_rate",mPayDetMap.get("exch_rate__vouch"));
							if(Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()) > 0)
							{
								lstrSundrybal.put("dr_amt",Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()));
								lstrSundrybal.put("cr_amt",0.0);
							}
							else
							{
								lstrSundrybal.put("cr_amt",0-Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()));
								lstrSundrybal.put("dr_amt",0.0);
							}
							lstrSundrybal.put("adv_amt",0.0);
							lstrSundrybal.put("contact_code",finCommon.getContactCode(lstrSundrybal.get("sundry_type").toString(), lstrSundrybal.get("sundry_code").toString() , conn ));
							
							errString = finCommon.gbf_sundrybal_upd(lstrSundrybal,conn);
							BaseLogger.log("3", getUserInfo(),null,"1844@ errString after gbf_sundrybal_upd called["+errString+"]");
							if(errString != null && errString.trim().length() > 0)
							{
								return errString;
							}
						}
						
						tranSer = mPayDetMap.get("tran_ser").toString();
						vouchNo = mPayDetMap.get("vouch_no").toString();
						// The misc_payables row is locked with the same per-database syntax as the
						// header before its adjusted amount is read and then updated.
						if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME) ||"mysql".equalsIgnoreCase(CommonConstants.DB_NAME))
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update";
						}
						else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) 
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables (updlock) WHERE tran_ser = ? and ref_no =?";
						}
						else
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update nowait";
						}
						pstmt  =  conn.prepareStatement(sql);
						pstmt.setString(1,tranSer);
					 	pstmt.setString(2,vouchNo);
					 	rs = pstmt.executeQuery();
					 	if(rs.next()){
					 		totAmt = rs.getDouble("tot_amt");
					 		adjAmt = rs.getDouble("adj_amt");
					 		sundryType = checkNull(rs.getString("sundry_type"));
					 	}
					 	if (rs != null) { rs.close(); rs = null; }
						if (pstmt != null) { pstmt.close(); pstmt = null; }
						
						BaseLogger.log("3", getUserInfo(),null,"1877@ totAmt["+totAmt+"]adjAmt["+adjAmt+"]sundryType["+sundryType+"]payAmt["+payAmt+"]");
												
						// The open amount is tot_amt less adj_amt, compared by absolute value with
						// pay_amt, so negative vouchers are measured the same way. Example: tot
						// 1000 and adj 700 leave 300, so a payment of 400 returns VTBAL1.
						// BigDecimal keeps the subtraction free of binary rounding.
						if(Math.abs(BigDecimal.valueOf(totAmt).subtract(BigDecimal.valueOf(adjAmt)).doubleValue()) < Math.abs(payAmt))
						{
							errString = itmDBAccessEJB.getErrorString("", "VTBAL1", "", "", conn);
							return errString;
						}
						// The new adjusted amount decides the status: equal to tot_amt gives A,
						// anything else gives P. Example: tot 1000, adj 700, pay 300 gives 1000
						// and A, while pay 200 gives 900 and P. The SQL update adds pay_amt to the
						// stored value rather than writing this figure.
						adjAmt = BigDecimal.valueOf(adjAmt).add(BigDecimal.valueOf(payAmt)).doubleValue();
						BaseLogger.log("3", getUserInfo(),null,"1884@ adjAmt["+adjAmt+"]");
						if(totAmt == adjAmt)
							status = "A";
						else
							status="P";
						
						// status_date is stamped with the current timestamp on each adjustment.
						sql = "update misc_payables set adj_amt = adj_amt +?,status = ?, status_date = ? where tran_ser = ? and ref_no =?";
						pstmt  =  conn.prepareStatement(sql);
						pstmt.setDouble(1,payAmt);
						pstmt.setString(2,status);
						pstmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
						pstmt.setString(4,tranSer);
			        	pstmt.setString(5,vouchNo);
			        	pstmt.executeUpdate();
						if (pstmt != null) { pstmt.close(); pstmt = null; }
						
						// check vouch type 
						if ("P-VOUC".equalsIgnoreCase(tranSer) && "Y".equalsIgnoreCase(admFinLink) && !"O".equalsIgnoreCase(sundryType) ) {
							// Payroll vouchers (P-VOUC) for parties other than O, with
							// ADM_FIN_LINK Y, may start loan recovery. A missing payr_voucher row
							// returns VTVOUC4, and only tran_type LN goes on to the loan steps.
							cnt1 = 0;
							sql = "select tran_type, ref_no from payr_voucher where tran_id =?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, vouchNo);
							rs = pstmt.executeQuery();
							if (rs.next()) {
								lsType = checkNull(rs.getString("tran_type"));
								refNo = checkNull(rs.getString("ref_no"));
								cnt1++;
							}
							if (rs != null) { rs.close(); rs = null; }
							if (pstmt != null) { pstmt.close(); pstmt = null; }
							
							BaseLogger.log("3", getUserInfo(),null,"1932@ lsType["+lsType+"]refNo["+refNo+"]");
							if (cnt1 == 0) {
								errString = itmDBAccessEJB.getErrorString("", "VTVOUC4", "", "", conn);
								return errString;
							}
							if ("LN".equalsIgnoreCase(lsType.trim())) {
								// check if recovery has been started earlier
								cnt1 = 0;
								// A missing loan row returns VMLOAN1. A loan whose date__interest
								// is already filled is left untouched, so recovery is set up only
								// once.
								sql = "select date__interest from loans where loan_no =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1, refNo);
								rs = pstmt.executeQuery();
								if (rs.next()) {
									dateInterest = checkNull(rs.getString("date__interest"));
									cnt1++;
								}
								if (rs != null) { rs.close(); rs = null; }
								if (pstmt != null) { pstmt.close(); pstmt = null; }
								BaseLogger.log("3", getUserInfo(),null,"1939@ dateInterest["+dateInterest+"]");
								if (cnt1 == 0) {
									errString = itmDBAccessEJB.getErrorString("", "VMLOAN1", "", "", conn);
									return errString;
								}
								// recovery is set up only if it has not been started already
								if (dateInterest == null || dateInterest.trim().length() == 0) {
									// get the period of the voucher date
									cnt1 = 0;
									// The period holding the header tran_date is found by turning
									// the map's Timestamp into text and parsing it back with
									// Timestamp.valueOf; if no period holds that date, VMPRD1 is
									// returned.
									sql = "select code, fr_date, to_date from period where ? between fr_date and to_date";
									pstmt = conn.prepareStatement(sql);
									pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
									rs = pstmt.executeQuery();
									if (rs.next()) {
										code = checkNull(rs.getString("code"));
										frDate = rs.getTimestamp("fr_date");
										toDate = rs.getTimestamp("to_date");
										cnt1++;
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"1959@ code["+code+"]frDate["+frDate+"]toDate["+toDate+"]");
									if (cnt1 == 0) {
										errString = itmDBAccessEJB.getErrorString("", "VMPRD1", "", "", conn);
										return errString;
									}
									// check if payroll processing has been done for the month
									cnt = 0;
									// If payroll already exists for this employee in that period,
									// recovery moves to the period starting the day after its
									// to_date, found through RelativeDate: a period ending on the
									// 31st leads to the one starting on the 1st. Otherwise frDate
									// stays the start of the current period.
									sql = "select count(*) as cnt from payroll where prd_code = ? and emp_code = ?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1, code);
									pstmt.setString(2, mPayDetMap.get("sundry_code").toString());
									rs = pstmt.executeQuery();
									if (rs.next()) {
										cnt = rs.getInt("cnt");
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"1976@ count from payroll["+cnt+"]");
									if (cnt > 0) {
										// If Employee already exist in payroll of month then pick next prd
										frDate = utilMethods.RelativeDate(toDate, 1);
										BaseLogger.log("3", getUserInfo(),null,"@ frDate["+frDate+"]");
										sql = "select code from period where fr_date =?";
										pstmt = conn.prepareStatement(sql);
										pstmt.setTimestamp(1, frDate);
										rs = pstmt.executeQuery();
										if (rs.next()) {
											code = checkNull(rs.getString("code"));
										}
										if (rs != null) { rs.close(); rs = null; }
										if (pstmt != null) { pstmt.close(); pstmt = null; }
										BaseLogger.log("3", getUserInfo(),null,"@ code["+code+"]");
									}
									// check for recovery start date
									cnt1 = 0;
									sql = "select start_reco from loans where loan_no =?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1, refNo);
									rs = pstmt.executeQuery();
									if (rs.next()) {
										startRecoDate = rs.getTimestamp("start_reco");
										cnt1++;
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"@ startRecoDate["+startRecoDate+"]");
									if (cnt1 == 0) {
										errString = itmDBAccessEJB.getErrorString("", "VMLOAN1", "", "", conn);
										return errString;
									}
									// A start_reco earlier than frDate is moved forward to frDate,
									// and a later one is kept. LoanChk.gbfInstCreate then creates
									// the installment; if it returns empty, the loan gets
									// date__interest set to the header date and start_dedn set to
									// Y.
									if (startRecoDate.before(frDate)) {
										// recovery start is earlier than the recovery period, so move it in loans master
										sql = "update loans set start_reco = ? where loan_no =?";
										pstmt = conn.prepareStatement(sql);
										pstmt.setTimestamp(1, frDate);
										pstmt.setString(2, refNo);
										pstmt.executeUpdate();
										if (pstmt != null) { pstmt.close(); pstmt = null; }
									}
									// installment tran also create for this cheque
									// this new installment is available for recovery
									errString = loanchk.gbfInstCreate(refNo, conn);
									BaseLogger.log("3", getUserInfo(),null,"@2033 errString after gbfInstCreate called ["+errString+"]");
									if((errString != null && errString.trim().length() > 0)){
										return errString;
									}
									// update loans master with interest date equal to voucher date to enable
									// recovery of loan
									sql = "update loans set date__interest = ?, start_dedn = 'Y' where loan_no =?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
									pstmt.setString(2, refNo);
									pstmt.executeUpdate();
									if (pstmt != null) { pstmt.close(); pstmt = null; }
								}
							}
						}
				  					 	
			  }//end for
			  
				// Reversal postings run once per payment after the detail loop. They cover misc
				// vouchers of type T that are linked through M-VOUC detail rows and have a
				// reversal account, summed per reversal account and centre.
				tranId=mPayHdrMap.get("tran_id").toString();
				BaseLogger.log("3", getUserInfo(),null,"@2045 tranId["+tranId+"]");				  
					sql="select acct_code__revr,cctr_code__revr ,sum(misc_vouchdet.amount) as lc_amount from misc_vouchdet,misc_voucher "+
							"where misc_vouchdet.tran_id =misc_voucher.tran_id and misc_voucher.vouch_type = 'T' "+
							"and misc_voucher.tran_id in (select vouch_no from misc_paydet where tran_id = ? and tran_ser = 'M-VOUC') "+
							"and acct_code__revr is not null group by acct_code__revr,cctr_code__revr";
			 	 	pstmt  =  conn.prepareStatement(sql);
				 	pstmt.setString(1,tranId);
			 	 	rs = pstmt.executeQuery();
					while(rs.next())
					{
							acctCodeRevr = checkNull(rs.getString("acct_code__revr"));
							cctrCodeRevr = checkNull(rs.getString("cctr_code__revr"));
							lcAmount = rs.getDouble("lc_amount");
							BaseLogger.log("3", getUserInfo(),null,"@2061 acctCodeRevr["+acctCodeRevr+"]cctrCodeRevr["+cctrCodeRevr+"]lcAmount["+lcAmount+"]");
						
							// fn_get_reco_acct, selected through dual, maps each reversal account
							// to its reco account; a blank result returns VTACCTREVR and stops the
							// posting.
							sql = "select fn_get_reco_acct(?) as ls_acct_revr from dual";
							pstmt1 = conn.prepareStatement(sql);
							pstmt1.setString(1, acctCodeRevr);
							rs1 = pstmt1.executeQuery();
							if (rs1.next()) {
									lsAcctRevr = rs1.getString("ls_acct_revr");
							}
							closeRsPstmt(rs1, pstmt1);
							BaseLogger.log("3", getUserInfo(),null,"@2071 lsAcctRevr["+lsAcctRevr+"]");
														
							if (lsAcctRevr == null || lsAcctRevr.trim().length() == 0) {
									errString = itmDBAccessEJB.getErrorString("", "VTACCTREVR", "", "", conn);
									return errString;
							}
							// A blank reversal cost centre is stored as a single space.
							if (cctrCodeRevr == null || cctrCodeRevr.trim().length() == 0) {
									cctrCodeRevr = " ";
							}
							if (lsAcctRevr != null && lsAcctRevr.trim().length() > 0) {
									if (lstrGltrace.get("cctr_code") == null) {
										lstrGltrace.put("cctr_code", " ");
								     }
									
									lstrGltrace.put("acct_code", acctCodeRevr);
							    	lstrGltrace.put("cctr_code", cctrCodeRevr);
								    lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
									lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
									lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
									lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
									lstrGltrace.put("sundry_type","O");
									lstrGltrace.put("sundry_code"," ");
									lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
									lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
									lstrGltrace.put("ref_type","F");
									lstrGltrace.put("ref_ser","M-PAY");
									lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));	
									
									if(String.valueOf(lcAmount) == null)
									{
										lcAmount=48;
									}							
									// Example: a group summing 250 debits the reversal account 250
									// and credits its reco account 250; a group summing -250
									// credits the reversal account and debits the reco account
									// 250.
									if(lcAmount > 0)
									{
										lstrGltrace.put("dr_amt",lcAmount);
										lstrGltrace.put("cr_amt",0.0);
									}else{
										lstrGltrace.put("cr_amt",0 - lcAmount);
										lstrGltrace.put("dr_amt",0.0);
									}
									partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
									lstrGltrace.put("party_doc_ref",partydocref);									
									errString = finCommon.glTraceUpdate(lstrGltrace,conn);
									BaseLogger.log("3", getUserInfo(),null,"@2121 errString after glTraceUpdate called ["+errString+"]");
									if(errString != null && errString.trim().length() > 0){
										return errString;
									}
							
									// contra entry on the reco account of the reversal account
									lstrGltrace.put("acct_code",lsAcctRevr);
									if(lcAmount > 0)
									{
										lstrGltrace.put("cr_amt",lcAmount);
										lstrGltrace.put("dr_amt",0.0); 
									}else{
										lstrGltrace.put("dr_amt",0 - lcAmount);
										lstrGltrace.put("cr_amt",0.0);
									}
								
									errString = finCommon.glTraceUpdate(lstrGltrace,conn);
									BaseLogger.log("3", getUserInfo(),null,"@2142 errString after glTraceUpdate called ["+errString+"]");
						
									if(errString != null && errString.trim().length() > 0){
										return errString;
									}
							}
					 
					}	
					// rs and pstmt here belong to the reversal query; pstmt1 and rs1 are closed
					// inside the loop after each group's lookup.
					closeRsPstmt(rs, pstmt);
			} 
		  catch(Exception e) 
		  {
			  BaseLogger.log("3", getUserInfo(),null,"Exception inside gbfPostMiscPaydet==>"+e.getMessage());
			  e.printStackTrace();
			  throw new ITMException(e);
		  }	
		  finally 
			  	{
					try
					{
						if (rs != null) { rs.close(); rs = null; }
					    if (pstmt != null) { pstmt.close(); pstmt = null; }
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}					  		 
				}
		  
		  return errString;
	  }


	/**
	 * Computes a bank's balance for the accounting period of tranDate and reads its credit limit.
	 * A date outside every period returns VMPRD1 and an unknown bank returns VMBANK0.
	 */
	private String gbfCheckBankLimit(String bankCode, String siteCode, Timestamp tranDate, Double acAmount, Connection conn)
            throws ITMException {
        int returnCnt = 0;
        String sql = "";
        String errString = "";
        String acctPeriod = "";
        double drAmtBase = 0.0;
        double crAmtBase = 0.0;
        double balanceAmount = 0.0;
        double crLimit = 0.0;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        int cnt = 0;
        try {

            sql = "select acct_prd from period where ? between fr_date and to_date ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, tranDate);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                acctPeriod = checkNull(rs.getString("acct_prd"));
                cnt++;
            }

            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "acctPeriod[" + acctPeriod + "]");
            if (cnt == 0) {
                
                errString = itmDBAccessEJB.getErrorString("", "VMPRD1", "", "", conn);
                return errString;
            }

            // The balance is debits minus credits from the sundrybal rows for the account period
            // with prd_code 'zzzzzz', the site, sundry type B and the bank code; NULL sums read as
            // 0. Example: debits 5000 and credits 3000 give 2000.
            sql = "select sum(case when dr_amt__base is null then 0 else dr_amt__base end ) as dr_amt__base , "
                    + "sum(case when cr_amt__base is null then 0 else cr_amt__base end) as cr_amt__base "
                    + " from sundrybal where acct_prd = ? and prd_code = 'zzzzzz' and site_code = ? "
                    + " and sundry_type = 'B' and sundry_code = ? ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, acctPeriod);
            pstmt.setString(2, siteCode);
            pstmt.setString(3, bankCode);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                drAmtBase = rs.getDouble("dr_amt__base");
                crAmtBase = rs.getDouble("cr_amt__base");
            }
            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "drAmtBase[" + drAmtBase + "]crAmtBase[" + crAmtBase + "]");

            if (String.valueOf(drAmtBase) == null) {
            	drAmtBase = 0;
            }
            if (String.valueOf(crAmtBase) == null) {
            	crAmtBase = 0;
            }

            balanceAmount = drAmtBase - crAmtBase;

            BaseLogger.log("3", getUserInfo(), null, "balanceAmount[" + balanceAmount + "]");
            cnt = 0;
            sql = "select cr_limit from bank where bank_code = ? ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, bankCode);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                crLimit = rs.getDouble("cr_limit");
                cnt++;
            }
            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "crLimit[" + crLimit + "]");
            if (cnt == 0) {
                
               errString = itmDBAccessEJB.getErrorString("", "VMBANK0", "", "", conn);
                return errString;
            }
            if (String.valueOf(crLimit) == null) {
            	crLimit = 0;
            }

            if (errString != null && errString.trim().length() > 0) {
                crLimit = 0 - crLimit;

                if ((crLimit < 0 && crLimit > (balanceAmount - acAmount)) || (crLimit == 0 && (balanceAmount - acAmount) < 0)) {
                	errString = itmDBAccessEJB.getErrorString("", "VTBKLMIT", "", "", conn);
                }
            }

        } catch (Exception e) {
            BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfCheckBankLimit==>" + e.getMessage());
            e.printStackTrace();
            throw new ITMException(e);
        } finally {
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
    
    /**
     * Counts active, confirmed bank rows for a party, choosing the table by sundry type: S
     * supplier_bank, C customer_bank, T transporter_bank, L loanparty_bank, P sales_pers_bank. The
     * SQL filters on the party code, ACTIVE_YN and CONFIRMED, and bankCode does not enter it. Any
     * other sundry type returns 0, and confirm uses the count to require exactly one such row.
     */
    private int gbfCheckSundrybankDet(String sundryType, String sundryCode, String bankCode, Connection conn) throws ITMException {
        int returnCnt = 0;
        String sql = "";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BaseLogger.log("3", getUserInfo(), null, "gbfCheckSundrybankDet called >>>>>");
        try {

            BaseLogger.log("3", getUserInfo(), null, "sundryType[" + sundryType + "]sundryCode[" + sundryCode + "]bankCode["+bankCode+"]");
            if("S".equalsIgnoreCase(sundryType)) {// for supplier
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from supplier_bank where supp_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2321@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from supplier_bank where supp_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2333@ returnCnt[" + returnCnt + "]");

                }
            }else if("C".equalsIgnoreCase(sundryType)) {// for customer
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from customer_bank where cust_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2346@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from customer_bank where cust_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2358@ returnCnt[" + returnCnt + "]");
                }
            } else if("T".equalsIgnoreCase(sundryType)) {// for transporter
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from transporter_bank where tran_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2371@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from transporter_bank where tran_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2383@ returnCnt[" + returnCnt + "]");
                }

            }else if("L".equalsIgnoreCase(sundryType)) {// for loan party
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from loanparty_bank where party_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2396@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from loanparty_bank where party_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2408@ returnCnt[" + returnCnt + "]");
                }
            }else if("P".equalsIgnoreCase(sundryType)) {// for sales person
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from sales_pers_bank where sales_pers = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2421@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from sales_pers_bank where sales_pers = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2433@ returnCnt[" + returnCnt + "]");
                }
            }

            return returnCnt;

        } catch (Exception e) {
            BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfCheckSundrybankDet==>" + e.getMessage());
            e.printStackTrace();
            throw new ITMException(e);
        } 
    }
    
    /**
     * Closes the cursor before its statement. Setting the parameters to null affects only this
     * method's copies, so callers' variables still point at the closed objects. Their finally
     * blocks close them again, which JDBC treats as a no-op. An SQLException is wrapped as
     * ITMException.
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

    // Left-pads the trimmed line number with spaces to a width of three characters
    private String getLineNewNo(String lineNo) {
        // Example: '7' becomes '  7', ' 12 ' becomes ' 12', and '1234' keeps only its last three
        // characters, '234'.
        lineNo = lineNo.trim();

        BaseLogger.log("3", getUserInfo(), null, "lineNo" + lineNo);

        String lenStr = "   " + lineNo;

        BaseLogger.log("3", getUserInfo(), null, "lenStr" + lenStr);

        String lineNoNew = lenStr.substring(lenStr.length() - 3, lenStr.length());

        BaseLogger.log("3", getUserInfo(), null, "lineNonew[" + lineNoNew + "]");

        return lineNoNew;


    }
    /**
     * Maps SQL NULL to an empty string, so the later equalsIgnoreCase, trim and length calls never
     * see null; non-null values come back untrimmed.
     */
    private String checkNull(String input) {
        if (input == null) {
            input = "";
        }
        return input;
    }

    /**
     * Same as checkNull, but trims non-null input; unlike the other helpers it is public.
     */
    public String checkNullAndTrim(String inputVal) {
        if (inputVal == null) {
            inputVal = "";
        } else {
            inputVal = inputVal.trim();
        }
        return inputVal;
    }
}
