/*
 * Local EJB business interface exposing one confirm method over tranId, xtraParams and forcedFlag
 * strings, returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface LoanConfLocal extends ActionHandlerLocal{
	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
}
