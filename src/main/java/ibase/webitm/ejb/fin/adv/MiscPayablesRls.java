/*
 * Releases a hold on a miscellaneous payable by resetting its held amount to zero. actionHandler
 * logs the call and delegates to actionRelease. actionRelease reads the row's total, adjusted and
 * held amounts, picks a message code from them, and writes and commits only in the success case;
 * every other path is rolled back. The code is turned into message text by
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
 * Session Bean implementation class MiscPayablesRls
 */
@Stateless
public class MiscPayablesRls extends ActionHandlerEJB implements MiscPayablesRlsLocal, MiscPayablesRlsRemote {

	public String actionHandler() throws RemoteException,ITMException{
		return "";
	}

	/**
	 * Any exception from actionRelease is logged and rethrown wrapped in ITMException, so the
	 * caller gets either message text or an exception.
	 */
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException,
			ITMException {
		BaseLogger.log("3", getUserInfo(), null, "MiscPayablesRls:actionHandler called");
		String retString = null;
		try {
			BaseLogger.log("3", getUserInfo(), null, "Transaction ID ::" + tranID);
			retString = actionRelease(tranID, xtraParams);
			 
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :MiscPayablesRls :actionHandler:" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null, "returning from MiscPayablesRls actionHandler" + retString);
		return retString;
	}
	private String actionRelease(String tranID, String xtraParams) throws ITMException{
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
			// The CASE makes a null HOLD_AMT count as zero; if no row matches, all amounts stay 0
			// and the balance check reports VTBAL2.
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
			
			// Example: TOT_AMT 1000, ADJ_AMT 400 and HOLD_AMT 600 give a nonzero balance with a
			// hold present, so HOLD_AMT becomes 0 and VTHOLD1 results; a zero hold instead gives
			// VTHOLD5 with no write.
			if(balAmt == 0) {
				errCode = "VTBAL2";
			} else if(holdAmt != 0){
				updSql = "UPDATE MISC_PAYABLES SET HOLD_AMT = 0 WHERE TRAN_ID = ?";
				BaseLogger.log("3", getUserInfo(), null, "Updating SQL :: " +updSql);
				stmt = conn.prepareStatement(updSql);
				stmt.setString(1,tranID);
				rows = stmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "rows----["+rows+"]");
				stmt.close();stmt = null;
			} else{
				errCode = "VTHOLD5";
			}
				
			// An empty errCode here means the update ran; the method commits only when a row
			// changed, otherwise flag forces a rollback and an empty string is returned.
			if(errCode == null || errCode.trim().length() == 0){
				if(rows > 0){
					errCode = "VTHOLD1";
					conn.commit();
					BaseLogger.log("3", getUserInfo(), null, "\n <==== Transaction Updated Successfully ====>");
				}else{
					flag = true;
				}
			} else{
				flag = true;
			}
			if(errCode != null && errCode.trim().length() > 0 ){
				BaseLogger.log("3", getUserInfo(), null, "MiscPayablesRls:errCode:" + errCode);
				errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :MiscPayablesRls :" + e.getMessage() + ":");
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
				BaseLogger.log("3", getUserInfo(), null, "Exception in MiscPayablesRls:actionHold()" + d.getMessage());
				throw new ITMException(d);
			}
		}
		return errString;
  	}
}
