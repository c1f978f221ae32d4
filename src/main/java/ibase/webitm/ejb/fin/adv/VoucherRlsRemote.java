/*
 * Remote EJB view with the same two actionHandler overloads as VoucherRlsLocal, for callers
 * outside the local container.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface VoucherRlsRemote extends ActionHandlerRemote
{

	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2,
			String objContext) throws RemoteException, ITMException;

}
