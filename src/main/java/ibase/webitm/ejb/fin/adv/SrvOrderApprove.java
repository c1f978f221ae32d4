/*
 * Approves a service order. actionHandler passes the transaction id to actionApprove, which checks
 * the SRV_ORDER confirmed flag and recorded approver. It then finds the employee code of the
 * calling user from xtraParams and stores it as EMP_CODE__APRV. Every outcome, success or refusal,
 * is returned as a message looked up by error code through getErrorString. A refusal at any check
 * returns before the update; the update commits when it changes a row and rolls back otherwise.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.ejb.Stateless;

@Stateless
public class SrvOrderApprove extends ActionHandlerEJB implements SrvOrderApproveLocal, SrvOrderApproveRemote
{

	/**
	 * The no-argument form does no work and returns an empty string.
	 */
	@Override
	public String actionHandler() throws RemoteException, ITMException
	{
		return "";
	}
	/**
	 * Any exception from actionApprove, including one already wrapped there, is logged and wrapped
	 * again in ITMException; otherwise the message text is returned unchanged.
	 */
	public String actionHandler(String tranID,String xtraParams, String forcedFlag) throws RemoteException,ITMException    
    {
        BaseLogger.log("3",getUserInfo(),null,"Calling actionHandler from SrvOrderEJB");
        String  varValue  = "";
        String  retString = "";
        
        try
        {
        	retString = actionApprove(tranID,xtraParams);
        }
                
        catch(Exception e)
        {
            BaseLogger.log("3",getUserInfo(),null,"Exception :SrvOrderEJB :actionHandler(String xmlString):" + e.getMessage()+":" );
            e.printStackTrace();
            throw new ITMException(e);
        } 
        BaseLogger.log("3",getUserInfo(),null,"errString :"+retString);
        
        return retString;        
    }
        
    /**
     * Close errors are discarded so the remaining cleanup steps in finally still run.
     */
    private void closeStatement(Statement s)
    {
    	if(s != null)
    	{
    		try
    		{
    			s.close();
    		}
    		catch(Exception e){}
    	}
    }

    /**
     * The checks run in a fixed order: order confirmed, not yet approved, and user has an employee
     * code. The first check that fails decides the returned message.
     */
    private  String actionApprove(String tranID,String xtraParams)throws RemoteException, ITMException 
    {
    	String 	confirm   ="";
      	String	approve   ="";
      	String  userId    ="";
   		String  empCode   ="";
    	Connection 	conn   =null;
    	String sql         ="";
    	String   errCode   ="";
    	
 
    	ResultSet rs           =null;
    	Statement stmt         =null;
    	PreparedStatement stmt1=null, stmt2=null, stmt3=null;
    	String   errString     ="";
    	
    	ConnDriver   cd             	=new ConnDriver();
    	ITMDBAccessEJB itmDBAccessEJB 	= new ITMDBAccessEJB();
    	E12GenericUtility	genericUtility = new E12GenericUtility();
    	try
    	{
    		conn = getConnection();    		
    		BaseLogger.log("3",getUserInfo(),null,"tranId :="+tranID);
    		// The CASE maps a null CONFIRMED to 'N', so an order with no flag counts as
    		// unconfirmed. When no order matches, approve keeps its initial empty string, which is
    		// not null, so the call ends with VTPOAPRV1.
    		String sql1="SELECT CASE WHEN CONFIRMED IS NULL THEN 'N' ELSE CONFIRMED END, EMP_CODE__APRV FROM SRV_ORDER WHERE TRAN_ID = ?";
    		   
    		BaseLogger.log("3",getUserInfo(),null,"sql :"+sql1);
    		stmt1=conn.prepareStatement(sql1);
    		stmt1.setString(1, tranID);
    		ResultSet rs1 = stmt1.executeQuery();
    		if(rs1.next())
    		{
    			 confirm=rs1.getString(1);
    			 BaseLogger.log("3",getUserInfo(),null,"confirm :"+confirm);
    			 approve=rs1.getString(2);
    			 BaseLogger.log("3",getUserInfo(),null,"approve :"+approve);
    			}
    		// An unconfirmed order is refused with VTPONCONF before its approver is looked at.
    		if(confirm !=null && confirm.equalsIgnoreCase("N"))
    		{
    			
    			errCode    = "VTPONCONF";
                return itmDBAccessEJB.getErrorString("",errCode,"","",conn);
    		}
    		// Any non-null approver value counts as already approved, even an empty one.
    		if(approve!=null )
    		{
    			errCode    = "VTPOAPRV1";
                return itmDBAccessEJB.getErrorString("",errCode,"","",conn);
    		}
    		   
    			// The approver is the user named by the userId key of xtraParams, mapped through
    			// USERS to an employee code.
    			String userId1 =  genericUtility.getValueFromXTRA_PARAMS(xtraParams, "userId");
    			BaseLogger.log("3",getUserInfo(),null,"USERID :"+userId1);
    			 String sql2 = "SELECT EMP_CODE FROM USERS WHERE CODE = ?";
      		     BaseLogger.log("3",getUserInfo(),null,"SQL :: "+sql2);
      		    stmt2=conn.prepareStatement(sql2);
      		    stmt2.setString(1, userId1);
      		    ResultSet rs2=stmt2.executeQuery();
	        	   if(rs2.next())
	        	   {
	        		   empCode=rs2.getString(1);
	        		   BaseLogger.log("3",getUserInfo(),null,"empCode :"+empCode);
	        	   }
	        	   // A user with no USERS row, or with a blank EMP_CODE, gets VTEMPNULL and the
	        	   // order is left untouched.
	        	   if(empCode == null || empCode.trim().length()==0)
	          		{
	        		   errCode    = "VTEMPNULL";
	 	               return itmDBAccessEJB.getErrorString("",errCode,"","",conn);
	          		}
	        	   // The IS NULL condition stops an approver recorded after the check above from
	        	   // being overwritten; such a race gives an update count of 0, a rollback and
	        	   // DS000NR.
	        	   String sql3="UPDATE SRV_ORDER SET EMP_CODE__APRV = ? WHERE TRAN_ID = ? AND EMP_CODE__APRV IS NULL";
	        	   BaseLogger.log("3",getUserInfo(),null,"Updating SRV_ORDER sql:"+sql3);
	        	   stmt3=conn.prepareStatement(sql3);
	        	   stmt3.setString(1, empCode);
	        	   stmt3.setString(2, tranID);
	        	   int resultUp=  stmt3.executeUpdate();
	        	   BaseLogger.log("3",getUserInfo(),null,"The Update Count :"+ resultUp);
	        	   if(resultUp>0)
	        	   {
	        		   // VTPOAPRV is the success code; its message is what the caller receives.
	        		   conn.commit();
	        		   errCode    = "VTPOAPRV";
	        	   }
	        	   else
	        	   {
	        		   conn.rollback();
	        		   errCode="DS000NR";
	        	   }
	    
	        	   if(errCode != null  && errCode.trim().length() >0)
	        	   {
	        		   errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
	        	   }    	   
     }
    	catch(SQLException sq)
    	{
             BaseLogger.log("3",getUserInfo(),null,"The SQLException occers :"+sq);
             sq.printStackTrace();
             throw new ITMException(sq);
     	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		e.getMessage();
            throw new ITMException(e);
        }
    	finally
    	{
    		BaseLogger.log("3",getUserInfo(),null,"Closing Connection.........");
    		closeStatement(stmt1);
    		closeStatement(stmt2);
    		closeStatement(stmt3);
	        
			try
			{
				// Closing is wrapped on its own, so a failure here, or a null conn left by a
				// failed getConnection, is swallowed.
				conn.close();
				conn=null;
			}
			catch(Exception e){}
    	}
    return errString; 
   }

}
