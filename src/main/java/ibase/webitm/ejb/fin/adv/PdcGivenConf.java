/*
 * Confirms a post-dated cheque given (pdc_given) transaction and reserves its amounts against the
 * referenced misc_payables rows, all in one JDBC transaction. The short confirm passes a null
 * connection to the four-argument confirm, which checks the header status and, for status E, calls
 * gbfRetrievePdcGiven. That method locks the header and each payable row, checks the amounts, adds
 * each detail amount to pdc_amount and marks the header C. Its result is a message string, and
 * confirm's finally commits only when that string holds VTCICONF3; any other non-empty message
 * rolls back.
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
 * Action handler for confirming pdc_given transactions; all database work runs on the connection
 * chosen in confirm.
 */
public class PdcGivenConf extends ActionHandlerEJB implements PdcGivenConfLocal , PdcGivenConfRemote 
{
	/**
	 * Shared utility used by the short confirm to turn an exception into an error string before it
	 * is rethrown.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();

	/**
	 * Entry point without a caller connection: passing null makes the four-argument confirm open,
	 * commit or roll back, and close its own connection.
	 */
	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException
	{
		String errString = "";
		Connection conn = null;
		try
		{
			errString = confirm(tranId, xtraParams, forcedFlag, conn);
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception in confirm() ==>"+e.getMessage());
			errString = genericUtility.createErrorString(e);
			BaseLogger.log("3",getUserInfo(),null,"errString in cofirm() ==>"+errString);
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}

	/**
	 * Returns an empty string or a message from getErrorString; the message code decides in
	 * finally whether the work is committed or rolled back.
	 */
	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException, ITMException
	{
		String errString = "";
		String loginEmpCode = "";
		BaseLogger.log("3",getUserInfo(),null,"confirm called........@@@");
		String sql = "";
		String status = "";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		FinCommon finCommon = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDBAccessEJB = null;
		ValidatorEJB validatorEJB = null;  
		BaseLogger.log("3",getUserInfo(),null,"tran id = "+tranId);
		boolean connStatus = false;
		boolean isValTran = false;

		try 
		{
			// Only a connection opened here sets connStatus, and only such a connection is
			// committed and closed below; a caller's connection is left open for the caller.
			if (conn == null)
			{
				ConnDriver connDriver = new ConnDriver();
				conn = getConnection();
				conn.setAutoCommit(false);
				connDriver = null;
				connStatus = true;
			}

			finCommon = new FinCommon();
			itmDBAccessEJB =new ITMDBAccessEJB();
			validatorEJB = new ValidatorEJB(); 

			// loginEmpCode is read here for logging; gbfRetrievePdcGiven reads it again itself to
			// stamp the approver.
			loginEmpCode =  validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");  
			BaseLogger.log("3",getUserInfo(),null,"Printing loginEmpCode---1-----"+loginEmpCode+"--");
			{
				// This first status read takes no lock; gbfRetrievePdcGiven reads the status again
				// under a row lock before it changes anything.
				sql = "select status from pdc_given where tran_id=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					isValTran = true;
					status = rs.getString("status");
					// A null status becomes a blank, so it matches none of the codes below and the
					// method returns an empty string with nothing done.
					status = status == null ? " " : status;
				}
				else
				{
					rs.close();
					pstmt.close();
					// An unknown tranId returns VTLCKERR, and because that message is not
					// VTCICONF3 the finally block rolls back.
					errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
					return errString;
				}
				rs.close();
				rs = null; 
				pstmt.close();
				pstmt = null;
			}

			if (!isValTran)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTMCONF20", "", "", conn);
				return errString;
			}
			{
				// Statuses C, P and X each return their own message; any other status except E
				// falls through with an empty result, so nothing is committed or rolled back.
				if (!"E".equalsIgnoreCase(status))
				{
					if ("C".equalsIgnoreCase(status))
					{ 
						errString = itmDBAccessEJB.getErrorString("", "VTMCONF1", "", "", conn);
						return errString;
					}
					if ("P".equalsIgnoreCase(status))
					{
						errString = itmDBAccessEJB.getErrorString("", "VTPROC", "", "", conn);
						return errString;
					}
					if ("X".equalsIgnoreCase(status))
					{
						errString = itmDBAccessEJB.getErrorString("", "VTCANC02", "", "", conn);
						return errString;
					}
				}
				else
				{
					// A non-empty result is returned as is, whether it is the VTCICONF3 success
					// message or a validation error; finally then decides between commit and
					// rollback.
					errString = gbfRetrievePdcGiven(tranId, xtraParams, conn);
					if (errString != null && errString.trim().length() > 0 )
						return errString;
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception ::" + e.getMessage());
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();
			// The rollback runs before the exception is rethrown; the finally block then sees the
			// error string and rolls back again.
			try 
			{
				conn.rollback();
			}
			catch (Exception ex) 
			{
				BaseLogger.log("3",getUserInfo(),null,"Exception while rollbacking222.......");
			}
			throw new ITMException(e);
		}
		finally
		{
			BaseLogger.log("3",getUserInfo(),null,"IN fINALLY PdcGivenConf confirm MATHOD333@#......>>["+connStatus+"]");
			BaseLogger.log("3",getUserInfo(),null,"IN fINALLY PdcGivenConf confirm errString@#......>>["+errString+"]");
			try
			{
				// Only the confirmation message commits; any other message rolls back
				if (errString != null && errString.trim().length() > 0 )
				{
					if(errString.indexOf("VTCICONF3")>-1)
					{
						// On a caller's connection the success message does not commit here; the
						// caller must commit.
						if (connStatus)
						{
							BaseLogger.log("3",getUserInfo(),null,"Transaction commited111.............from PdcGivenConf");
							conn.commit();
						}
					}
					else
					{
						BaseLogger.log("3",getUserInfo(),null,"CONNECTION Rollbacking......................................");
						// Rollback runs for any other non-empty message even on a caller's
						// connection, so it undoes earlier misc_payables updates from the same
						// call.
						conn.rollback();
						BaseLogger.log("3",getUserInfo(),null,"CONNECTION Rollback......................................");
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
				// Only a connection opened by this method is closed.
				if (connStatus) 
					conn.close();
				BaseLogger.log("3",getUserInfo(),null,"The Selected transaction is already confirmed");
			}
			catch(Exception e)
			{
				BaseLogger.log("3",getUserInfo(),null,"Exception : " + e);
				e.printStackTrace();
				throw new ITMException(e);
			}
		}	
		return errString;
	}
	/**
	 * Returns VTCICONF3 when the header is marked confirmed, an error message when a check fails,
	 * or an empty string when the header row is missing or the status update touches no rows.
	 */
	private String gbfRetrievePdcGiven(String tranId, String xtraParams, Connection conn)
	throws RemoteException, ITMException
	{
		String errCode ="";
		String sql ="", status ="", refSer ="", refNo ="", currCode ="", acctCode ="", cctrCode ="", lsRefSer ="", lsRefNo ="", loginEmpCode ="";
		Timestamp dueDate = null;
		double advAmt = 0, amount = 0, exchRate=0, amountBc=0, lineNo=0, lcAmount=0, lcOldamount=0, lcTotamt=0, lcAdjamt=0, lcOldamountAdj=0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ITMDBAccessEJB itmDBAccessEJB = null;
		itmDBAccessEJB =new ITMDBAccessEJB();
		E12GenericUtility genericUtility = new E12GenericUtility();
		FinCommon finCommon = null;
		HashMap DetMap = null;
		ArrayList DetList = new ArrayList();
		ValidatorEJB validatorEJB = null;
		try
		{
			validatorEJB = new ValidatorEJB();
			// The login employee becomes emp_code__aprv on the header when it is confirmed.
			loginEmpCode =  validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			
			{
				// lock the header row so that a concurrent confirmation waits and then sees the new status
				if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) {
					sql = "select status, adv_amt, amount from pdc_given (updlock) where tran_id=?";
				} else {
					sql = "select status, adv_amt, amount from pdc_given where tran_id=? for update";
				}
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					status = rs.getString("status");
					status = status == null ? " " : status;
					// getDouble returns 0 for SQL NULL, so a null adv_amt passes the advance check
					// and a null amount fails the amount check.
					advAmt = rs.getDouble("adv_amt");
					amount = rs.getDouble("amount");
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null; 
			}
			
			{
				// The status is read again under the lock, so a header confirmed by another
				// session in the meantime reaches the C branch below instead of being posted
				// twice.
				if ("E".equalsIgnoreCase(status))
				{
					// Any non-zero advance amount, positive or negative, is rejected with
					// VTPDCADV.
					if(advAmt != 0)
					{
						errCode = itmDBAccessEJB.getErrorString("", "VTPDCADV", "", "", conn);
						return errCode;
					}
					
					if(advAmt < 0 )
					{
						errCode = itmDBAccessEJB.getErrorString("", "VTRCPADV1", "", "", conn);
						return errCode;
					}
					
					// For example, a header amount of 0 or -50 returns VMAMT before any payable
					// row is touched.
					if(amount <= 0)
					{
						errCode = itmDBAccessEJB.getErrorString("", "VMAMT", "", "", conn);
						return errCode;
					}
					
					// All detail lines are loaded into maps before any payable is locked, so the
					// result set is closed before the per-line statements reuse pstmt and rs.
					sql = "SELECT TRAN_ID,"
						+ "REF_SER,"
						+ "REF_NO,"
						+ "DUE_DATE,"
						+ "CURR_CODE,"
						+ "EXCH_RATE,"
						+ "AMOUNT,"
						+ "AMOUNT__BC,"
						+ "ACCT_CODE,"
						+ "CCTR_CODE,"
						+ "LINE_NO"
						+ " FROM PDC_GIVENDET"
						+ " WHERE tran_id = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranId);
					rs = pstmt.executeQuery();
					while(rs.next())
					{
						DetMap = new HashMap();
						DetMap.put("TRAN_ID",tranId);
						DetMap.put("REF_SER",rs.getString("REF_SER"));
						DetMap.put("REF_NO",rs.getString("REF_NO"));
						DetMap.put("DUE_DATE",rs.getTimestamp("DUE_DATE"));
						DetMap.put("CURR_CODE",rs.getString("CURR_CODE"));
						DetMap.put("EXCH_RATE",rs.getDouble("EXCH_RATE"));
						DetMap.put("AMOUNT",rs.getDouble("AMOUNT"));
						DetMap.put("AMOUNT__BC",rs.getDouble("AMOUNT__BC"));
						DetMap.put("ACCT_CODE",rs.getString("ACCT_CODE"));
						DetMap.put("CCTR_CODE",rs.getString("CCTR_CODE"));
						DetMap.put("LINE_NO",rs.getDouble("LINE_NO"));
						
						DetList.add(DetMap);
						BaseLogger.log("3",getUserInfo(),null,"DetMap....."+DetMap);
						BaseLogger.log("3",getUserInfo(),null,"DetList....."+DetList);
						BaseLogger.log("3",getUserInfo(),null,"DetList....."+DetList.size());
					}
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;

					BaseLogger.log("3",getUserInfo(),null,"DetMap.....@@"+DetMap);
					BaseLogger.log("3",getUserInfo(),null,"DetList.....@@"+DetList);
					BaseLogger.log("3",getUserInfo(),null,"DetList.....@@"+DetList.size());

					// Each line is checked and posted in turn; if a later line fails, the updates
					// already made for earlier lines are undone by the rollback in confirm.
					for( int i = 0 ; i < DetList.size() ; i++)
					{
						DetMap = (HashMap) DetList.get(i);
						BaseLogger.log("3",getUserInfo(),null,"DetMap.....@@!!!"+DetMap);

						lsRefSer = (String) DetMap.get("REF_SER");
						lsRefNo = (String) DetMap.get("REF_NO");
						// The stored Double is converted to text and parsed back; a null AMOUNT
						// column has already become 0 through getDouble.
						lcAmount = Double.parseDouble( DetMap.get("AMOUNT") + "");
						
						BaseLogger.log("3",getUserInfo(),null,"lsRefSer....."+lsRefSer+"..lsRefNo....."+lsRefNo+"..lcAmount...."+lcAmount);

						{
							// Lock the referenced payable row using the syntax of the current database
							if("db2".equalsIgnoreCase(CommonConstants.DB_NAME))
							{
								sql = "select pdc_amount,tot_amt,adj_amt,pdc_amount_adj from misc_payables where tran_ser = ? and ref_no = ?  for update";
							}
							else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME))
							{
								sql = "select pdc_amount,tot_amt,adj_amt,pdc_amount_adj from misc_payables (updlock) where tran_ser = ? and ref_no = ?";
							}
							else
							{
								// With nowait, a payable row locked by another session raises an
								// SQLException here instead of waiting; it is rethrown as
								// ITMException.
								sql = " select pdc_amount,tot_amt,adj_amt,pdc_amount_adj from misc_payables where tran_ser = ? and ref_no = ? for update nowait";
							}
							
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1,lsRefSer);
							pstmt.setString(2,lsRefNo);
							rs = pstmt.executeQuery();
							if (rs.next())
							{
								lcOldamount = rs.getDouble("pdc_amount");
								lcTotamt = rs.getDouble("tot_amt");
								lcAdjamt = rs.getDouble("adj_amt");
								lcOldamountAdj = rs.getDouble("pdc_amount_adj");
							
								BaseLogger.log("3",getUserInfo(),null,"lcOldamount......"+lcOldamount+"...lcTotamt....."+lcTotamt+"...lcAdjamt...."+lcAdjamt+"..lcOldamountAdj..."+lcOldamountAdj);
						
							}
							else
							{
								rs.close();
								pstmt.close();
								// no misc_payables row could be read for this reference

								errCode = itmDBAccessEJB.getErrorString("","VTLCKERR","","",conn);
								return errCode;
							}
							rs.close();
							rs = null;
							pstmt.close();
							pstmt = null;
						}

						// The free balance is tot_amt - adj_amt - pdc_amount + pdc_amount_adj; for
						// example 1000 - 200 - 300 + 100 = 600, so a line of 650 returns VTAMT and
						// a line of 500 passes.
						if (lcAmount > (lcTotamt - lcAdjamt - lcOldamount + lcOldamountAdj))
						{
							errCode = itmDBAccessEJB.getErrorString("", "VTAMT", "", "", conn);
							return errCode;
						}
						
						// pdc_amount becomes the value read under lock plus the line amount, e.g.
						// 300 + 500 = 800; if two lines name the same payable, the second line
						// reads 800 and has less balance left.
						sql = "update misc_payables set pdc_amount = ? + ? "+
							  "where tran_ser = ? and ref_no = ? ";

						pstmt = conn.prepareStatement(sql);
						
						pstmt.setDouble(1, lcOldamount);
						pstmt.setDouble(2, lcAmount);
						pstmt.setString(3, lsRefSer);
						pstmt.setString(4, lsRefNo);	
						int upd = pstmt.executeUpdate();
						BaseLogger.log("3",getUserInfo(),null,"no of row update = " + upd);
						pstmt.close();
						pstmt = null; 
					}
					// The header is marked C with the current time as status_date only after every
					// line has passed its check.
					sql = "update pdc_given set status='C' , status_date = ?,emp_code__aprv= ? where tran_id=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					pstmt.setString(2, loginEmpCode);
					pstmt.setString(3, tranId);
					
					int upd = pstmt.executeUpdate();
					BaseLogger.log("3",getUserInfo(),null,"no of row update = " + upd);
					pstmt.close();
					pstmt = null; 
					
					// If no header row is updated, errCode stays empty, so confirm neither commits
					// nor rolls back.
					if (upd > 0)
					{
						errCode = itmDBAccessEJB.getErrorString("", "VTCICONF3", "", "", conn);
					}
				}
				
				// With status E this block is skipped; it returns the same messages as confirm
				// when the locked re-read finds C, P or X.
				if ("C".equalsIgnoreCase(status))
				{ 
					errCode = itmDBAccessEJB.getErrorString("", "VTMCONF1", "", "", conn);
					return errCode;
				}
				if ("P".equalsIgnoreCase(status))
				{
					errCode = itmDBAccessEJB.getErrorString("", "VTPROC", "", "", conn);
					return errCode;
				}
				if ("X".equalsIgnoreCase(status))
				{
					errCode = itmDBAccessEJB.getErrorString("", "VTCANC02", "", "", conn);
					return errCode;
				}
			}
		}
		catch(SQLException e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception :PdcGivenConf :gbfRetrievePdcGiven :SQLException :==>\n" + e.getMessage());
			errCode = genericUtility.createErrorString(e);
			// The error string built here is not returned, because the exception is rethrown;
			// confirm's catch then rolls back.
			throw new ITMException(e);
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception :PdcGivenConf :gbfRetrievePdcGiven :==>"+ e.getMessage());
			errCode = genericUtility.createErrorString(e);
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				// These closes cover statements left open by an early return or an exception
				// inside the loop.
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
			catch(Exception e)
			{
				BaseLogger.log("3",getUserInfo(),null,"Exception : " + e);
				e.printStackTrace();
				throw new ITMException(e);
			}			
		}
		return errCode;
	}
}
