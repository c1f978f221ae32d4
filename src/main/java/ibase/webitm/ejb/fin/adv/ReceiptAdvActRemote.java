/*
 * Remote EJB view for an action handler with a no-argument actionHandler, one taking transaction
 * id, extra parameters, forced flag and object context, and one that also takes an action type.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface ReceiptAdvActRemote extends ActionHandlerRemote
{
  public abstract String actionHandler()
    throws RemoteException, ITMException;

  public abstract String actionHandler(String tranId, String xtraParams, String forcedFlag, String objContext)
    throws RemoteException, ITMException;

  public abstract String actionHandler(String tranId, String xtraParams, String forcedFlag, String objContext, String actionType)
    throws RemoteException, ITMException;
}
