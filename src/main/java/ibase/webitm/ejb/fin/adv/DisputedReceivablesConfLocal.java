/*
 * Local action-handler view declaring one confirm that takes a transaction id, extra parameters
 * and a forced flag and returns a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface DisputedReceivablesConfLocal extends ActionHandlerLocal {
	public String confirm(String tranID, String xtraParams, String forcedFlag) throws RemoteException, ITMException ;
}
