/*
 * Remote EJB view implemented by VoucherCancel, offering the same no-argument and three-string
 * actionHandler calls as VoucherCancelLocal.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface VoucherCancelRemote extends ActionHandlerRemote
{


	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2, String objContext) throws RemoteException, ITMException;

}
