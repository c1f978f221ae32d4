/*
 * Approves or rejects a workflow request on a supplier bank record, named by a colon-separated key
 * in tranId holding the supplier code, the effective-from date and the valid-upto date. The
 * approver's login code is looked up from the employee code and packed into an xtraParams string.
 * For "SUPAPRV" the row's beneficiary bank code is fetched and the work is handed to
 * SupplierBankConf.confirm. For "SUPREJECT" the row's wf_status is set to 'R'. All statements
 * share one connection with auto-commit off, and the finally block commits unless isError was set,
 * in which case it rolls back.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.StringTokenizer;

import javax.naming.InitialContext;

public class SupplierBankWfConf 
{
	
	/**
	 * Returns "Y" on success. A rejected approval returns SupplierBankConf's own reply, and a
	 * reject that touches no row returns "". Any exception is rethrown wrapped in ITMException
	 * after the rollback.
	 */
	public String confirm(String tranId, String empCodeAprv, String xmlDataAll, String keyFlag) throws RemoteException,ITMException 
	{
		BaseLogger.log("3", null, null, ">>>>> SupplierBankWfConf confirm called <<<<<");
		BaseLogger.log("3", null, null, ">>> SupplierBankWfConf Parameters tranId:" + tranId );
		BaseLogger.log("3", null, null, ">>> SupplierBankWfConf Parameters empCodeAprv:" + empCodeAprv );				
		BaseLogger.log("3", null, null, ">>>>> SupplierBankWfConf confirm xmlDataAll:" + xmlDataAll);
		BaseLogger.log("3", null, null, ">>>>> SupplierBankWfConf confirm keyFlag:" + keyFlag);
		
		
		String loginCode = "";
		String loginSiteCode = "";
		String xtraParams = "";
		String	suppCode = "";
		String	effFromStr = "";
		String	validUptoStr = "";
		
		String retString = "";
		int updCnt = 0;
		boolean isError = false;
		
		Timestamp effFromDate = null;
		Timestamp validUptoDate = null;
		
		Connection conn = null;
		PreparedStatement pstmt		= null;
		ResultSet rs=null;
		String sql  = "";
		ConnDriver connDriver = new ConnDriver();
		InitialContext ctx = null;
		AppConnectParm acp = null;
		SupplierBankConf suppBankConf = null;
		
		try
		{
			conn = connDriver.getConnectDB("DriverITM");
			connDriver = null;
			// With auto-commit off, nothing done here is durable until the finally block decides
			// between commit and rollback.
			conn.setAutoCommit(false);
			E12GenericUtility genericUtility = new E12GenericUtility();
			
			//to get the primary keys from tranId string..
			String[] pkValuesArr = string2StringArray(tranId,":");
			// tranId must yield at least three tokens, for example "SUP1:<effFrom>:<validUpto>".
			// Empty tokens are skipped, so "SUP1::x" gives only two and index 2 throws, which the
			// catch rolls back.
			suppCode = pkValuesArr[0].trim();
			effFromStr = pkValuesArr[1].trim();
			validUptoStr = pkValuesArr[2].trim();
			
			BaseLogger.log("3", null, null, ">>>Array suppCode:" + suppCode );
			BaseLogger.log("3", null, null, ">>>Array effFromStr:" + effFromStr );
			BaseLogger.log("3", null, null, ">>>Array validUptoStr:" + validUptoStr );
			
			// A null approver stays null and is bound as-is, so no users row matches and loginCode
			// stays "".
			if(empCodeAprv != null && empCodeAprv.trim().length() > 0)
			{
				empCodeAprv = empCodeAprv.trim();
			}
			sql = " select code from users where emp_code = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,empCodeAprv);
			rs = pstmt.executeQuery();
			if (rs.next()) 
			{
				loginCode = rs.getString(1);
			}
			BaseLogger.log("3", null, null, ">>>>from users loginCode:" + loginCode );
			
			loginCode = loginCode == null ? "" : loginCode.trim();
											
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// Pairs are joined with "~~". loginSiteCode is always "" in this method.
			xtraParams = "loginCode="+ loginCode +"~~"
					+ "loginSiteCode="+ loginSiteCode +"~~"
					+ "loginEmpCode="+ empCodeAprv;
			
			BaseLogger.log("3", null, null, ">>>xtraParams:" + xtraParams );
			
			// keyFlag is matched exactly and case-sensitively. Any other value skips both
			// branches, commits with no change and returns "".
			if(keyFlag != null && "SUPAPRV".equals(keyFlag))
			{
				BaseLogger.log("3", null, null, ">>>Approved The Supplier Bank Transaction Request<<<<" );	
				// SupplierBankConf reads its key as suppCode:bankCode:effFrom: the bank code is the one of the row this tranId names
				sql = "select bank_code__ben from supplier_bank where supp_code = ? and eff_from = ? and valid_upto = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, suppCode);
				// Dates arrive in the application format, are converted to the DB format and get a
				// midnight time appended. If the result is not in Timestamp.valueOf's format it
				// throws IllegalArgumentException into the catch.
				pstmt.setTimestamp(2, Timestamp.valueOf(genericUtility.getValidDateString(effFromStr, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) + " 00:00:00.0"));
				pstmt.setTimestamp(3, Timestamp.valueOf(genericUtility.getValidDateString(validUptoStr, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) + " 00:00:00.0"));
				rs = pstmt.executeQuery();
				// Only the first matching row is read. With no row the bank code is "", so the key
				// becomes "SUP1::<effFrom>".
				String bankCodeBen = rs.next() ? rs.getString(1) : "";
				rs.close(); rs = null;
				pstmt.close(); pstmt = null;
				suppBankConf = new SupplierBankConf();
				retString = suppBankConf.confirm(suppCode + ":" + bankCodeBen + ":" + effFromStr, xtraParams, "Y" );
				BaseLogger.log("3", null, null, ">>>>>>SupplierBankConf return from confirm:" + retString );
				// Success is detected only by the substring "VTCONSUCF" in the reply. Otherwise
				// isError forces a rollback of this connection, and retString keeps the reply
				// text.
				if(retString.indexOf("VTCONSUCF") > -1)
				{
					BaseLogger.log("3", null, null, ">>>In SupplierBankWfConf Transaction Confirmed Successfuly" );
					retString="Y";
				}
				else
				{
					isError = true;
					BaseLogger.log("3", null, null, ">>>Exception while calling EJB SupplierBankWfConf component" );
				}
				
			}
			else if(keyFlag != null && "SUPREJECT".equals(keyFlag))
			{
				BaseLogger.log("3", null, null, ">>>Reject The Supplier Bank Transaction Request<<<<" );				
				
				if(tranId != null && tranId.trim().length() > 0)
				{
					//converting effFromStr and validUptoStr date in to Timestamp format.. 
					 effFromDate =Timestamp.valueOf(genericUtility.getValidDateString(effFromStr, 
							 genericUtility.getApplDateFormat(),genericUtility.getDBDateFormat())+" 00:00:00.0");
					 validUptoDate =Timestamp.valueOf(genericUtility.getValidDateString(validUptoStr, 
							 genericUtility.getApplDateFormat(),genericUtility.getDBDateFormat())+" 00:00:00.0");
					 
					BaseLogger.log("3", null, null, ">>Before reject effFromDate:" + effFromDate);
					BaseLogger.log("3", null, null, ">>Before reject validUptoDate:" + validUptoDate);
					
					// Every row matching all three keys is marked 'R'. The update runs on the same
					// uncommitted connection.
					sql  = "update supplier_bank set wf_status='R' where supp_code= ? and eff_from= ? and valid_upto= ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, suppCode);
					pstmt.setTimestamp(2, effFromDate);
					pstmt.setTimestamp(3, validUptoDate);
					updCnt = pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
					
					BaseLogger.log("3", null, null, ">>>update supplier_bank updCnt:" + updCnt );
										
					// Zero rows updated counts as an error: the finally block rolls back and "" is
					// returned.
					if(updCnt >0)
					{
						BaseLogger.log("3", null, null, ">>>In SupplierBankWfConf Transaction Rejected Successfuly" );
						retString="Y";
					}
					else
					{
						isError=true;
					}
				}
			}
		}
		catch (Exception e) 
			{
				// isError is set before rethrowing so that the finally block, which still runs,
				// rolls back instead of committing.
				isError=true;
				e.printStackTrace();
				BaseLogger.log("3", null, null, ">>Exeption occured");
				throw new ITMException(e);
			}
			
		finally 
		{
			try
			{
				BaseLogger.log("3", null, null, ">>>In finally Check isError:" +isError );
				if(conn != null && isError == false)
				{
					conn.commit();
					BaseLogger.log("3", null, null, ">>>>Connection commit successfuly" );
				}
				else if(conn != null)
				{
					conn.rollback();
					BaseLogger.log("3", null, null, ">>>>Connection rollback successfuly" );
				}
				
				if (conn != null)
				{
					conn.close(); conn=null;
				}
			}
			catch(Exception e)
			{
				BaseLogger.log("3", null, null, "In finally Exception :"+e);
				e.printStackTrace();
				// A failure in commit, rollback or close is rethrown here and replaces any
				// exception already thrown from the try.
				throw new ITMException(e);
			}
		}
		return retString;
	}
	
	/**
	 * Splits on any character contained in delimeter and drops empty tokens, for example "A::B"
	 * becomes ["A","B"]. An empty string yields a zero-length array.
	 */
	private String[] string2StringArray(String str1, String delimeter) 
	{
		StringTokenizer st = new StringTokenizer(str1, delimeter);
		int count = st.countTokens();
		BaseLogger.log("3", null, null, "TOKEN COUNT" + count );
		String[] arry1 = new String[count];

		int i = 0;
		while (st.hasMoreTokens()) {
			arry1[i] = st.nextToken();
			BaseLogger.log("3", null, null, "Token " + i + " :[" + arry1[i]+ "]"  );
			i++;
			
		}
		return arry1;
	}
}
