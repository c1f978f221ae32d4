/*
 * Local EJB view of the action handler, declaring a no-argument actionHandler and one taking a
 * transaction id, window name, XML data and key flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface PayIbcaActLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String tranId,String windowName, String xmlDataStr,String keyFlag) throws RemoteException, ITMException;
}
