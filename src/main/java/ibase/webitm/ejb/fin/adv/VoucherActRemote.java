/*
 * Remote EJB view with the same three actionHandler overloads as VoucherActLocal, for callers
 * outside the local container; each may throw RemoteException or ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface VoucherActRemote extends ActionHandlerRemote
{

	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2,
			String objContext) throws RemoteException, ITMException;
	
	public String actionHandler(String xmlString, String xmlString2, String objContext, String loginInfo) throws RemoteException, ITMException;

}
