/*
 * Confirms a post-dated cheque receipt held in pdc_received and reports the outcome as a message
 * string looked up through getErrorString. The four-argument confirm reads the header status and
 * hands status E to gbfRetrievePdcReceived. That method locks the header, validates the advance
 * and amount, locks each referenced receivable, checks that the cheque amount fits its open
 * balance, and adds the amount to pdc_amount. It then stamps the header C. On the way back,
 * confirm commits only when the message contains VTCICONF3 and it opened the connection itself;
 * any other non-empty message rolls back.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Action handler offered through both a local and a remote interface; both confirm overloads are
 * its entry points.
 */
public class PdcReceivedConf extends ActionHandlerEJB implements PdcReceivedConfLocal, PdcReceivedConfRemote {
	/**
	 * Used only by the three-argument confirm to build an error string before it rethrows.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();

	 @Override
	 public String confirm(String tranId, String xtraParams, String forcedFlag)
				throws RemoteException, ITMException {
			String errString = "";
			Connection conn = null;
			try {
				errString = confirm(tranId, xtraParams, forcedFlag, conn);

			} catch (Exception e) {
				BaseLogger.log("3",getUserInfo(),null,"Exception in confirm() ==>" + e.getMessage());
				errString = genericUtility.createErrorString(e);
				BaseLogger.log("3",getUserInfo(),null,"errString in cofirm() ==>" + errString);
				e.printStackTrace();
				throw new ITMException(e);
			} 
			return errString;
		}
	
	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)
			throws RemoteException, ITMException {
		// Returns an empty string when nothing was done, a message code string otherwise; the
		// finally block chooses commit or rollback from this value.
		String errString = "";
	
		String loginEmpCode = "";
		BaseLogger.log("3",getUserInfo(),null,"confirm called........@@@");
		
		String sql = "";
		String status = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		FinCommon finCommon = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDBAccessEJB = null;
		ValidatorEJB validatorEJB = null;
		boolean connStatus = false;
		boolean isValTran = false;

		try {
			// Only when the caller supplies no connection is one opened with auto-commit off;
			// connStatus records that this method owns it and must commit and close it.
			if(conn==null){
				ConnDriver connDriver = null;
				connDriver=new ConnDriver();
				conn = getConnection();	
				conn.setAutoCommit(false);
				connDriver = null;
				connStatus = true;
				}

			finCommon = new FinCommon();
			itmDBAccessEJB = new ITMDBAccessEJB();
			validatorEJB = new ValidatorEJB();

			// Unlocked read used only to route by status; the locking read happens again inside
			// gbfRetrievePdcReceived.
			sql = "select status from pdc_received where  tran_id=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				isValTran = true;
				// A null status becomes a single space, which matches none of E, C, P or X below.
				// errString then stays empty, so the call returns an empty string and the finally
				// block neither commits nor rolls back.
				status = rs.getString("status") == null ? " " : rs.getString("status");
			} else {
				rs.close();
				pstmt.close();
				// No header row for tranId returns VTLCKERR; the finally block then rolls back
				// because the message lacks VTCICONF3.
				errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
				return errString;
			}

			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			if (!isValTran) {
				errString = itmDBAccessEJB.getErrorString("", "VTMCONF20", "", "", conn);
			} else {
				if ("E".equalsIgnoreCase(status)) {
					// Any non-empty result is returned, the success message included; the finally
					// block tells success from failure by the VTCICONF3 code.
					errString = gbfRetrievePdcReceived(tranId, xtraParams, conn);
					if (errString != null && errString.trim().length() > 0) {
						return errString;
					}
				} else if ("C".equalsIgnoreCase(status)) {
					// Status C means already confirmed, P maps to VTPROC and X to the cancelled
					// message; each returns without touching data.
					errString = itmDBAccessEJB.getErrorString("", "VTMCONF1", "", "", conn);
					return errString;
				} else if ("P".equalsIgnoreCase(status)) {
					errString = itmDBAccessEJB.getErrorString("", "VTPROC", "", "", conn);
					return errString;
				} else if ("X".equalsIgnoreCase(status)) {
					errString = itmDBAccessEJB.getErrorString("", "VTCANC02", "", "", conn);
					return errString;
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception ::" + e.getMessage());
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();
			
			try {
				// Rolls back before rethrowing; the finally block still runs afterwards and closes
				// an owned connection.
				conn.rollback();
			} catch (Exception ex) {
				BaseLogger.log("3",getUserInfo(),null,"Exception while rollbacking222.......");
			}

			throw new ITMException(e);
		}
		finally
		{
			BaseLogger.log("3",getUserInfo(),null,"IN fINALLY PdcGivenConf confirm MATHOD333@#......>>["+connStatus+"]");
			BaseLogger.log("3",getUserInfo(),null,"IN fINALLY PdcGivenConf confirm errString@#......>>["+errString+"]");
			try{
				// commit only when the transaction got confirmed, otherwise roll back
				if ((errString != null) && (errString).trim().length() > 0) {
					// Commit happens only for the success code and only on an owned connection. A
					// caller-supplied connection is left for the caller to commit, but it is still
					// rolled back here on any failure message.
					if (errString.indexOf("VTCICONF3") > -1) {
						if (connStatus) {
							BaseLogger.log("3",getUserInfo(),null,"Transaction commited111.............from PdcGivenConf");
							conn.commit();
						}
					} else {
						BaseLogger.log("3",getUserInfo(),null,"CONNECTION Rollbacking......................................");
						conn.rollback();
						BaseLogger.log("3",getUserInfo(),null,"CONNECTION Rollback......................................");
					}
				}
  			//finally release resources
  			if(rs!=null)
  			{
  				rs.close();
  				rs = null;
  			}
  			if(pstmt!=null)
  			{
  				pstmt.close();
  				pstmt = null;
  			}
  			// A connection passed in by the caller stays open.
  			if (connStatus) {
  					conn.close();
  					}
  				BaseLogger.log("3",getUserInfo(),null,"The Selected transaction is already confirmed");
			}
  			catch(Exception e)
  			{
  				BaseLogger.log("3",getUserInfo(),null,"Exception : "+e);
  				e.printStackTrace();
				throw new ITMException(e);
  			}	
		}
		
		return errString;
	}

	/**
	 * Returns the VTCICONF3 message on success, a validation message on rejection, or an empty
	 * string when no header row is found or the final status update touches no row. Receivable
	 * updates made before a mid-loop rejection remain pending on the connection until confirm
	 * rolls them back.
	 */
	private String gbfRetrievePdcReceived(String tranId, String xtraParams, Connection conn)
			throws RemoteException, ITMException {
		String errCode = "";
		String loginEmpCode = "";
		String sql = "";
		String status = "";
		String acctCodeAdv = "";
		String cctrCodeAdv = "";

		int upd = 0;

		String lsRefSer = "";
		String lsRefNo = "";

		double advAmt = 0.0;
		double amount = 0.0;
		double lcAmount = 0.0;
		double lcOldamount = 0.0;
		double lcTotamt = 0.0;
		double lcAdjamt = 0.0;
		double lcOldamountAdj = 0.0;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ITMDBAccessEJB itmDBAccessEJB = null;
		itmDBAccessEJB = new ITMDBAccessEJB();
		E12GenericUtility genericUtility = new E12GenericUtility();

		FinCommon finCommon = null;
		HashMap DetMap = null;
		ArrayList DetList = new ArrayList();

		ValidatorEJB validatorEJB = null;

		try {
			validatorEJB = new ValidatorEJB();
			finCommon = new FinCommon();

			// The approving employee is taken from xtraParams and written to emp_code__aprv at the
			// end.
			loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");

			// lock the header row so that a concurrent confirmation waits and then sees the new status
			if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
				sql = "select status, adv_amt, amount, acct_code__adv, cctr_code__adv from pdc_received (updlock) where tran_id=?";
			} else {
				sql = "select status, adv_amt, amount, acct_code__adv, cctr_code__adv from pdc_received where tran_id=? for update";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// If the row is gone, status stays empty, no branch below matches, and an empty string
			// is returned.
			if (rs.next()) {
				status = rs.getString("status") == null ? " " : rs.getString("status");
				advAmt = rs.getDouble("adv_amt");
				amount = rs.getDouble("amount");
				acctCodeAdv = rs.getString("acct_code__adv") == null ? " " : rs.getString("acct_code__adv");
				cctrCodeAdv = rs.getString("cctr_code__adv") == null ? " " : rs.getString("cctr_code__adv");
			}

			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			if ("E".equalsIgnoreCase(status)) {
				// A negative advance is rejected first. A zero advance skips the account checks,
				// while the cheque amount must be strictly positive.
				if (advAmt < 0) {
					errCode = itmDBAccessEJB.getErrorString("", "VTRCPADV1", "", "", conn);
					return errCode;
				} else if (amount <= 0) {
					errCode = itmDBAccessEJB.getErrorString("", "VMAMT", "", "", conn);
					return errCode;
				} else {
					if (advAmt > 0) {
						// Null columns were already mapped to a single space, so the trim test
						// catches both null and blank codes.
						if (acctCodeAdv == null || acctCodeAdv.trim().length() == 0) {
							errCode = itmDBAccessEJB.getErrorString("", "VTACCADV1", "", "", conn);
							return errCode;
						} else if (cctrCodeAdv == null || cctrCodeAdv.trim().length() == 0) {
							errCode = itmDBAccessEJB.getErrorString("", "VTCCTADV1", "", "", conn);
							return errCode;
						}

					}
					// Detail lines are read into a list and this result set is closed before any
					// receivable query runs on the same connection.
					sql = "SELECT TRAN_ID,REF_SER,REF_NO,DUE_DATE,CURR_CODE,EXCH_RATE,AMOUNT,AMOUNT__BC,ACCT_CODE,CCTR_CODE,REF_DATE,LINE_NO FROM PDC_RECDET WHERE tran_id = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						DetMap = new HashMap();
						DetMap.put("TRAN_ID", tranId);
						DetMap.put("REF_SER", rs.getString("REF_SER"));
						DetMap.put("REF_NO", rs.getString("REF_NO"));
						DetMap.put("DUE_DATE", rs.getTimestamp("DUE_DATE"));
						DetMap.put("CURR_CODE", rs.getString("CURR_CODE"));
						DetMap.put("EXCH_RATE", rs.getDouble("EXCH_RATE"));
						DetMap.put("AMOUNT", rs.getDouble("AMOUNT"));
						DetMap.put("AMOUNT__BC", rs.getDouble("AMOUNT__BC"));
						DetMap.put("ACCT_CODE", rs.getString("ACCT_CODE"));
						DetMap.put("CCTR_CODE", rs.getString("CCTR_CODE"));
						// Of the values collected here, only REF_SER, REF_NO and AMOUNT are read
						// in the loop below.
						DetMap.put("LINE_NO", rs.getDouble("LINE_NO"));
						DetList.add(DetMap);
						BaseLogger.log("3",getUserInfo(),null,"DetMap....."+DetMap);
						BaseLogger.log("3",getUserInfo(),null,"DetList....."+DetList);
						BaseLogger.log("3",getUserInfo(),null,"DetList....."+DetList.size());
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;

					for (int i = 0; i < DetList.size(); i++) {
						DetMap = (HashMap) DetList.get(i);

						lsRefSer = (String) DetMap.get("REF_SER");
						lsRefNo = (String) DetMap.get("REF_NO");
						// AMOUNT was stored as a boxed Double; string concatenation and parsing
						// turn it back into a primitive.
						lcAmount = Double.parseDouble(DetMap.get("AMOUNT") + "");

						BaseLogger.log("3",getUserInfo(),null,"lsRefSer.....@" + lsRefSer + "..lsRefNo....." + lsRefNo
								+ "..lcAmount...." + lcAmount);

						// lock the receivable row with the syntax of the current database
						if("db2".equalsIgnoreCase(CommonConstants.DB_NAME) || "mysql".equalsIgnoreCase(CommonConstants.DB_NAME))
					 	 { 
					 	 sql =
					 	"select pdc_amount,tot_amt,adj_amt, pdc_amount_adj from receivables where tran_ser = ? and ref_no =? and line_no__ref = 1 for update ";
					 	 }
					 	else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) { sql =
					  	"select pdc_amount,tot_amt,adj_amt, pdc_amount_adj from receivables (updlock) where tran_ser = ? and ref_no =? and line_no__ref = 1";}
					 	else { sql =
					  	" select pdc_amount,tot_amt,adj_amt, pdc_amount_adj from receivables where tran_ser = ? and ref_no =? and line_no__ref = 1 for update nowait"; }
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, lsRefSer);
						pstmt.setString(2, lsRefNo);
						rs = pstmt.executeQuery();

						// Only the receivable line with line_no__ref 1 is matched; a missing row
						// rejects the whole confirmation with VTLCKERR.
						if (rs.next()) {
							lcOldamount = rs.getDouble("pdc_amount");
							lcTotamt = rs.getDouble("tot_amt");
							lcAdjamt = rs.getDouble("adj_amt");
							lcOldamountAdj = rs.getDouble("pdc_amount_adj");
						} else {
							rs.close();
							pstmt.close();
							errCode = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
							return errCode;
						}
						BaseLogger.log("3",getUserInfo(),null,"lcOldamount......" + lcOldamount + "...lcTotamt....." + lcTotamt
								+ "...lcAdjamt...." + lcAdjamt + "..lcOldamountAdj..." + lcOldamountAdj);
						rs.close();
						rs = null;
						pstmt.close();
						pstmt = null;

						// Open balance is tot_amt minus adj_amt minus pdc_amount plus
						// pdc_amount_adj, and both sides are rounded to two decimals. Example:
						// 1000 − 200 − 300 + 50 = 550, so a line of 600 returns VTAMT while 550
						// passes.
						if (finCommon.getRequiredDecimal(lcAmount, 2) > finCommon
								.getRequiredDecimal(lcTotamt - lcAdjamt - lcOldamount + lcOldamountAdj, 2)) {
							errCode = itmDBAccessEJB.getErrorString("", "VTAMT", "", "", conn);
							return errCode;
						}
						// The new pdc_amount is the old value read under lock plus this line's
						// amount. Two lines with the same reference accumulate, because the second
						// pass re-reads the row the first pass updated.
						sql = "update receivables set pdc_amount = ? + ? where tran_ser = ? and ref_no =? and line_no__ref = 1";
						pstmt = conn.prepareStatement(sql);
						pstmt.setDouble(1, lcOldamount);
						pstmt.setDouble(2, lcAmount);
						pstmt.setString(3, lsRefSer);
						pstmt.setString(4, lsRefNo);

						upd = pstmt.executeUpdate();
						BaseLogger.log("3",getUserInfo(),null,"no of row update = " + upd);

						pstmt.close();
						pstmt = null;

					}

					// Marks the header confirmed with the current server time and the login
					// employee.
					sql = "update pdc_received set status='C' ,status_date= ?,emp_code__aprv=? where tran_id=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					pstmt.setString(2, loginEmpCode);
					pstmt.setString(3, tranId);
					upd = pstmt.executeUpdate();
					BaseLogger.log("3",getUserInfo(),null,"no of row update = " + upd);
					pstmt.close();
					pstmt = null;

					// When no row is updated, errCode stays empty, so confirm returns an empty
					// string without committing.
					if (upd > 0) {
						errCode = itmDBAccessEJB.getErrorString("", "VTCICONF3", "", "", conn);
					}
				}
			} else if ("C".equalsIgnoreCase(status)) {
				errCode = itmDBAccessEJB.getErrorString("", "VTMCONF1", "", "", conn);
				return errCode;
			} else if ("P".equalsIgnoreCase(status)) {
				errCode = itmDBAccessEJB.getErrorString("", "VTPROC", "", "", conn);
				return errCode;
			} else if ("X".equalsIgnoreCase(status)) {
				errCode = itmDBAccessEJB.getErrorString("", "VTCANC02", "", "", conn);
				return errCode;
			}
		}

		catch (SQLException e) {
			// SQL and other failures are both rethrown as ITMException; the error string built
			// here is never returned.
			BaseLogger.log("3",getUserInfo(),null,"Exception :PdcReceivedConf :gbfRetrievePdcReceived :SQLException :==>\n" + e.getMessage());
			errCode = genericUtility.createErrorString(e);
			throw new ITMException(e);
		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :PdcReceivedConf :gbfRetrievePdcReceived :==>" + e.getMessage());
			errCode = genericUtility.createErrorString(e);
			throw new ITMException(e);
		}
	
		finally
		{
			try{
				// Closes whatever statement or result set is still open after an early return or
				// exception.
				if(rs!=null)
				{
					rs.close();
					rs = null;
				}
				if(pstmt!=null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			catch(Exception e)
			{
				BaseLogger.log("3",getUserInfo(),null,"Exception : "+e);
				e.printStackTrace();
				throw new ITMException(e);
			}
		}		
		return errCode;
	}
}
