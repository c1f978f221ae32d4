/*
 * Remote EJB view of the service-order approval handler: a no-argument form and one taking
 * transaction id, extra parameters and forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface SrvOrderApproveRemote extends ActionHandlerRemote
{
	public String actionHandler()throws RemoteException,ITMException;
	public String actionHandler(String tranId,String xtraParams, String forcedFlag) throws RemoteException,ITMException;
}
