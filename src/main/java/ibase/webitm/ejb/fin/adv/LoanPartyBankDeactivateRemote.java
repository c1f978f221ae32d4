/*
 * Remote-annotated business interface with one deactivate method over headerString, detailSring
 * and xtraParams strings, returning a String and possibly throwing ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface LoanPartyBankDeactivateRemote extends ActionHandlerLocal {
	public String deactivate(String headerString, String detailSring, String xtraParams) throws RemoteException, ITMException;

}
