/*
 * Local EJB view exposing confirm, which takes a transaction id, extra parameters and a forced
 * flag and returns a message string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface AssetInstallConfLocal extends ActionHandlerLocal{
	
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
