/*
 * Remote EJB view of the hold action, declaring the no-argument actionHandler and the overload
 * taking a transaction id, extra parameters and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface MiscPayablesHldRemote extends ActionHandlerRemote{
	public String actionHandler() throws RemoteException,ITMException;
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException;
}
