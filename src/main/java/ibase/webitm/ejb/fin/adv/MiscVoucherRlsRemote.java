/*
 * Remote EJB view declaring only the no-argument and three-argument actionHandler overloads.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

/**
 * Unlike MiscVoucherActRemote, it has no four-argument overload.
 */
@Remote
public interface MiscVoucherRlsRemote extends ActionHandlerRemote  
{

	public String actionHandler() throws RemoteException, ITMException;
	public String actionHandler(String tranId, String xtraParams, String forcedFlag)throws RemoteException, ITMException;
	
}
