/*
 * Remote EJB view of VouchPayAct declaring the same three-string actionHandler as the local view.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface VouchPayActRemote extends ActionHandlerRemote
{
	public String actionHandler(String tranId, String sourceData, String targetData) throws RemoteException, ITMException;
}
