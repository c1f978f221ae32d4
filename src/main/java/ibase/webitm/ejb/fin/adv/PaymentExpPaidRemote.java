/*
 * Remote EJB view of PaymentExpPaid, exposing both actionHandler forms: the no-argument one and
 * the one taking a transaction id, extra parameters and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

/**
 * Remote interface for PaymentExpPaid.
 */
@Remote
public interface PaymentExpPaidRemote extends ActionHandlerRemote {

	public String actionHandler() throws RemoteException,ITMException;
	
	public String actionHandler(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException;
}
