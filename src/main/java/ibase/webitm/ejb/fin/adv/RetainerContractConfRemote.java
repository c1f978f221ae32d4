/*
 * Remote EJB view for a confirm action with two String-returning overloads: transaction id, extra
 * parameters and forced flag, with or without a caller's JDBC Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote
public interface RetainerContractConfRemote extends ActionHandlerRemote
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;

  public abstract String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)
    throws RemoteException, ITMException;
}
