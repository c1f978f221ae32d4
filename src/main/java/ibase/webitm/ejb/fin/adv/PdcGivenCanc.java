/*
 * Cancels a pdc_given transaction on a single connection. It reads the header status and returns a
 * getErrorString message for a missing, processed (P) or already cancelled (X) record. For status
 * E or C it walks the pdc_givendet rows and locks each matching misc_payables row; only for C does
 * it reduce that row's pdc_amount by the detail amount. It then marks the header X with the
 * current time and the login employee, commits, and returns the VTCANC1 message. Any exception
 * rolls back and is rethrown as ITMException, and the finally block closes the connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class PdcGivenCanc extends ActionHandlerEJB implements PdcGivenCancLocal,PdcGivenCancRemote 
{

	/**
	 * Returns an empty string; in this class cancellation runs only through the three-argument
	 * overload.
	 */
	public String actionHandler() throws RemoteException, ITMException {
		return "";
	}

	/**
	 * Delegates to actionCancel without using forcedFlg, and logs any exception before wrapping it
	 * in an ITMException.
	 */
	public String actionHandler(String tranId, String xtraParams, String forcedFlg) throws RemoteException, ITMException {
		String retString = null;
		try 
		{
			retString = actionCancel(tranId, xtraParams);
		} 
		catch (Exception e) 
		{   			
            BaseLogger.log("3", getUserInfo(), null, "Exception :PdcGivenCanc :actionHandler:" + e.getMessage()+ ":");
			throw new ITMException(e);
		}
		return retString;
	}

	/**
	 * Returns the message for the outcome. It is empty when the status is none of P, X, E or C, or
	 * when the header update touches no row, and nothing is committed here in those cases.
	 */
	private String actionCancel(String tranID, String xtraParams) throws ITMException {
		Connection conn							= null;
		PreparedStatement pstmt					= null;
		ResultSet rs 							= null;
		String sql								= "";						
		String lsRefSer							= "";
		String lsRefNo							= "";
		String loginEmpCode						= "";
		String errString						= "";
		String status							= "";
		boolean isValTran						= false;
		ITMDBAccessEJB 		itmDBAccessEJB      = new ITMDBAccessEJB();
		new ConnDriver();
		HashMap DetMap							= null;
		ArrayList DetList						= new ArrayList();
		double lcAmount							=0;
		double lcOldamount						=0;
		ValidatorEJB validatorEJB				= null;
				
		try 
		{
			
			conn = getConnection();
			validatorEJB = new ValidatorEJB();
			// This code is written into emp_code__aprv when the header is cancelled.
			loginEmpCode =	validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			
			//check whether the record exists in PDC_GIVEN and read its status
			sql = "select status from pdc_given where tran_id = ?";
			pstmt = conn.prepareStatement( sql );
			pstmt.setString (1, tranID );
			rs = pstmt.executeQuery();
			
			if(rs.next())
			{	isValTran=true;
				// A null status becomes a single space, which matches none of the checks below, so
				// the method returns an empty string.
				status=rs.getString("status") == null ?" ":rs.getString("status");
			}				
			
			rs.close();rs = null;
			pstmt.close();pstmt = null;
			
			if (!isValTran)
			{
				errString = itmDBAccessEJB.getErrorString("","VTMCONF20", "", "", conn); //No Valid Entry Exist
				return errString;
			}
			if("P".equalsIgnoreCase(status))
			{
				errString = itmDBAccessEJB.getErrorString("","VTPROC", "", "", conn); //Transaction already processed.
				return errString;
			}
			if ("X".equalsIgnoreCase(status))
			{
				errString = itmDBAccessEJB.getErrorString("","VTCANC2", "", "", conn); //Transaction already cancelled.
				return errString;
			}
			if( "E".equalsIgnoreCase(status) || "C".equalsIgnoreCase(status) )
			{
				//get detail rows from pdc_givendet
			   sql= "SELECT TRAN_ID,REF_SER,REF_NO,DUE_DATE,CURR_CODE,EXCH_RATE,"+
			   		"AMOUNT,AMOUNT__BC,ACCT_CODE,CCTR_CODE,LINE_NO "+
			        "FROM PDC_GIVENDET WHERE tran_id = ?";
			   
			    pstmt = conn.prepareStatement( sql );
			    pstmt.setString (1, tranID );
			    rs = pstmt.executeQuery(); 
			    // Detail rows are copied into maps first so this result set is closed before the
			    // per-row payable queries reuse pstmt and rs.
			    while (rs.next())
				{
			    	 DetMap = new HashMap();
			    	 DetMap.put("TRAN_ID",tranID);			    	 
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
				}	
				
				rs.close(); rs = null;
				pstmt.close(); pstmt = null;
							   
				for (int i = 0; i < DetList.size(); i++)
				{
					DetMap = (HashMap) DetList.get(i);
					BaseLogger.log("3", getUserInfo(), null, "DetMap.....@@!!!"+DetMap);
					lsRefSer = (String) DetMap.get("REF_SER");
					lsRefNo = (String) DetMap.get("REF_NO");
					// The amount goes through its string form back to a double; getDouble already
					// turned a null AMOUNT into 0, so this parses "0.0" in that case.
					lcAmount =  Double.parseDouble(DetMap.get("AMOUNT")+"");
					// check for lock on misc_payables 
					if("db2".equalsIgnoreCase(CommonConstants.DB_NAME))
						sql = "select pdc_amount from misc_payables where tran_ser = ? and ref_no = ?  for update ";
					else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME))
						sql = "select pdc_amount from misc_payables (updlock) where tran_ser = ? and ref_no = ?";
					else
						sql = "select pdc_amount from misc_payables where tran_ser = ? and ref_no = ?  for update nowait";
					// The lock clause depends on CommonConstants.DB_NAME: FOR UPDATE on db2, an
					// UPDLOCK hint on mssql, and FOR UPDATE NOWAIT otherwise. With NOWAIT, a row
					// held by another session raises an exception that the catch below rolls back.
					pstmt = conn.prepareStatement( sql );
					pstmt.setString (1, lsRefSer );
					pstmt.setString (2, lsRefNo );
					rs = pstmt.executeQuery();
					// A missing payable row rolls back any earlier payable updates and returns
					// VTLCKERR.
					if (!rs.next())
					{
						rs.close();
						pstmt.close();
						conn.rollback();
						errString = itmDBAccessEJB.getErrorString("","VTLCKERR", "", "", conn); //record locked	
						return errString;
					}
					
					lcOldamount = rs.getDouble("pdc_amount");
					
					rs.close(); rs = null;
					pstmt.close(); pstmt = null;
					
					// Only a C header changes payables; for E the rows are still locked and read,
					// but pdc_amount is left unchanged.
					if("C".equalsIgnoreCase(status))
					{	
						// The new value comes from the amount read under lock, e.g. old 5000 minus
						// detail 1200 leaves 3800. Several details on one payable each re-read and
						// subtract in turn within the same transaction.
						sql =  "update misc_payables set pdc_amount = ? - ? where tran_ser = ? and ref_no = ?"; 
						pstmt = conn.prepareStatement(sql);
						pstmt.setDouble(1, lcOldamount);
						pstmt.setDouble(2, lcAmount);
						pstmt.setString(3, lsRefSer);
						pstmt.setString(4, lsRefNo);
						int upd = pstmt.executeUpdate();
						BaseLogger.log("3", getUserInfo(), null, "no of row update = "+upd);
						pstmt.close();
						pstmt = null;
					}
				}
				
				//update pdc_given with status X, status date and approving employee
				sql= "update pdc_given set status='X',status_date= ?,emp_code__aprv=?  where tran_id=?";
				// The header is marked X only after every detail has been handled, so any early
				// return leaves it unchanged.
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				pstmt.setString(2, loginEmpCode);
				pstmt.setString(3, tranID);
				int upd = pstmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null, "no of row update = "+upd);
				pstmt.close();
				pstmt = null;
				
				// One commit covers the payable updates and the header change together. When no
				// header row is updated, no commit is made and errString stays empty.
				if(upd > 0 )
				{
					   conn.commit();
					   errString = itmDBAccessEJB.getErrorString("","VTCANC1", "", "", conn); //Transaction cancelled successfully.
				}
			}  		  		  
		}
		catch(Exception e) 
		{  
            BaseLogger.log("3", getUserInfo(), null, "Exception :PdcGivenCanc :" + e.getMessage()+ ":");
            e.printStackTrace();
			// Rollback failures are swallowed so that the original exception is the one rethrown.
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch( Exception re ) {}
			throw new ITMException(e);
		}
		finally
		{
			// This also runs on every early return. Any failure while closing, including a null
			// conn when getConnection threw, is ignored.
			try
			{
				BaseLogger.log("3", getUserInfo(), null, "Closing Connection.......");
				conn.close();
				conn = null;
			}	
			catch( Exception e ) {}
		}	

		return errString;
	}	

}
