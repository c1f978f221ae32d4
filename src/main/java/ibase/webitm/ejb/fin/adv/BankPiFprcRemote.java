/*
 * Remote EJB view of the bank statement process, with the same two actionHandler entry points as
 * the local view.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface BankPiFprcRemote extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException ;

	public String actionHandler(String tran_id, String tranid_origin,String call_from) throws RemoteException,ITMException ;

}
