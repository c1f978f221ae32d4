/*
 * Remote business interface that exposes the same two actionHandler entry points as the local view
 * to clients in other JVMs.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface PdcReceivedActRemote extends ActionHandlerRemote
{
	public String actionHandler() throws RemoteException,ITMException;
	
    public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException,ITMException;
}
