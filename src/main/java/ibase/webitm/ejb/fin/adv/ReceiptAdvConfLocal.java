/*
 * Local EJB view for a confirm action with three overloads, each returning a String: the basic
 * one, one that also receives a caller's JDBC Connection, and one that adds a boolean connection
 * status flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public abstract interface ReceiptAdvConfLocal extends ActionHandlerLocal
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;

  public abstract String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)
    throws RemoteException, ITMException;

  public abstract String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn, boolean connStatus)
    throws RemoteException, ITMException;
}
