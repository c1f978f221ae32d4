/*
 * Local EJB view declaring two confirm overloads for a transaction id, extra parameters and a
 * forced flag; the second also takes a login code and a caller-supplied JDBC Connection and does
 * not declare RemoteException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface MiscRcpConfLocal extends ActionHandlerLocal{
	public String confirm(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException;
	public String confirm(String tranID, String xtraParams, String forcedFlag, String loginCode,Connection conn) throws ITMException;
}
