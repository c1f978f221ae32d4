/*
 * Declares the remote EJB view of the cancel handler, with a no-argument entry and one taking a
 * transaction id, extra parameters and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@SuppressWarnings("unused")
@Remote
public interface PdcGivenCancRemote extends ActionHandlerRemote
{
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String tranID, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
