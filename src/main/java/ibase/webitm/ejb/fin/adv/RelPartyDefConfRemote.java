/*
 * Remote EJB view exposing one confirm call taking a transaction id, extra parameters and a forced
 * flag, and returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface RelPartyDefConfRemote extends ActionHandlerRemote
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;
}
