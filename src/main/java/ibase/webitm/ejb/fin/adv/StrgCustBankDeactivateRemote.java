/*
 * Remote EJB view adding a confirm operation, taking action type, XML input and extra parameters,
 * to the action-handler contract.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface StrgCustBankDeactivateRemote extends ActionHandlerRemote
{	
	public String confirm(String actionType, String xmlString, String xtraParams) throws RemoteException, ITMException;
}
