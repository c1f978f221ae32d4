package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

/**
 * BankRecoSingleActRemote Remote interface for Enterprise Bean.
 */
@Remote
public interface BankRecoSingleActRemote extends ActionHandlerRemote {
	/**
	* @param tran_id Transaction id
	* @param xtraParams XtraParams
	* @param forcedFlag ForcedFlag
	* @return String
	*/
	public String actionHandler(String tran_id, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
	/**
	 * Overload without transaction id, extra parameters or forced flag, matching the local
	 * interface.
	 */
	public String actionHandler() throws RemoteException, ITMException;
}
