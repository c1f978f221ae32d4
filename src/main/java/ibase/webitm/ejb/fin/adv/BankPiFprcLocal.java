/*
 * Local EJB view of the bank statement process, with both actionHandler entry points.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface BankPiFprcLocal extends ActionHandlerLocal{
	public String actionHandler() throws RemoteException, ITMException ;

	/**
	 * The bean reads the second argument as extra parameters holding loginSite, and only logs the
	 * third.
	 */
	public String actionHandler(String tran_id, String tranid_origin,String call_from) throws RemoteException,ITMException ;

}
