/*
 * Local EJB view declaring two confirm variants for a transaction. Both take an edit flag and
 * extra parameters, and one also takes a caller-supplied Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface PayIbcaConfLocal extends ActionHandlerLocal 
{
	public String confirm(String tranId, String editFlag, String xtraParams) throws RemoteException, ITMException;
	public String confirm(String tranId, String editFlag, String xtraParams, Connection connObj) throws RemoteException, ITMException;
}
