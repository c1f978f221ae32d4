package ibase.webitm.ejb.fin.adv;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Stateless;

import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.utility.ITMException;

/**
 * Confirms a receipt (RECEIPT) on the caller's connection.
 */
@Stateless
public class ReceiptAdvConf extends ActionHandlerEJB implements ReceiptAdvConfLocal, ReceiptAdvConfRemote {
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
	public String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn, boolean connStatus) throws RemoteException, ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
}
