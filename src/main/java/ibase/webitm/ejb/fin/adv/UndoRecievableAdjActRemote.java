/*
 * Remote EJB view of the UndoRecievableAdjAct handler that exposes only the no-argument and
 * four-string actionHandler overloads. The five-string overload exists only on the local view.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface UndoRecievableAdjActRemote extends ActionHandlerRemote
{
		String actionHandler() throws RemoteException, ITMException;
		public  String actionHandler(String actionType, String sourceData, String targetData,String aprvBy) throws RemoteException, ITMException;
}
