/*
 * Local EJB view of VouchPayAct that adds a three-string actionHandler, taking a transaction id,
 * source data and target data.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface VouchPayActLocal extends ActionHandlerLocal
{
	public String actionHandler(String tranId, String sourceData, String targetData) throws RemoteException, ITMException;
}
