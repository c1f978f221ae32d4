/*
 * Local EJB business interface with a single actionHandler taking tranid, paramType and editFlag
 * strings and returning a String result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface LcVouchCloseLocal extends ActionHandlerLocal
{
	public String actionHandler(String tranid, String paramType, String editFlag) throws RemoteException, ITMException;
}
