/*
 * Local EJB view of the bank unreconciliation undo bean, with the same four entry points as its
 * remote view; the two confirm overloads and the three-argument actionHandler run the undo, and
 * the no-argument actionHandler returns an empty string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface BankUnRecoUndoLocal extends ActionHandlerLocal {
	public String actionHandler()throws RemoteException, ITMException;
	public String confirm(String componentName,String tranID, String xtraParams, String forcedFlag)throws RemoteException, ITMException;
	public String actionHandler(String tranID, String xtraParams, String forcedFlag)throws RemoteException, ITMException;
	String confirm(String tranID, String xtraParams, String forcedFlag)throws RemoteException,ITMException;
}
