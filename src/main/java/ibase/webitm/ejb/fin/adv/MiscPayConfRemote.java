/*
 * Remote EJB business interface with two confirm overloads over the same three strings; the second
 * also receives a java.sql.Connection supplied by the caller.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote 
public interface MiscPayConfRemote extends ActionHandlerRemote
{
	public String confirm(String xmlString, String xmlString1, String editFlag)
			throws RemoteException, ITMException;

	public String confirm(String xmlString, String xmlString1,
			String editFlag, Connection conn) throws RemoteException, ITMException;

}
