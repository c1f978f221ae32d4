/*
 * Reconciles a single bank statement row by transaction id. actionHandler delegates to actReco,
 * which reads the row's status and returns message VTEPYREV03 when it is already 'R'. Otherwise
 * actReco sets status 'R', copies AMOUNT into AMT_ADJ and stamps STAT_DATE. Commit or rollback is
 * then decided by whether the returned message contains VTRECOSUC.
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
 * Marks a bank statement transaction as reconciled.
 */
@Stateless
public class BankStatRecoAct extends ActionHandlerEJB {

	/**
	 * Any exception from actReco, including an ITMException, is wrapped in a new ITMException
	 * after its stack trace is printed.
	 */
	@Override
	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException {
		String retString = "";		
		try {
			retString = this.actReco(tranId, xtraParams);
			return retString;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
	}

	public String actReco(String tranId, String xtraParams) throws ITMException {
		Connection conn = null;
		String retString = "",errString = "",sql="", status = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double adjAmt = 0.0;
		int updCnt =0;
		ITMDBAccessEJB itmDBAccess = new ITMDBAccessEJB();
		try{
			conn=getConnection(); 
			// check reconciled record of bank statement
			sql = "SELECT STATUS FROM BANK_STATEMENT WHERE TRAN_ID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// When no row matches the id, status stays empty, so the update path runs, updates
			// zero rows and returns an empty string.
			if(rs.next()){
				status = checkNull(rs.getString(1));
			}
			rs.close();rs = null;
			pstmt.close();	pstmt = null;					
			
			if("R".equalsIgnoreCase(status)){
				retString = itmDBAccess.getErrorString("", "VTEPYREV03", "", "", conn ); 
			} else {
				sql = "UPDATE BANK_STATEMENT SET STATUS = ?, AMT_ADJ = AMOUNT ," +
				   " STAT_DATE = sysdate "+
				   " WHERE TRAN_ID = ?";
				pstmt = conn.prepareStatement(sql);				
				pstmt.setString(1, "R");
				pstmt.setString(2, tranId);
				updCnt = pstmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "updCnt. . ." + updCnt);
				if(pstmt != null){
					pstmt.close();pstmt =null;
				}			
				// With zero updated rows, retString stays empty, and the finally block rolls back.
				if(updCnt > 0){
					retString = itmDBAccess.getErrorString("", "VTRECOSUC", "", "", conn ); 
				}
			}			
			
		}catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			try{
				// Only a message containing the success code commits; the already-reconciled
				// message and an empty result both lead to rollback before the connection is
				// closed.
				if(retString.indexOf("VTRECOSUC") > -1){
					conn.commit();
					BaseLogger.log("3", getUserInfo(), null, "Connection Committed. . .");
				}else{
					conn.rollback();
					BaseLogger.log("3", getUserInfo(), null, "Connection Rollback. . .");
				}
				conn.close();
			}catch (Exception e) {
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return retString;
	}
		
	/**
	 * Turns a null column value into an empty string so the status comparison never sees null.
	 */
	private String checkNull(String str){
		if(str == null)
			return "";
		else
			return str;
	}
}
