/*
 * Local EJB business interface declaring two actionHandler overloads, one with no arguments and
 * one with four strings, each returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface MiscPayActLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String arg1, String arg2, String arg3,
			String arg4) throws RemoteException, ITMException;

}
