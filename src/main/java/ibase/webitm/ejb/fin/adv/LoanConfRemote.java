/*
 * Remote EJB business interface exposing one confirm method over tranId, xtraParams and forcedFlag
 * strings, returning a String result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface LoanConfRemote extends ActionHandlerRemote{
	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
}
