/*
 * Cancels a received post-dated cheque transaction by its id. The public action entry point hands
 * off to a private routine, which reads the header status and copies the detail lines into memory.
 * It then locks each line's referenced receivable row and, when the status is C, lowers that row's
 * pdc_amount by the line amount. For status E or C it marks the header X with the current time and
 * the login employee. All of this runs on one connection that is committed only after the header
 * update touches rows. The finally block rolls back and closes that connection on every path.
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

public class PdcReceivedCanc extends ActionHandlerEJB implements PdcReceivedCancLocal, PdcReceivedCancRemote 
{
	/**
	 * The no-argument form does no work and returns an empty string.
	 */
	@Override
	public String actionHandler() throws RemoteException, ITMException{
		return "";
	}

	/**
	 * forcedFlag is ignored. Any exception from the cancel routine is logged and rethrown wrapped
	 * in ITMException, so callers see either a message string or that exception.
	 */
	@Override
    public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException, ITMException 
    {
    	String retString = null;
    	try
    	{
        	retString = this.actionCancel( tranID, xtraParams );
        	return retString;
    	}
    	catch (Exception e)
    	{
    		BaseLogger.log("3", getUserInfo(), null, "Exception :PdcReceivedCanc :actionHandler:" + e.getMessage() + ":");
    		throw new ITMException(e);
    	}
    }
   
    /**
     * Returns a message string looked up by code (for example VTCANC1, VTPROC or VTLCKERR). It
     * returns an empty string when the status matches none of E, C, P or X.
     */
    private String actionCancel(String tranID, String xtraParams) throws ITMException 
    {
	    Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "";
        String lsRefSer="";
        String lsRefNo ="";
        String loginEmpCode = "";
        String errString = "";
        String status = "";
        boolean isValTran = false;
        ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
        ConnDriver connDriver = new ConnDriver();
		HashMap DetMap = null;
		ArrayList DetList = new ArrayList();
		int upd =0;
        double lcAmount=0.0;
        double lcOldamount=0.0;
        ValidatorEJB validatorEJB = null;
        try {
            conn = getConnection();
            validatorEJB = new ValidatorEJB();
			
            // This employee code is written as emp_code__aprv when the header is cancelled.
            loginEmpCode = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
            sql = "select status from pdc_received where tran_id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tranID);
            rs = pstmt.executeQuery();
            if( rs.next()){
            	isValTran = true;
            	// A null status becomes a single space. A space matches none of the status
            	// branches below, so such a transaction is left unchanged and the routine returns
            	// an empty string.
            	status = rs.getString("status") == null ? " " : rs.getString("status");
            	rs.close(); rs = null; pstmt.close(); pstmt = null;
            	// The detail rows are copied into maps first, so this result set can be closed
            	// before the same rs and pstmt variables are reused for the per-line lock queries.
            	sql = "SELECT TRAN_ID,REF_SER,REF_NO,DUE_DATE,CURR_CODE,EXCH_RATE,AMOUNT,AMOUNT__BC,ACCT_CODE,CCTR_CODE,REF_DATE,LINE_NO FROM PDC_RECDET WHERE tran_id = ?" ;
    			pstmt = conn.prepareStatement(sql);
    			pstmt.setString(1,tranID);
    			rs = pstmt.executeQuery();
    			while(rs.next()){
					DetMap = new HashMap();
					DetMap.put("TRAN_ID", tranID);
					DetMap.put("REF_SER", rs.getString("REF_SER"));
					DetMap.put("REF_NO", rs.getString("REF_NO"));
					DetMap.put("DUE_DATE",rs.getTimestamp("DUE_DATE"));
					DetMap.put("CURR_CODE",rs.getString("CURR_CODE"));
					DetMap.put("EXCH_RATE",rs.getDouble("EXCH_RATE"));
					DetMap.put("AMOUNT",rs.getDouble("AMOUNT"));
					DetMap.put("AMOUNT__BC",rs.getDouble("AMOUNT__BC"));
					DetMap.put("ACCT_CODE",rs.getString("ACCT_CODE"));
					DetMap.put("CCTR_CODE",rs.getString("CCTR_CODE"));
					DetMap.put("LINE_NO",rs.getDouble("LINE_NO"));
					DetList.add(DetMap);
					BaseLogger.log("3", getUserInfo(), null, "DetMap....." + DetMap);
    				BaseLogger.log("3", getUserInfo(), null, "DetList....." + DetList);
    				BaseLogger.log("3", getUserInfo(), null, "DetList....." + DetList.size());
    			}
    			rs.close(); rs = null; pstmt.close(); pstmt = null;
    			for(int i=0;i< DetList.size();i++)
				{
					DetMap = (HashMap) DetList.get(i);
					lsRefSer = (String) DetMap.get("REF_SER");
					lsRefNo = (String) DetMap.get("REF_NO");
					// AMOUNT was stored as a Double, so it is turned back into a primitive by
					// parsing its string form.
					lcAmount = Double.parseDouble(""+DetMap.get("AMOUNT"));
					BaseLogger.log("3",getUserInfo(),null,"lsRefSer.....@" + lsRefSer+"..lsRefNo....."+lsRefNo+"..lcAmount...."+lcAmount);
				// lock the referenced row before adjusting its PDC amount
				if(CommonConstants.DB_NAME.equalsIgnoreCase("db2") || CommonConstants.DB_NAME.equalsIgnoreCase("mysql") )
				{
                   sql = "select pdc_amount from misc_payables where tran_ser = ? and ref_no =?  for update ";
 				}
				else if(CommonConstants.DB_NAME.equalsIgnoreCase("mssql"))
				{
					sql = "select pdc_amount from receivables (updlock) where tran_ser = ? and ref_no =? and line_no__ref = 1" ;
				}
                else
				{
					 sql = " select pdc_amount from receivables where tran_ser = ? and ref_no =? and line_no__ref = 1 for update nowait";
				}					
					pstmt = conn.prepareStatement(sql);
		 			pstmt.setString(1,lsRefSer);
					pstmt.setString(2,lsRefNo);
                    rs = pstmt.executeQuery();
					if (rs.next())
					{
						lcOldamount=rs.getDouble("pdc_amount");
					}
					else
					{
						rs.close();
						pstmt.close();
			            errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
						return errString;
					}
					rs.close(); rs = null; pstmt.close(); pstmt = null;
					// Only confirmed (C) transactions adjust receivables. For E, P or X the loop
					// only takes the row locks.
					if("C".equalsIgnoreCase(status))
					{
						// The subtraction is done from the value read under the lock. For example,
						// an old pdc_amount of 5000 and a line amount of 1200 give 3800.
						sql = "update receivables set pdc_amount = ? - ? where tran_ser = ? and ref_no =? and line_no__ref = 1";
						pstmt = conn.prepareStatement(sql);
						pstmt.setDouble(1, lcOldamount);
						pstmt.setDouble(2, lcAmount);
						pstmt.setString(3, lsRefSer);
						pstmt.setString(4, lsRefNo);
						int upd1 = pstmt.executeUpdate();
					   	BaseLogger.log("3", getUserInfo(), null, "no of row update = " + upd1);
					   	pstmt.close(); pstmt = null;
					}
					
	    		}
				
				
    			// Both entered (E) and confirmed (C) transactions end in status X. Only C has had
    			// its receivables reduced above.
    			if("E".equalsIgnoreCase(status) || "C".equalsIgnoreCase(status)){
    				sql = "update pdc_received set status='X',status_date= ?,emp_code__aprv=? where tran_id=?";
    				pstmt = conn.prepareStatement(sql);
    				pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
    				pstmt.setString(2, loginEmpCode);
    				pstmt.setString(3, tranID);
    				upd = pstmt.executeUpdate();
    				BaseLogger.log("3", getUserInfo(), null, "no of row update = " + upd);
            		pstmt.close(); pstmt = null;
    				// The commit is the only point where the receivable decrements and the header
    				// change become permanent together.
    				if(upd > 0){
            			conn.commit();
            			errString = itmDBAccessEJB.getErrorString("", "VTCANC1", "", "", conn);
            		}
    				// When no header row was updated, VTMCONF20 is returned and the finally
    				// rollback discards the receivable updates.
    				if(upd == 0){
                        errString = itmDBAccessEJB.getErrorString("", "VTMCONF20", "", "", conn);
                        return errString;
                    }
    			}
		    	else if("P".equalsIgnoreCase(status)){
		    		errString = itmDBAccessEJB.getErrorString("", "VTPROC", "", "", conn);
                    return errString;
				}
				else if("X".equalsIgnoreCase(status)){
					errString = itmDBAccessEJB.getErrorString("", "VTCANC2", "", "", conn);
                    return errString;
				}
			}else{
            	rs.close(); pstmt.close();
            	errString = itmDBAccessEJB.getErrorString("", "VTLCKERR", "", "", conn);
                return errString;
            }           
        } catch (Exception e) {
       BaseLogger.log("3",getUserInfo(),null,"Exception :PdcReceivedCanc :" + e.getMessage()+":");
            e.printStackTrace();
            throw new ITMException(e); 
        }finally{
        	// Uncommitted changes are rolled back and the connection is closed on every path, and
        	// errors while doing so are ignored.
        	try {
        		// After a successful commit this rollback has nothing left to undo. On early
        		// returns and exceptions it discards partial updates.
        		if (conn != null) conn.rollback();
        	} catch (Exception r) {}
        	try {
        		BaseLogger.log("3", getUserInfo(), null, "Closing Connection.......");
        		conn.close();
				conn = null;
        	} catch (Exception d) {}
        }
        // Reached after a committed cancel, carrying VTCANC1, or for an unhandled status, carrying
        // an empty string.
        return errString;
	}
}
