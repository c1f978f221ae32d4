/*
 * Local EJB view of a confirmation action for a transaction, offering confirm with or without a
 * caller-supplied JDBC connection; both overloads return a String or throw ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public abstract interface DrCrInvConfLocal extends ActionHandlerLocal {
	
	public abstract String confirm(String tranId, String xmlString, String confirmFlag) throws
		RemoteException, ITMException;
	
	public abstract String confirm(String tranId, String xmlString, String confirmFlag, 
			Connection conn)throws RemoteException, ITMException;
}
