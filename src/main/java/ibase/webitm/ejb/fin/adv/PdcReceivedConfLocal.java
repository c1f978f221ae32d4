/*
 * Local EJB view of the received-PDC confirmation handler. It offers a confirm overload that takes
 * a caller-supplied Connection alongside the one that does not.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface PdcReceivedConfLocal extends ActionHandlerLocal 
{
	public String confirm(String tranId, String xtraParams, String currentFormNo) throws RemoteException, ITMException;
	public String confirm(String tranId, String xtraParams, String currentFormNo, Connection conn) throws RemoteException,ITMException;
	
}
