/*
 * Local EJB view of the UndoRecievableAdjAct handler, adding three actionHandler overloads to
 * ActionHandlerLocal: no arguments, four strings ending with an approver, and five strings ending
 * with a variable-value string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface UndoRecievableAdjActLocal extends ActionHandlerLocal
{
	String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String actionType, String sourceData, String targetData, String aprvBy) throws RemoteException, ITMException;
	public String actionHandler(String action,  String tranID ,String xmlStr, String aprv, String varValueStr) throws RemoteException, ITMException;

}
