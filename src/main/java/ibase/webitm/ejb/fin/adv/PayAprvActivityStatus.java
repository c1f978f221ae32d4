/*
 * Checks and updates the sign-off state of an M-PAY transaction in OBJ_SIGN_TRANS, choosing the
 * action by keyFlag. CHKUSRCOND and BOTHAPPROVAL only read rows and return a code. Any other flag
 * names a sign role and a workflow activity. If that role's row is still unsigned ('U'), the
 * method marks it 'V' for the approver and sets the matching WF_PRC_STATUS row to status 4, both
 * in one transaction. The method opens its own connection with auto-commit off, commits or rolls
 * back itself, and closes the connection in its finally block.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PayAprvActivityStatus {
	/**
	 * The result depends on keyFlag: "1" or "0" for CHKUSRCOND, a role code or "NA" for
	 * BOTHAPPROVAL, and "Y", "N" or "" for the role flags. Any exception rolls back and is
	 * rethrown as ITMException.
	 */
	public String confirm(String tranId, String empCodeAprv, String xmlDataAll, String processId ,String keyFlag) throws RemoteException,ITMException
	{
		BaseLogger.log("3",null,null,"Activity Check JB");
		BaseLogger.log("3",null,null,"Parameters ::: tranId["+tranId+"], empCodeAprv["+empCodeAprv+"], xmlDataAll["+xmlDataAll+"],processId["+processId+"],keyFlag["+keyFlag+"]");
		String retString = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		ConnDriver connDriver = new ConnDriver();
		try
		{
			conn = connDriver.getConnectDB("DriverITM");
			connDriver = null;
			// Auto-commit is off so the two updates in the role branch commit or roll back
			// together.
			conn.setAutoCommit(false);
			
			long counter = 0;
			String role_code__sign = "";
			// A null approver code becomes "", so the user lookup and the EMP_CODE update bind ""
			// instead of null.
			empCodeAprv = (empCodeAprv==null)? "" : empCodeAprv.trim();
			
			if("CHKUSRCOND".equalsIgnoreCase(keyFlag))
			{
				// check whether any of the J2 level sign roles exists for this transaction
				sql = "select ROLE_CODE__SIGN from OBJ_SIGN_TRANS WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND ltrim(rtrim(REF_ID)) = ? AND ltrim(rtrim(ROLE_CODE__SIGN)) IN('RLCDJ2L5KF','RLCDJ2L5KS','RLCDJ2L1F','RLCDJ2L1S','RLCDJ2L2F','RLCDJ2L2S','RLCDJ2L5F','RLCDJ2L5S')";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				
				// Returns "1" when none of the listed J2 roles has a row for this reference, and
				// "0" when at least one does.
				if(!rs.next())
				{
					retString = "1";
				}
				else
				{
					retString = "0";
				}
				
				BaseLogger.log("3",null,null,"retString = "+retString);
				
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
			}
			else if("BOTHAPPROVAL".equalsIgnoreCase(keyFlag))
			{
				// Check the status of Approval
				sql = "select count(s.ref_id) counter,s3.role_code__sign from obj_sign_trans s join "
					+"(select s1.ref_id,s1.role_code__sign from obj_sign_trans s1 where ltrim(rtrim(s1.REF_SER)) = 'M-PAY' AND ltrim(rtrim(s1.REF_ID)) = ? "
					+"and s1.sign_status = 'S' and s1.sign_date = (select max(s2.sign_date) from obj_sign_trans s2 where s2.ref_id = s1.ref_id and ltrim(rtrim(s2.REF_SER)) = 'M-PAY' and s2.sign_status = s1.sign_status)) s3 "
					+"on s3.ref_id = s.ref_id where ltrim(rtrim(s.REF_SER)) = 'M-PAY' AND ltrim(rtrim(s.REF_ID)) = ? and s.sign_status = 'S' "
					+"group by s3.role_code__sign";
				// The inner query picks the role on the signed ('S') row with the latest
				// sign_date. The outer count is the number of signed rows for the reference,
				// grouped under that role.
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				pstmt.setString(2, tranId);
				rs = pstmt.executeQuery();
				
				// Only the first group is read. With no signed rows, counter stays 0 and the
				// result is "NA".
				if(rs.next())
				{
					counter = rs.getLong("counter");
					role_code__sign = rs.getString("role_code__sign");
				}
				
				BaseLogger.log("3",null,null,"counter = "+counter+"role_code__sign = "+role_code__sign);
				
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				
				// Exactly two signed rows return the latest signer's role. For example, two 'S'
				// rows where the later one is RLCDJ2L1S give "RLCDJ2L1S"; one or three rows give
				// "NA".
				if(counter == 2)
				{
					retString = role_code__sign;
				}
				else
				{
					retString = "NA";
				}
				
			}
			else
			{
				int resultCnt = 0;
				String signStatus = "";
				String userCode = "";
				String[] processInfo = null;
				String activityId = "";
				String roleCode = "";
				
				// Each recognised flag selects a workflow activity id and a sign role, and the
				// match ignores case.
				if("J2".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2_SIGN";
					roleCode = "RLCDJ2F";
				}
				else if("J2L5K".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L5K_SIGN";
					roleCode = "RLCDJ2L5KF";
				}
				else if("J2L1".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L1_SIGN";
					roleCode = "RLCDJ2L1F";
				}
				else if("J2L2".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L2_SIGN";
					roleCode = "RLCDJ2L2F";
				}
				else if("J2L5".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L5_SIGN";
					roleCode = "RLCDJ2L5F";
				}
				else if("J21".equalsIgnoreCase(keyFlag))
				{
					activityId = "J21_SIGN";
					roleCode = "RLCDJ2S";
				}
				else if("J2L5K1".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L5K1_SIGN";
					roleCode = "RLCDJ2L5KS";
				}
				else if("J2L11".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L11_SIGN";
					roleCode = "RLCDJ2L1S";
				}
				else if("J2L21".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L21_SIGN";
					roleCode = "RLCDJ2L2S";
				}
				else if("J2L51".equalsIgnoreCase(keyFlag))
				{
					activityId = "J2L51_SIGN";
					roleCode = "RLCDJ2L5S";
				}
				else if("HOD".equalsIgnoreCase(keyFlag))
				{
					activityId = "HOD_SIGN";
					roleCode = "ESCHOD";
				}
				else
				{
					// Any other flag, including null, falls through to the HODS_SIGN activity with
					// role ESCHODHODS.
					activityId = "HODS_SIGN";
					roleCode = "ESCHODHODS";
				}
				
				BaseLogger.log("3",null,null,"activityId["+activityId+"], roleCode["+roleCode+"]");
				
				// The escalation goes ahead only if an unsigned ('U') row exists for the chosen
				// role; otherwise the method returns "N".
				sql = "select SIGN_STATUS from OBJ_SIGN_TRANS WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND ltrim(rtrim(REF_ID)) = ? AND ltrim(rtrim(ROLE_CODE__SIGN)) = ? AND SIGN_STATUS = 'U'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				pstmt.setString(2, roleCode);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					signStatus = rs.getString("SIGN_STATUS");
				}
				
				BaseLogger.log("3",null,null,"signStatus = "+signStatus);
				
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				
				if("U".equalsIgnoreCase(signStatus))
				{
					//Get UserCode of Emp Code
					sql = "select code from users where emp_code = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, empCodeAprv);
					rs = pstmt.executeQuery();
					if(rs.next())
					{
						// If no user has this emp_code, userCode stays "" and that empty value is
						// written as USER_ID__SIGN.
						userCode = rs.getString("code");
					}
					
					BaseLogger.log("3",null,null,"userCode = "+userCode);
					
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
	
					//Update Signature Status in obj_sign_trans
					sql = "UPDATE OBJ_SIGN_TRANS SET SIGN_DATE = sysdate, USER_ID__SIGN = ?, SIGN_REMARKS = 'HR_SPAN is over', SIGN_STATUS = 'V', EMP_CODE = ? "
						+"WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND ltrim(rtrim(REF_ID)) = ? AND ltrim(rtrim(ROLE_CODE__SIGN)) = ? AND SIGN_STATUS = 'U' "
						+"AND LINE_NO = ( "
							+"SELECT MAX(LINE_NO) LINE_NO FROM OBJ_SIGN_TRANS WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND ltrim(rtrim(REF_ID)) = ? AND ltrim(rtrim(ROLE_CODE__SIGN)) = ? AND SIGN_STATUS = 'U'"
						+")";
					// Of the unsigned rows for the role, only the one with the highest LINE_NO is
					// set to 'V', stamped with the approver and the database's current time.
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, userCode);
					pstmt.setString(2, empCodeAprv);
					pstmt.setString(3, tranId);
					pstmt.setString(4, roleCode);
					pstmt.setString(5, tranId);
					pstmt.setString(6, roleCode);
					resultCnt = resultCnt + pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
	
					BaseLogger.log("3",null,null,"Update Successfully:"+resultCnt);
					
					// processId is "<process id>:<instance id>"
					processInfo = processId.split(":");
					
					sql = "UPDATE WF_PRC_STATUS SET STATUS_DATE = sysdate, PROCESS_STATUS = 4, ERR_STATUS = '0', STATUS_REMARKS = ? "+
						"WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND REF_ID = ? AND PROCESS_ID = ? AND INSTANCE_ID = ? AND ACTIVITY_ID = ? "+
						"AND PROCESS_STATUS != 3 AND SEQ_ID = ( "+
						"SELECT MAX(SEQ_ID) SEQ_ID "+
						"FROM WF_PRC_STATUS "+
						"WHERE ltrim(rtrim(REF_SER)) = 'M-PAY' AND REF_ID = ? AND PROCESS_ID = ? AND INSTANCE_ID = ? AND ACTIVITY_ID = ? "+
						"AND PROCESS_STATUS != 3)";
					
					// Sets the status to 4 on one WF_PRC_STATUS row: the one with the highest
					// SEQ_ID for this reference, process, instance and activity whose status is
					// not 3.
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, "Escalated -> Completing :"+processId+" Invoked :"+processId);
					pstmt.setString(2, tranId);
					pstmt.setString(3, processInfo[0]);
					// A processId without a colon has no processInfo[1]. That throws here, and the
					// catch turns it into a rollback and an ITMException.
					pstmt.setString(4, processInfo[1]);
					pstmt.setString(5, activityId);
					pstmt.setString(6, tranId);
					pstmt.setString(7, processInfo[0]);
					pstmt.setString(8, processInfo[1]);
					pstmt.setString(9, activityId);
					resultCnt = resultCnt + pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
					
					BaseLogger.log("3",null,null,"Update Successfully:"+resultCnt);
					
					// Commits only when the two updates together changed more than one row (e.g. 1
					// + 1 = 2). A total of 1 + 0 rolls back and leaves retString as "".
					if(resultCnt > 1)
					{
						conn.commit();
						retString = "Y";	
					}
					else
					{
						conn.rollback();
					}
				}
				else
				{
					retString = "N";
				}
			}
		}
		catch(Exception e)
		{
			// Rolls back any pending updates before the exception is wrapped and rethrown.
			try {
				if(conn != null)
				{
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			BaseLogger.log("3",null,null,"Exeption occured");
			throw new ITMException(e);
		}
		finally
		{
			// The finally block commits whatever is still pending, then closes the connection even
			// if that commit throws. SQL errors here are only logged and not rethrown.
			if(conn != null)
			{
				try
				{
					try
					{
						conn.commit();
					}
					finally
					{
						conn.close();
						conn = null;
					}
				}
				catch(SQLException e)
				{
					e.printStackTrace();
					BaseLogger.log("3",null,null,"Exeption in Finally");
				}
			}
		}
		return retString;
	}
}
