/*
 * Confirms an asset installation transaction. It reads the confirmed flag from asset_install,
 * answers a missing row or an already confirmed row with a message, and otherwise hands posting to
 * FixedAssetCommon.assetInstallPost. The three-argument confirm passes a null connection, so the
 * four-argument overload opens its own connection with auto-commit off and commits or rolls back
 * by itself. A caller that supplies a connection keeps commit, rollback and closing in its own
 * hands. The returned string is either a message from getErrorString or the error text from the
 * posting step.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.Stateless;

@Stateless 
public class AssetInstallConf extends ActionHandlerEJB implements AssetInstallConfLocal, AssetInstallConfRemote{

	/**
	 * Passes a null connection so the overload below opens, commits or rolls back, and closes its
	 * own connection. Exceptions are printed here and rethrown as ITMException.
	 */
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException, ITMException {
		String retString = "";
		Connection conn = null;
	
		try
		{
	
			retString = confirm(tranId,xtraParams, forcedFlag, conn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ITMException(e);
		}

		return retString;

	}

	public String confirm(String tranId, String xtraParams,String forcedFlag, Connection conn) throws RemoteException, ITMException {
		
		FixedAssetCommon fixedAssetCom = new FixedAssetCommon();
		String sql				= "";
		String confirmed 		= "";
		ResultSet rs 			= null;
		PreparedStatement pstmt = null;	
		ITMDBAccessEJB itmDBAccessEJB		= new ITMDBAccessEJB();
		String errString  = "";
		String errorCode  = "";
		FinCommon finCommon = new FinCommon();
		// Set only when this method opened the connection. Each commit, rollback and close below
		// checks it, so a transaction owned by the caller is never ended here.
		boolean isLocConn = false;
	
		try
		{
	
			BaseLogger.log("3", getUserInfo() , null , "In AssetInstallConf Confirmation Process >>>>>>>>>>>>>> ");
			if (conn == null )
			{
				conn = getConnection();
				conn.setAutoCommit( false );
				isLocConn = true ;
			}
			
			BaseLogger.log("3", getUserInfo() , null , "Getting Tran_ID==============" +tranId);
		    sql = "select confirmed from asset_install where tran_id = ? "; 
		    pstmt = conn.prepareStatement(sql); 
		    pstmt.setString(1,tranId);  
		    rs = pstmt.executeQuery();  
			if (rs.next())
			{				
				// checkNull turns a null column into an empty string, so confirmed is never null
				// in the test below.
				confirmed = checkNull(rs.getString("confirmed"));
				rs.close();
				rs=null;
				pstmt.close();
				pstmt=null;							
			}
			else
			{
				BaseLogger.log("3", getUserInfo() , null , "transaction does not exist");
				errString = itmDBAccessEJB.getErrorString("","VTMCONF20","","",conn);
				// The early return still runs the finally block, which closes the result set and
				// statement still open at this point, and a local connection.
				return errString;
			}

			if ("Y".equalsIgnoreCase(confirmed))
			{
				BaseLogger.log("3", getUserInfo(),null, "transaction already confirmed");
				errString =  itmDBAccessEJB.getErrorString("","VTASST1","");
				return errString;
			}
			else
			{
				 // Posting reports success with an empty or blank string; any other text is
				 // treated as an error message and returned as is.
				 errString = fixedAssetCom.assetInstallPost( tranId, xtraParams,conn);
			
				BaseLogger.log("3", getUserInfo() , null , "errorCode from FixedAssetCommon:::: [" + errorCode + "]");
				if(errString != null && errString.trim().length() != 0){
					BaseLogger.log("3", getUserInfo() , null , "Rollback called..........");
					// On a posting failure only a locally opened connection is rolled back; with a
					// caller's connection, rolling back is left to the caller.
					if(isLocConn)
					{
						conn.rollback( );
					}
					return errString;
				}else{
					BaseLogger.log("3", getUserInfo() , null , "Commit called..........");
					// On success the caller receives the VTEDCCONF4 message, not an empty string.
					errString = itmDBAccessEJB.getErrorString("","VTEDCCONF4","");
					if(isLocConn)
					{
					conn.commit();
					}
				}
			}
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo() , null , "AssetInstallConf..." + e.getMessage());
			e.printStackTrace();
			// If the rollback itself fails, its exception is the one thrown, and the original
			// exception is only logged.
			try
			{
				if(isLocConn)
				{
				conn.rollback();
				}
			}
			catch(Exception e1)
			{
				BaseLogger.log("3", getUserInfo() , null , "AssetInstallConf..." + e1.getMessage());
				e1.printStackTrace();
				throw new ITMException(e1);
			}
			throw new ITMException(e);
		}
		finally
		{

			try 
			{
				if(rs !=null)
				{
					rs.close();
					rs=null;
				}
				
				if(pstmt !=null)
				{
					pstmt.close();
					pstmt=null;
				}
				// A connection supplied by the caller stays open; only one opened here is closed.
				if(conn !=null && isLocConn)
				{
					conn.close();
					conn=null;
				}
			} 
			
			catch (Exception e) 
			{
				BaseLogger.log("3", getUserInfo() , null , "Exception : " + e );
				e.printStackTrace();
			}

		}
		BaseLogger.log("3", getUserInfo(), null, "In AssetInstallConf errString is : " + errString);		
		return errString;

	}
	/**
	 * Returns an empty string for null and any other value unchanged.
	 */
	private String checkNull(String input)
	{
		if (input == null )
		{
			input = "";
		}
		return input;
	}

}
