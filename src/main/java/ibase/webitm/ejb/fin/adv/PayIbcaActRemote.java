/*
 * Remote EJB view of the action handler, declaring a no-argument actionHandler and one taking a
 * transaction id, window name, XML data and key flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface PayIbcaActRemote extends ActionHandlerRemote
{
	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String tranId,String windowName, String xmlDataStr,String keyFlag) throws RemoteException, ITMException;
}
