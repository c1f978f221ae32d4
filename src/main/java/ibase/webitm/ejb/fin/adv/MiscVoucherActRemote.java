/*
 * Remote EJB view with the same three actionHandler overloads as the local view, implemented by
 * MiscVoucherAct.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

/**
 * Serves callers that use the remote EJB view.
 */
@Remote
public interface MiscVoucherActRemote extends ActionHandlerRemote
{

	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException;
	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
}
