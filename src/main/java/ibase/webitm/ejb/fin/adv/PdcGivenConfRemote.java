/*
 * Declares the remote EJB view of the confirm handler with two confirm overloads taking three
 * strings; the second also receives a JDBC Connection to use.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@SuppressWarnings("unused")
@Remote
public interface PdcGivenConfRemote extends ActionHandlerRemote {

	public String confirm(String xmlString, String xmlString2, String string) throws RemoteException, ITMException;

	public String confirm(String xmlString, String xmlString2, String string, Connection connection) throws RemoteException, ITMException;

}
