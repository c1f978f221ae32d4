/*
 * Local EJB business interface with one deactivate method over headerString, detailSring and
 * xtraParams strings; it returns a String and may throw ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface LoanPartyBankDeactivateLocal extends ActionHandlerLocal{
	public String deactivate(String headerString, String detailSring, String xtraParams) throws RemoteException, ITMException;
}
