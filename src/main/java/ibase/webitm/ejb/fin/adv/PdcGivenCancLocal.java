/*
 * Declares the local EJB view of the cancel handler, with a no-argument entry and one taking a
 * transaction id, extra parameters and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@SuppressWarnings("unused")
@Local
public interface PdcGivenCancLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String tranID, String xtraParams,String forcedFlag) throws RemoteException,ITMException;
}
