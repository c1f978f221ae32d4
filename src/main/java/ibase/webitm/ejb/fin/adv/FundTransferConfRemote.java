/*
 * Remote EJB view exposing confirm, which takes a transaction id, remarks and extra parameters and
 * returns a string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface FundTransferConfRemote extends ActionHandlerRemote
{
	public String confirm(String tranId, String remarks, String xtraParams) throws RemoteException, ITMException;
}
