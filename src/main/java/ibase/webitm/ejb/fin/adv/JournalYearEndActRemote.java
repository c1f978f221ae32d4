/*
 * Remote EJB business interface exposing two actionHandler overloads, one with no arguments and
 * one with four strings; both return a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface JournalYearEndActRemote extends ActionHandlerRemote {
	public String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String arg1, String arg2, String arg3,
			String arg4) throws RemoteException, ITMException;

}
