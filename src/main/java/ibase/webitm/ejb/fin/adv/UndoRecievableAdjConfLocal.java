/*
 * Local EJB view of UndoRecievableAdjConf with two confirm overloads taking a transaction id, XML
 * data and extra parameters. The second overload also takes a caller-supplied JDBC Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface UndoRecievableAdjConfLocal extends ActionHandlerLocal
{
	public String confirm(String tranId, String xmlData, String xtraParams) throws RemoteException,ITMException;
	public String confirm(String tranId, String xmlData, String xtraParams,Connection conn) throws RemoteException,ITMException;
}
