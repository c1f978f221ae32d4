/*
 * Local EJB view with two confirm overloads, one taking a transaction id, remarks and extra
 * parameters, the other also taking a caller-supplied JDBC Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface GenReceiptConfLocal extends ActionHandlerLocal
{
	public String confirm(String tranId, String remarks, String xtraParams) throws RemoteException, ITMException ;
	public String confirm(String tranId, String remarks, String xtraParams, Connection conn) throws RemoteException, ITMException ;
}
