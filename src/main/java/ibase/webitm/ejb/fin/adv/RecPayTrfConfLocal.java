/*
 * Local EJB view exposing one confirm call that takes a transaction id, extra parameters and a
 * forced flag, and returns a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public abstract interface RecPayTrfConfLocal extends ActionHandlerLocal
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;
}
