/*
 * Local EJB view declaring only the no-argument and three-argument actionHandler overloads.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

/**
 * Unlike MiscVoucherActLocal, it has no four-argument overload.
 */
@Local
public interface MiscVoucherHldLocal extends ActionHandlerLocal 
{

	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
	
}
