/*
 * Remote EJB view of the same confirm operation for bank guarantee amendments, for clients calling
 * through the remote interface.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface BankGauranteeAmdConfRemote extends ActionHandlerRemote 
{
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
