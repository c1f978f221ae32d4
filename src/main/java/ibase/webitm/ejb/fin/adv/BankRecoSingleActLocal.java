package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

/**
 * BankRecoSingleActLocal Local interface for Enterprise Bean.
 */
@Local
public interface BankRecoSingleActLocal extends ActionHandlerLocal{
	/**
	* @param tran_id Transaction id
	* @param xtraParams XtraParams
	* @param forcedFlag ForcedFlag
	* @return String
	*/
	public String actionHandler(String tran_id, String xtraParams, String forcedFlag) throws RemoteException, ITMException;
	/**
	 * Overload without transaction id, extra parameters or forced flag.
	 */
	public String actionHandler() throws RemoteException, ITMException;
}
