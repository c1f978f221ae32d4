/*
 * Remote EJB view of the received-PDC confirmation handler. It mirrors the local interface's two
 * confirm overloads, one of which also accepts a JDBC Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote
public interface PdcReceivedConfRemote extends ActionHandlerRemote 
{
	public String confirm(String tranId, String xtraParams, String currentFormNo) throws RemoteException, ITMException;
	public String confirm(String tranId, String xtraParams, String currentFormNo, Connection conn) throws RemoteException,ITMException;
	
}
