/*
 * Local EJB view adding a confirm operation, taking action type, XML input and extra parameters,
 * to the action-handler contract.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface SupplierBankConfLocal extends ActionHandlerLocal
{	
	public String confirm(String actionType, String xmlString, String xtraParams) throws RemoteException, ITMException;
}
