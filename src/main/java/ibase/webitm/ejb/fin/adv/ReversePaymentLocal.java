/*
 * Local EJB view with a no-argument actionHandler and one taking transaction id, extra parameters
 * and forced flag, both returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public abstract interface ReversePaymentLocal extends ActionHandlerLocal
{
  public abstract String actionHandler()
    throws RemoteException, ITMException;

  public abstract String actionHandler(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;
}
