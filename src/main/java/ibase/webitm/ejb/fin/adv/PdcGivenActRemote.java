/*
 * Declares the remote EJB view of the same action handler, with a no-argument entry and one taking
 * a transaction id, extra parameters, forced flag and extra info.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@SuppressWarnings("unused")
@Remote
public interface PdcGivenActRemote extends ActionHandlerRemote {
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String tranID, String xtraParams,
			String forcedFlag, String extraInfo) throws RemoteException,
			ITMException;

}
