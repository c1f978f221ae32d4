/*
 * Local validator view declaring one postSave that takes a tran id, extra parameters, an object
 * name and a caller-supplied JDBC Connection, and returns a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface CostCtrAllocPosEJBLocal extends ValidatorLocal 
{
	public String postSave(String chgTerm, String tranId, String xtraParams, String objName, Connection connection) throws RemoteException,ITMException;
}
