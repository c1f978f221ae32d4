/*
 * Remote EJB view of the bank unreconciliation undo bean, matching its local view; the two confirm
 * overloads and the three-argument actionHandler run the undo and return its message, while the
 * no-argument actionHandler returns an empty string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface BankUnRecoUndoRemote extends ActionHandlerRemote {
	public String actionHandler()throws RemoteException, ITMException;
	public String confirm(String componentName,String tranID, String xtraParams, String forcedFlag)throws RemoteException, ITMException;
	public String actionHandler(String tranID, String xtraParams, String forcedFlag)throws RemoteException, ITMException;
	String confirm(String tranID, String xtraParams, String forcedFlag)throws RemoteException,ITMException;
}
