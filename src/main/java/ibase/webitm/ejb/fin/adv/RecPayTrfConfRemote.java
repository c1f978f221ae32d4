/*
 * Remote EJB view with one confirm call: a transaction id, extra parameters and a forced flag go
 * in, and a String comes out.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface RecPayTrfConfRemote extends ActionHandlerRemote
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;
}
