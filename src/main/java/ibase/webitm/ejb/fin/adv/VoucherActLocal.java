/*
 * Local EJB view of a voucher action handler with three actionHandler overloads: one with no
 * arguments, one with two strings plus a context string, and one that also takes a login-info
 * string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface VoucherActLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2,
			String objContext) throws RemoteException, ITMException;
	
	public String actionHandler(String xmlString, String xmlString2, String objContext, String loginInfo) throws RemoteException, ITMException;

}
