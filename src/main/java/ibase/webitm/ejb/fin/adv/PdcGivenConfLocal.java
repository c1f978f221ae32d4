/*
 * Declares the local EJB view of a confirm handler with two confirm overloads taking three
 * strings; the second is also given a JDBC Connection to work on.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@SuppressWarnings("unused")
@Local
public interface PdcGivenConfLocal extends ActionHandlerLocal {

	public String confirm(String xmlString, String xmlString2, String string) throws RemoteException, ITMException;

	public String confirm(String xmlString, String xmlString2, String string, Connection connection) throws RemoteException, ITMException;

}
