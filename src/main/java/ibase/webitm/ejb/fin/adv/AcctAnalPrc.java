/*
 * Copies analysis codes onto a target account in ACCOUNTS_ANALYSIS, taking them either from
 * another account's existing rows or from an inclusive range of ANALYSIS codes. The string
 * overload parses the XML into a DOM and passes it to the DOM overload. That overload reads the
 * fields, gathers the codes into a list, then checks each one against the target and inserts the
 * ones it lacks. Each new row is stamped with the current date and the user and terminal from
 * xtraParams. It commits when at least one row went in and returns the message string for VTSUCC
 * or VTNCOPY.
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
 * Stateless bean offered through both the local and remote views; it holds no fields, so each call
 * works only with its own connection and locals.
 */
@Stateless
public class AcctAnalPrc extends ProcessEJB implements AcctAnalPrcLocal,
		AcctAnalPrcRemote {

	/**
	 * No-argument entry declared by both views; it does no work and returns an empty string.
	 */
	public String process() throws RemoteException, ITMException {
		return "";
	}

	/**
	 * Only xmlString is parsed, and a null or blank one leaves dom null; dom1 is always passed on
	 * as null. Any exception, including one thrown by the DOM overload, is logged and rethrown
	 * wrapped in ITMException.
	 */
	public String process (String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException{
		BaseLogger.log ("3", getUserInfo(), null, "AcctAnalEJB called") ;
		Document dom = null;
		Document dom1 = null;
		String resString = null;
		try{
			if (xmlString != null && xmlString.trim().length() > 0) {
				BaseLogger.log("3", getUserInfo(), null, "XML String :"
						+ xmlString);
				E12GenericUtility genericUtility  = new E12GenericUtility();
				dom = genericUtility.parseString(xmlString);
				genericUtility = null;
			}
			resString = process(dom,dom1,windowName,xtraParams);
		}catch(Exception e){
			BaseLogger.log ("3", getUserInfo(), null, "Exception :AcctAnalEJB : process(String xmlString):" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		BaseLogger.log ("3", getUserInfo(), null, "returning from Process "+ resString);
		return resString;
	}
	public String process(Document dom, Document dom1, String windowName, String xtraParams) throws RemoteException, ITMException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null ;
		PreparedStatement pstmt1 = null ;
		String sql = "";
		String insertSql = "";
		String insertSql1 = "";
		String acctCode = "";
		String analCodeFr="";
		String acctCodetgt = "";
		String errCode ="";
		String retString= "";
		String analCodeTo	="";
		String chgTerm = "";
		String chgUser = "";
		int insertCount = 0;
		int cnt = 0;
		int upd = 0;
		int count = 0;
		
		ArrayList analCode = new ArrayList ();		
		new ConnDriver(); 
		E12GenericUtility genericUtility  = new E12GenericUtility();
		try{
			conn = getConnection();			
			acctCode=genericUtility.getColumnValue("acct_code__src",dom);
			// A null acct_code__src selects range mode, where both bounds are inclusive:
			// anal_code__fr A and anal_code__to C yields A, C and every code sorting between them.
			if (acctCode != null) {
				sql = "SELECT ANAL_CODE FROM ACCOUNTS_ANALYSIS WHERE ACCT_CODE = ?";
			} else {
				analCodeFr=genericUtility.getColumnValue("anal_code__fr",dom);
				analCodeTo=genericUtility.getColumnValue("anal_code__to",dom);
				sql=" SELECT ANAL_CODE FROM ANALYSIS  WHERE ANAL_CODE >= ? AND ANAL_CODE <= ?";
			}			
			BaseLogger.log ("3", getUserInfo(), null, "AcctAnalEJB :actionCopy:sql:" + sql);
			
			stmt = conn.prepareStatement(sql);
			// Binding has to follow the same branch as the SQL choice, since the account query has
			// one placeholder and the range query two.
			if (acctCode != null) {
				stmt.setString(1, acctCode);
			} else {
				stmt.setString(1, analCodeFr);
				stmt.setString(2, analCodeTo);
			}
			rs = stmt.executeQuery();
			// All source codes are gathered before any insert, so the source query is finished
			// before the write loop starts.
			while(rs.next()){
				analCode.add(rs.getString(1));				
			}
			rs.close();
			stmt.close();
			acctCodetgt =  genericUtility.getColumnValue("acct_code__tgt",dom);
			  chgUser = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode") ;
				chgTerm = genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId") ;
			// Placeholder order is account, code, date, user, terminal, and the bindings inside
			// the loop follow that order.
			insertSql = "INSERT INTO ACCOUNTS_ANALYSIS(ACCT_CODE,ANAL_CODE,CHG_DATE,CHG_USER,CHG_TERM) VALUES (?,?,?,?,?)";
			pstmt = conn.prepareStatement(insertSql);	
			BaseLogger.log ("3", getUserInfo(), null, "insertSql:" + insertSql);
			sql = "SELECT COUNT(*) FROM ACCOUNTS_ANALYSIS WHERE ACCT_CODE = ? AND ANAL_CODE = ?";
			pstmt1 = conn.prepareStatement(sql);
			// For each code, COUNT(*) for the target and code pair decides: 0 or no row leads to
			// an insert, 1 or more skips it. Running the copy twice with the same input therefore
			// adds nothing the second time.
			for( cnt = 0; cnt < analCode.size(); cnt ++ ){				
				pstmt1.setString(1, acctCodetgt);
				pstmt1.setString(2, analCode.get(cnt).toString());
				rs.close();
				rs = pstmt1.executeQuery();
				// insert only when the target account does not have this analysis code yet
				if (!rs.next() || (count = rs.getInt (1)) <= 0) {
					pstmt.setString (1, acctCodetgt);
					pstmt.setString (2, analCode.get(cnt).toString());
					// CHG_DATE takes the current time as a java.sql.Date.
					pstmt.setDate(3, new Date(System.currentTimeMillis()));
					pstmt.setString(4, chgUser);
					pstmt.setString(5, chgTerm);
				
					upd = pstmt.executeUpdate();
					if(upd > 0){
						insertCount ++;
					}
					pstmt.clearParameters();
				}			
			}			
			BaseLogger.log ("3", getUserInfo(), null, "Rows Inserted :: " + insertCount);
			// The commit is issued only when at least one row was inserted; with zero inserts the
			// code is VTNCOPY and no commit is made here.
			if (insertCount > 0){
				BaseLogger.log ("3", getUserInfo(), null, "Process Completed Successfully......");
				errCode = "VTSUCC";
				conn.commit();
			} else if (insertCount == 0){
				BaseLogger.log ("3", getUserInfo(), null, "No Record Inserted....");
				errCode = "VTNCOPY";
			}
			ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
			// The chosen code becomes the returned message through getErrorString on the same
			// connection, so this runs before the connection is closed in finally.
			retString = itmDBAccessEJB.getErrorString ("", errCode, "", "", conn);				
		} catch (SQLException e) {
			BaseLogger.log ("3", getUserInfo(), null, "Exception : AcctAnalEJB : process()" + e.getMessage());
			throw new ITMException(e); 		
		}catch (Exception e) {
			BaseLogger.log ("3", getUserInfo(), null, "Exception :AcctAnalEJB :process():" + e.getMessage());
			throw new ITMException(e);
		} finally{
			// Each non-null result set and statement is closed, then the connection; any failure
			// during cleanup is swallowed, so it cannot replace the result or an exception already
			// thrown.
			try{
				BaseLogger.log ("3", getUserInfo(), null, "Closing Database Connection......");
				if (rs != null) { try { rs.close(); } catch (Exception ex) {} }
				if (stmt != null) { try { stmt.close(); } catch (Exception ex) {} }
				if (pstmt != null) { try { pstmt.close(); } catch (Exception ex) {} }
				if (pstmt1 != null) { try { pstmt1.close(); } catch (Exception ex) {} }
				conn.close();conn = null;
				genericUtility = null;
			}catch(Exception e){
				
			}
		}
		return retString;
	}

}
