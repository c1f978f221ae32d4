/*
 * Local EJB view declaring two confirm overloads for a transaction id, extra parameters and a
 * forced flag, the second also taking the caller's database Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface RcvIbcaConfLocal extends ActionHandlerLocal
{
  String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
  String confirm(String tranId, String xtraParams, String forcedFlag,Connection conn) throws RemoteException, ITMException;
}
