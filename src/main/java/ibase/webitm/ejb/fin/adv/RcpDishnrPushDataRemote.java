/*
 * Remote EJB view offering the same two operations of the dishonoured-receipt push bean: confirm
 * with its own connection, and rcpDishnrPush on a caller-supplied one.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote
public interface RcpDishnrPushDataRemote extends ActionHandlerRemote {

	public abstract String confirm(String tranId, String xtraParams,
			String forcedFlag) throws RemoteException, ITMException;
	public String rcpDishnrPush(String tranId, String xtraParams, String forcedFlag, Connection conn)throws RemoteException, ITMException;

}
