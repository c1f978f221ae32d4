/*
 * Local EJB view implemented by VoucherCancel, whose three-string overload receives the voucher
 * transaction id, the context string and a third argument.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface VoucherCancelLocal extends ActionHandlerLocal
{


	public	String actionHandler() throws RemoteException, ITMException;

	public String actionHandler(String xmlString, String xmlString2, String objContext) throws RemoteException, ITMException;

	


}
