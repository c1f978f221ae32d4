/*
 * Local EJB view for confirming a bank guarantee amendment by transaction id, extra parameters and
 * forced flag, returning a message string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface BankGauranteeAmdConfLocal extends ActionHandlerLocal
{
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
