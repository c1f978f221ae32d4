/*
 * Puts a miscellaneous payable on hold by setting its held amount to its outstanding balance.
 * actionHandler logs the call and delegates to actionHold. actionHold reads the row's total,
 * adjusted and held amounts, picks a message code from them, and writes and commits only in the
 * success case; every other path is rolled back. The code is turned into message text by
 * ITMDBAccessEJB.getErrorString on the same connection before it is closed, and that text is what
 * the caller receives.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.Stateless;

/**
 * Session Bean implementation class MiscPayablesHld
 */
@Stateless
public class MiscPayablesHld extends ActionHandlerEJB implements MiscPayablesHldLocal, MiscPayablesHldRemote {

	public String actionHandler() throws RemoteException,ITMException{
		return "";
	}

	/**
	 * Any exception from actionHold is logged and rethrown wrapped in ITMException, so the caller
	 * gets either message text or an exception.
	 */
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException {
		BaseLogger.log("3", getUserInfo(), null, "MiscPayablesHld:actionHandler called");
		String retString = null;
		try {
			BaseLogger.log("3", getUserInfo(), null, "Transaction ID To Hold :: " + tranID);
			retString = actionHold(tranID, xtraParams);
			 
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :MiscPayablesHld :actionHandler:" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null, "returning from MiscPayablesHld actionHandler" + retString);
		return retString;
	}
	private String actionHold(String tranID, String xtraParams) throws ITMException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String errCode = "", errString = "", sql = "", updSql = "";
		int rows = 0;
		float totAmt = 0, adjAmt = 0, holdAmt = 0, balAmt = 0;
		boolean flag = false;
		try{
			conn = getConnection();
			ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
			// The CASE makes a null HOLD_AMT count as zero; if no row matches, all three amounts
			// stay 0 and the balance check below reports VTBAL2.
			sql = "SELECT TOT_AMT,ADJ_AMT,CASE WHEN HOLD_AMT IS NULL THEN 0 ELSE HOLD_AMT END HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = ?";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,tranID);
			rs = stmt.executeQuery();
			if(rs.next()){
				totAmt = rs.getFloat("TOT_AMT");
				adjAmt = rs.getFloat("ADJ_AMT");
				holdAmt = rs.getFloat("HOLD_AMT");				
			}
			rs.close();rs = null;
			stmt.close();stmt = null;
			
			balAmt = totAmt - adjAmt;
			
			// Example: TOT_AMT 1000 and ADJ_AMT 400 give a balance of 600; with no existing hold,
			// the update sets HOLD_AMT to 600, while an existing nonzero hold yields VTHOLD4 and
			// nothing is written.
			if(balAmt == 0) {
				errCode = "VTBAL2";
			} else if(holdAmt != 0){				
				errCode = "VTHOLD4";				
			} else{
				updSql = "UPDATE MISC_PAYABLES SET HOLD_AMT = TOT_AMT - ADJ_AMT WHERE TRAN_ID = ?";
				BaseLogger.log("3", getUserInfo(), null, "Updating SQL :: " +updSql);
				stmt = conn.prepareStatement(updSql);
				stmt.setString(1,tranID);
				rows = stmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "rows----["+rows+"]");
				stmt.close();stmt = null;
			}
				
			// An empty errCode here means the update ran; the method commits only when a row
			// changed, otherwise flag forces a rollback and an empty string is returned.
			if(errCode == null || errCode.trim().length() == 0){
				if(rows > 0){
					errCode = "VTHOLD2";
					conn.commit();
					BaseLogger.log("3", getUserInfo(), null, "\n <==== Transaction Updated Successfully ====>");
				}else{
					flag = true;
				}
			} else{
				flag = true;
			}
			if(errCode != null && errCode.trim().length() > 0 ){
				BaseLogger.log("3", getUserInfo(), null, "MiscPayablesHld:errCode:" + errCode);
				errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :MiscPayablesHld :" + e.getMessage() + ":");
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					// flag is true on every path that did not commit, so pending work is rolled
					// back before the statement and connection are closed.
					if(flag){
						conn.rollback();
					}
					if (rs != null)	{
						rs.close();
						rs = null;
					}
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
					conn.close();
					conn = null;
				}
			} catch (Exception d) {
				d.printStackTrace();
				BaseLogger.log("3", getUserInfo(), null, "Exception in MiscPayablesHld:actionHold()" + d.getMessage());
				throw new ITMException(d);
			}
		}
		return errString;
  	}
}
