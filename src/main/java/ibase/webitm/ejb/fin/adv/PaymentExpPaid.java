/*
 * Marks a PAYMENT_EXP transaction as paid, but only when the finance environment value
 * DIRECT_PAY_PAID is Y. The public actionHandler reads that flag on its own connection and then
 * calls actionPaid, which gets and closes a second connection. actionPaid reads the row's
 * CONFIRMED status. For an N status it sets the status to P, copies NET_AMT into NET_AMT__PAID and
 * commits; for other statuses it only chooses a message code. The chosen code is turned into the
 * returned message text. When the flag is not Y, the result is an empty string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.Stateless;

@Stateless
public class PaymentExpPaid extends ActionHandlerEJB implements PaymentExpPaidLocal, PaymentExpPaidRemote {

	@Override
	public String actionHandler() throws RemoteException, ITMException {
		// The no-argument form does no work and returns an empty string.
		return "";
	}


	@Override
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "Calling actionHandler from PaymentExpEJB");
		String varValue = "";
		Connection conn = null;
		String retString = "";
		try {
			ITMDBAccessEJB tempDBAccessEJB = new ITMDBAccessEJB();
			conn = getConnection();
			varValue = tempDBAccessEJB.getEnvFin("999999", "DIRECT_PAY_PAID", conn);
			// Marking as paid is done only when direct pay marking is enabled
			if(varValue.equalsIgnoreCase("Y"))
			{
				// actionPaid uses its own connection; the connection opened here is closed only in
				// the finally block below.
				retString = actionPaid(tranID, xtraParams);
			}

		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :PaymentExp :actionHandler(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			// Failures from actionPaid arrive here too and are rethrown wrapped, after the
			// connection is closed.
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		return retString;
	}
	private String actionPaid(String tranID, String xtraParams) throws RemoteException,ITMException
	{
		Connection conn=null;
		new ConnDriver();
		String confirm="";
		String sql="",sql1 = "";
		String errCode = "";
		ResultSet rs=null;
		PreparedStatement stmt=null;
		String retString = "";
		int resultUp = 0;
		ITMDBAccessEJB tempDBAccessEJB = new ITMDBAccessEJB();
		try
		{
			conn = getConnection();

			// A null CONFIRMED is read as N. If no row matches, confirm stays empty and falls
			// through to the final else branch.
			sql="SELECT CASE WHEN CONFIRMED IS NULL THEN 'N' ELSE CONFIRMED END FROM PAYMENT_EXP WHERE TRAN_ID = ?";
			stmt=conn.prepareStatement(sql);
			stmt.setString(1, tranID);
			rs=stmt.executeQuery();
			if(rs.next())
			{
				confirm=rs.getString(1);
				BaseLogger.log("3", getUserInfo(), null, "confirm :"+confirm);
			}
			if(confirm.equalsIgnoreCase("N"))
			{
				// Only rows still at N change: the status becomes P and the paid amount is set to
				// the full net amount.
				sql = "UPDATE PAYMENT_EXP SET CONFIRMED = 'P', NET_AMT__PAID = NET_AMT WHERE TRAN_ID = ?";
				BaseLogger.log("3", getUserInfo(), null, "Updating SQL :: "+sql);
				PreparedStatement updStmt = conn.prepareStatement(sql);
				try {
					updStmt.setString(1, tranID);
					resultUp = updStmt.executeUpdate();
				} finally {
					updStmt.close();
				}
				// The commit runs only when at least one row changed. If none changed, errCode
				// stays empty and the method returns an empty string.
				if(resultUp > 0  )
				{
					conn.commit();
					errCode = "VTPAYMRK";
				}

			}else if(confirm.equalsIgnoreCase("P"))
			{
				// The row is already at P, so nothing is updated.
				errCode = "VTPAID2";
			}else {
				// Any other status, including a missing row (empty confirm), gives VTMCONF1.
				errCode = "VTMCONF1";
			}
			if(errCode!=null && errCode.trim().length() > 0)
			{
				// The code is resolved to message text on the same connection, before the finally
				// block closes it.
				retString = tempDBAccessEJB.getErrorString("", errCode, "", "", conn);
			}
		}catch(Exception e)	{
			
			BaseLogger.log("3", getUserInfo(), null,"Exception :: PaymentExpEJB ::"+e.getMessage());
			e.printStackTrace();
			errCode = e.getMessage();
			throw new ITMException(e);
		}
		finally	{
			try{
				BaseLogger.log("3", getUserInfo(), null, "Closing Connection......");
				// The result set and statement are released before the connection that owns them.
				if (conn != null)			{
					if(rs != null )		{
						rs.close();
						rs = null;
					}
					if(stmt != null )	{
						stmt.close();
						stmt = null;
					}
					conn.close();
					conn = null;
				}
			}
			catch(Exception d)	{
				d.printStackTrace();
			}
		}

		return retString;
	}

}
