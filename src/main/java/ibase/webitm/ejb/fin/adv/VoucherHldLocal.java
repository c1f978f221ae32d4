/*
 * Local EJB view declaring a no-argument actionHandler and one taking two strings plus a context
 * string, both returning a string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface VoucherHldLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2,
			String objContext) throws RemoteException, ITMException;

}
