/*
 * Remote EJB business interface with one actionHandler taking tranId, chqNo and tranIdOld strings
 * and returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface MiscPaySubActRemote extends ActionHandlerRemote
{
	public String actionHandler(String tranId,String chqNo,String tranIdOld)throws RemoteException, ITMException;
}
