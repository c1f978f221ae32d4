/*
 * Copies cost centre codes onto a target account in ACCOUNTS_CCTR, taking them either from the
 * source account's existing rows or from an inclusive range of COSTCTR codes. The string overload
 * parses the XML into a DOM and passes it to the DOM overload. That overload reads the fields,
 * gathers the codes into a list, then checks each one against the target and inserts the ones it
 * lacks. Each new row is stamped with the current date and the user and terminal from xtraParams.
 * It commits when at least one row was inserted, rolls back otherwise, and returns the message
 * string for VTSUCC or VTNCOPY.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ProcessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Stateless bean offered through both the local and remote views; it keeps no fields, so every
 * call uses only its own connection and locals.
 */
@Stateless
public class AcctCctrPrc extends ProcessEJB implements AcctCctrPrcLocal,
		AcctCctrPrcRemote {

	/**
	 * No-argument entry declared by both views; it does nothing and returns an empty string.
	 */
	public String process() throws RemoteException, ITMException {
		return "";
	}

	/**
	 * A non-blank xmlString is parsed into dom; xmlString2 is not read and dom1 is passed on as
	 * null. Failures are logged with a stack trace and rethrown wrapped in ITMException.
	 */
	public String process (String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException{
		BaseLogger.log ("3", getUserInfo(), null, "AcctCctrCpyEJB called") ;
		Document dom = null;
		Document dom1 = null;
		String retString = null;
		try{
			if(xmlString!=null && xmlString.trim().length() != 0){
				BaseLogger.log("3", getUserInfo(), null, "XML String :"+xmlString);
				E12GenericUtility genericUtility = new E12GenericUtility();
				dom = genericUtility.parseString(xmlString);
				genericUtility = null;
			}
			retString = process(dom, dom1, windowName, xtraParams);

		}catch(Exception e){
			BaseLogger.log ("3", getUserInfo(), null, "Exception :AcctCctrCpyEJB :Process (String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log ("3", getUserInfo(), null, "Returning from Process :: "+retString);
		return retString;
	}
	public String process(Document dom, Document dom1, String windowName,
			String xtraParams) throws RemoteException, ITMException {
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		String sql = "";
		String insertSql = "";
		String insertSql1 = "";
		String actCode = "";
		String cctrCode = "";
		String actCodeTgt = "";
		String retString = "";
		String errCode = "";
		String ccrtCodeFr = "";
		String ccrtCodeTo = "";	
		String chgTerm = "";
		String chgUser = "";		
		int insertCount = 0;
		int cnt = 0;		
		int upd = 0;
		int count = 0;
		ArrayList actCctrCode = new ArrayList ();
		ConnDriver conDriver = new ConnDriver();
		E12GenericUtility genericUtility = new E12GenericUtility ();
		try{
			conn = getConnection();			
			// Source and target accounts are both read up front; a null source account switches
			// the lookup to range mode.
			actCode = genericUtility.getColumnValue("acct_code__src", dom);				
			actCodeTgt = genericUtility.getColumnValue("acct_code__tgt", dom);
			BaseLogger.log ("3", getUserInfo(), null, "AcctCctrCpyEJB :actCode:" + actCode+":");			
			if(actCode != null){
				sql = "SELECT ACCOUNTS_CCTR.CCTR_CODE FROM ACCOUNTS_CCTR WHERE ACCOUNTS_CCTR.ACCT_CODE = ?";
			}
			else{				
				// Range bounds are both inclusive, so cctr_code__fr C01 and cctr_code__to C03
				// select C01, C03 and every code sorting between them.
				ccrtCodeFr = genericUtility.getColumnValue("cctr_code__fr", dom);
				ccrtCodeTo = genericUtility.getColumnValue("cctr_code__to", dom);						
				sql = "SELECT COSTCTR.CCTR_CODE FROM COSTCTR  WHERE COSTCTR.CCTR_CODE >= ? AND COSTCTR.CCTR_CODE <= ?";					
			}			
			BaseLogger.log ("3", getUserInfo(), null, "AcctCctrCpyEJB :sql :"+ sql);
			stmt = conn.prepareStatement(sql);
			// Binding must mirror the SQL branch above, since the account query takes one
			// parameter and the range query two.
			if(actCode != null){
				stmt.setString(1, actCode);
			}
			else{
				stmt.setString(1, ccrtCodeFr);
				stmt.setString(2, ccrtCodeTo);
			}
			rs = stmt.executeQuery();
			while(rs.next()){				
				actCctrCode.add(rs.getString(1));
			}
			BaseLogger.log ("3", getUserInfo(), null, "AcctCctrCpyEJB:actCctrCode:"+ actCctrCode);			

			chgUser = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode") ;
			chgTerm = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId") ;
			// This column list puts CHG_TERM before CHG_USER, so placeholder 4 gets the terminal
			// and 5 the user; changing only one side would swap the stored values.
			insertSql = "INSERT INTO ACCOUNTS_CCTR(ACCT_CODE,CCTR_CODE ,CHG_DATE,CHG_TERM ,CHG_USER) VALUES (?,?,?,?,?)";			
			pstmt = conn.prepareStatement(insertSql);	
			
			BaseLogger.log ("3", getUserInfo(), null, "insertSql:" + insertSql);
			// The source result set is closed before the loop, which reads each count through its
			// own result set rs1.
			if(rs!=null){
				rs.close();
			}
			sql = "SELECT COUNT(*) AS COUNT FROM ACCOUNTS_CCTR WHERE ACCT_CODE = ? AND CCTR_CODE = ? ";
			pstmt1 = conn.prepareStatement(sql);
			// For each gathered code the count query runs for the target: no row or a count of 0
			// leads to an insert, while 1 or more skips it. A second run with the same input
			// inserts nothing.
			for( cnt = 0; cnt < actCctrCode.size(); cnt ++ ){
				BaseLogger.log ("3", getUserInfo(), null, "actCodeTgt ::" +actCodeTgt+" :: Cctr Code :: "+actCctrCode.get(cnt).toString());
				pstmt1.setString(1, actCodeTgt);
				pstmt1.setString(2, actCctrCode.get(cnt).toString());
				rs1 = pstmt1.executeQuery();
				// insert only when the target account does not have this cost centre yet
				if (!rs1.next() || (count = rs1.getInt ("COUNT")) <= 0) {
					BaseLogger.log ("3", getUserInfo(), null, "Count :: "+count+"\n"+"actCodeTgt ::" +actCodeTgt+"\n"+"CctrCode :" +actCctrCode.get(cnt).toString());
					pstmt.setString (1, actCodeTgt);
					pstmt.setString (2, actCctrCode.get(cnt).toString());
					pstmt.setDate(3, new Date(System.currentTimeMillis()));
					pstmt.setString(4, chgTerm);
					pstmt.setString(5, chgUser);
					 
					upd = pstmt.executeUpdate();
					if(upd > 0){
						insertCount ++;  
					}					
					pstmt.clearParameters();
				}	
				// rs1 is closed and cleared on every pass, whether or not an insert happened, so
				// finally only meets one left open by an exception.
				rs1.close();
				rs1 = null;
			}
			BaseLogger.log ("3", getUserInfo(), null, "Rows Inserted :: " + insertCount);
			// insertCount never drops below zero, so one branch always runs: rows added are
			// committed, and a run that added none is rolled back.
			if (insertCount > 0){
				BaseLogger.log ("3", getUserInfo(), null, "Process Completed Successfully......");
				errCode = "VTSUCC";	
				conn.commit();

			} else if (insertCount == 0){
				BaseLogger.log ("3", getUserInfo(), null, "No Record Inserted....");
				errCode = "VTNCOPY";
				conn.rollback();
			}
			ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
			// The chosen code is turned into the returned message through getErrorString on this
			// connection, which finally closes afterwards.
			retString = itmDBAccessEJB.getErrorString ("", errCode, "", "", conn);	
		} catch (SQLException e) {
			BaseLogger.log ("3", getUserInfo(), null, "Exception : AcctCctrCpyEJB : actionCopy()" + e.getMessage());
			throw new ITMException(e); 
		}
		catch (Exception e) {
			BaseLogger.log ("3", getUserInfo(), null, "Exception :AcctCctrCpyEJB :actionCopy():" + e.getMessage());
			throw new ITMException(e);
		} finally{			
			// Each resource that is still open is closed, then the connection; any failure here is
			// ignored, so it cannot replace the result or an exception already thrown.
			try{
				BaseLogger.log ("3", getUserInfo(), null, "Closing Database Connection......");
				if(rs1 != null){ rs1.close(); rs1 = null; }
				if(stmt != null){ stmt.close(); stmt = null; }
				if(pstmt != null){ pstmt.close(); pstmt = null; }
				if(pstmt1 != null){ pstmt1.close(); pstmt1 = null; }
				conn.close();conn = null;
				genericUtility = null;
			}catch(Exception e){
				
			}
		}
		return retString;
	}

}
