/*
 * Local EJB view exposing close, which takes a transaction id, extra parameters and a forced flag
 * and returns a message string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface BankGuaranteeCloseLocal extends ActionHandlerLocal {
	public String close(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
