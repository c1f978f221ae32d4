package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

/**
 * Local EJB view. The no-argument form returns an empty string, and the four-argument form handles
 * only the "Voucher" action.
 */
@Local
public interface PdcReceivedActLocal extends ActionHandlerLocal
{
	/**
	 * No default action; returns an empty string
	 */
	public String actionHandler() throws RemoteException,ITMException;
	/**
     * The function returns the VALUESXML for populating Voucher Select Dialog
     * @param actionType, type of Action
     * @param xmlString, XMLString
     * @param objContext, Object Context
     * @param xtraParams, Xtra Parameter
     * @return String, resString
     */
    public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException,ITMException;
}
