/*
 * Local EJB view of the PDC cancel handler, giving in-container callers both actionHandler
 * signatures, including the transaction-id form that performs the cancellation.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface PdcReceivedCancLocal extends ActionHandlerLocal 
{
	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
}
