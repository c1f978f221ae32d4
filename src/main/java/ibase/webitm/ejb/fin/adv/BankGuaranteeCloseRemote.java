/*
 * Remote EJB view declaring the same close signature, which throws RemoteException or ITMException
 * like the local view.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface BankGuaranteeCloseRemote extends ActionHandlerRemote{
	public String close(String tranId, String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
