/*
 * Local EJB view exposing actionHandler, which takes a transaction id, an XML string and extra
 * parameters and returns a string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface InvoiceCancelEJBLocal extends ActionHandlerLocal {	
	public String actionHandler(String tranId, String xmlString, String xtraParams) throws RemoteException, ITMException;
}
