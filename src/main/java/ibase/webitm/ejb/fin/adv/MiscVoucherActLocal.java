/*
 * Local EJB view declaring the three actionHandler overloads that MiscVoucherAct implements,
 * matching its remote view.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

/**
 * Callers in the same application reach MiscVoucherAct through this interface.
 */
@Local
public interface MiscVoucherActLocal extends ActionHandlerLocal 
{

	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException;
	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
}
