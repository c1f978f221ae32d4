/*
 * Remote EJB view of UndoRecievableAdjConf declaring the same two confirm overloads as the local
 * view, including the one that receives a java.sql.Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote
public interface UndoRecievableAdjConfRemote extends ActionHandlerRemote
{
	public String confirm(String tranId, String xmlData, String xtraParams) throws RemoteException,ITMException;
	public String confirm(String tranId, String xmlData, String xtraParams,Connection conn) throws RemoteException,ITMException;
}
