/*
 * Remote EJB view declaring a single confirm operation that takes a transaction id, extra
 * parameters and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface MiscVchEmpIConfRemote  extends ActionHandlerRemote{
	public String confirm(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException;
}
