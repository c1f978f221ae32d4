/*
 * Remote validator view declaring the same postSave as the local view, taking a tran id, extra
 * parameters, an object name and a JDBC Connection.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ValidatorRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Remote;

@Remote
public interface CostCtrAllocPosEJBRemote extends ValidatorRemote
{
	public String postSave(String chgTerm, String tranId, String xtraParams, String objNAme, Connection connection) throws RemoteException,ITMException;
}
