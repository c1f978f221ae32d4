/*
 * Cancels a retainer contract on request. actionHandler delegates to actionCancel, which reads the
 * contract's status and sets it to X only when it is A. It maps the outcome to a message code,
 * which ITMDBAccessEJB turns into the returned error string. The class keeps no state, and each
 * call opens and closes its own connection.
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
public class RetainerContrCanc extends ActionHandlerEJB
  implements RetainerContrCancLocal, RetainerContrCancRemote
{
  /**
   * The no-argument form does nothing and returns an empty string.
   */
  public String actionHandler()
    throws RemoteException, ITMException
  {
    return "";
  }

  /**
   * Any exception from actionCancel is logged and wrapped in a new ITMException; forcedFlag is not
   * passed on.
   */
  public String actionHandler(String tranID, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException
  {
    String retString = null;
    try
    {
      retString = actionCancel(tranID, xtraParams);
    }
    catch (Exception e)
    {
      BaseLogger.log("3", getUserInfo(), null, "Exception :RetainerContract :actionHandler:" + e.getMessage() + ":");

      throw new ITMException(e);
    }
    return retString;
  }

  private String actionCancel(String tranID, String xtraParams)
    throws ITMException
  {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = "";
    String updSql = "";
    String errCode = "";
    String errString = "";
    String format = "";
    String status = "";
    int rows = 0;
    ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
    new ConnDriver();
    try
    {
      conn = getConnection();
      sql = "SELECT STATUS FROM RETAINER_CONTRACT WHERE CONTRACT_ID = ?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, tranID);
      rs = pstmt.executeQuery();
      // If no contract row matches, status stays empty and VMSTAT is chosen below.
      if (rs.next())
      {
        status = rs.getString("status");
        BaseLogger.log("3", getUserInfo(), null, "status:" + status + ":");
      }
      if ((status != null) && (status.trim().length() > 0))
      {
        // Status X yields VTCANC2 and E yields VTEXP1, with no update. Any other non-empty status
        // except A leaves errCode empty, so an empty string is returned.
        if (status.equalsIgnoreCase("X"))
        {
          errCode = "VTCANC2";
        }
        else if (status.equalsIgnoreCase("E"))
        {
          errCode = "VTEXP1";
        }
        else if (status.equalsIgnoreCase("A"))
        {
          updSql = "UPDATE RETAINER_CONTRACT SET STATUS = 'X' WHERE CONTRACT_ID = ?";
          pstmt.close();
          pstmt = conn.prepareStatement(updSql);
          pstmt.setString(1, tranID);
          rows = pstmt.executeUpdate();
          // The commit and VTCANC1 happen only when the update changed a row; with zero rows
          // errCode stays empty.
          if (rows > 0)
          {
            conn.commit();
            errCode = "VTCANC1";
            BaseLogger.log("3", getUserInfo(), null, "\n <==== Transaction Updated Successfully ====>");
          }
        }
      }
      else errCode = "VMSTAT";
      if ((errCode != null) && (errCode.trim().length() > 0))
      {
        BaseLogger.log("3", getUserInfo(), null, "RetainerContractEJB:errCode:" + errCode);
        // The message lookup reuses the still-open connection, so it must run before the finally
        // block closes it.
        errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
      }
    }
    catch (Exception e)
    {
      BaseLogger.log("3", getUserInfo(), null, "Exception :RetainerContract :" + e.getMessage() + ":");

      e.printStackTrace();
      throw new ITMException(e);
    }
    finally
    {
      try {
        if (rs != null) rs.close();
        rs = null;
      }
      catch (Exception closeException)
      {
      }
      try {
        if (pstmt != null) pstmt.close();
        pstmt = null;
      }
      catch (Exception closeException)
      {
      }
      try {
        BaseLogger.log("3", getUserInfo(), null, "Closing Connection.......");
        conn.close();
        conn = null;
      }
      catch (Exception closeException)
      {
      }
    }
    return errString;
  }
}
