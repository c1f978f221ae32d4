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

/**
 * Stateless action handler that confirms one misc_payment transaction. It runs the confirmation
 * checks, then hands posting to gbfRetrieveMiscPay, whose result decides whether the work is
 * committed.
 */
@Stateless
public class MiscPayConfirm extends ActionHandlerEJB{
	E12GenericUtility genericUtility= new E12GenericUtility();
	FinCommon finCommon =new FinCommon();
	DistCommon distCommon = new DistCommon();
	AdmCommon admCommon = new AdmCommon();
	CommonConstants commonConstants = new CommonConstants();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	UtilMethods utilMethods = new UtilMethods();
	/**
	 * Passes a null connection so the overload below opens, commits or rolls back, and closes its
	 * own connection. Any exception is reduced to the plain string "ERROR", so callers of this
	 * form never receive ITMException.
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
	 * When conn is supplied, the caller owns commit, rollback and close. Commit happens here only
	 * for a connection opened by this method.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)  throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "MiscPayConfirm confirm method Called..........");
		PreparedStatement pstmt = null;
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
			if (conn == null)
			{
				conn = getConnection(); 
				isLocalConn = true;
			}
			BaseLogger.log("3", getUserInfo(), null, "xtraParams["+xtraParams+"]tranId["+tranId+"]");
			sql = "select confirmed, bank_code, site_code, tran_date, net_amt ,"
					+ "ref_no ,pay_mode,sundry_type,sundry_code, case when wf_status is null then 'O' else wf_status end as ls_wf_status "
					+ "from misc_payment where tran_id =?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// If no row matches tranId, confirmed stays empty and the next check reports VTMCONF1,
			// the same as an already confirmed transaction.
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
			// Only a header with confirmed 'N' may go on; null, empty or any other value returns
			// VTMCONF1.
			if(confirmed == null || !"N".equalsIgnoreCase(confirmed))
			{
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn); //Already confirmed
				return errString;
			} 
			// Compared against upper(tran_window), so this value must stay upper case.
			winName = "W_MISC_PAY";
			Date toDay = new Date();
			toDayDate = new java.sql.Timestamp(toDay.getTime());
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
			// With ledger posting on confirmation, tran_date is restamped with the current time.
			// On any later error return through a local connection, the finally block rolls this
			// update back.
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
			// Site "999999" holds a comma-separated list of pay modes, and NULLFOUND or blank
			// means no mode matches. For example, "N,W" with pay mode W sets lbPayMode. Parts are
			// not trimmed, so "N, W" yields " W", which does not match W.
			payModRefval = finCommon.getFinparams("999999","PAY_MOD_REFVAL",conn); //Payment Mode Reference Value
			if (payModRefval != null && payModRefval.trim().length() > 0 && !"NULLFOUND".equalsIgnoreCase(payModRefval))
			{
				payModRefvalList = new ArrayList<>(Arrays.asList(payModRefval.split(",")));
				if (payModRefvalList.contains(payMode))
				{
					lbPayMode = true;
				}
			}
			// wf_status is read as 'O' when null, so this block runs for open transactions only.
			// Any other status skips every check and goes straight to posting.
			if ("O".equalsIgnoreCase(lsWfStatus) && "N".equalsIgnoreCase(confirmed))
			{
				BaseLogger.log("3", getUserInfo(), null, "168@ lbPayMode["+lbPayMode+"]");
				if (lbPayMode==true)//Check existence of sundry_bank_det for the Sundry Code and Default Bank
				{
					// For mode N, the first lookup must find at least one sundry_bank_det row for
					// the header bank. The second, with an empty bank code, must find no more than
					// one.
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
					// For the reference-value pay modes, ref_no must be blank.
					if (refNo != null && refNo.trim().length() > 0)
					{
						errString = itmDBAccessEJB.getErrorString("","VTREFNTALW","","",conn);
						return errString;
					}
				}
				// For pay mode Q, a ref_no already used on another misc_payment with the same bank
				// is rejected.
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
				// When the supplier's default pay mode is N, this payment must also use N. Other
				// supplier defaults allow any mode.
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
				sql = "select sundry_type,stan_code,sundry_code,vouch_no,tran_ser,pay_amt from misc_paydet where tran_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs2 = pstmt.executeQuery();
				// Each detail row is checked in turn, and the first failure returns at once with
				// its error code.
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
					
					// Pending means other transactions with wf_status 'S' and confirmed 'N'
					// against the same voucher and tran_ser. Example: tot 1000, adj 300, hold 100
					// and pending 200 leave 400. A detail of 450 fails with VTBAL1; a detail of
					// 400 passes.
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
						// Every misc_payables row matching tran_ser and voucher must cover the
						// detail amount.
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
				closeRsPstmt(rs2, pstmt);
			}
			// A returned string containing CONFSUCCES leads to a commit in the finally block when
			// the connection is local.
			errString = gbfRetrieveMiscPay(tranId, siteCode, conn, xtraParams);
			if (errString!=null && errString.trim().length()>0 ) return errString;
			BaseLogger.log("3", getUserInfo(), null,"@V@ errString in confirm:- ["+errString+"]");
			return errString;
		}catch (Exception e) {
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
			// A non-empty result containing CONFSUCCES commits a local connection; any other
			// non-empty result rolls it back. An empty result does neither before the connection
			// is closed.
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
}
