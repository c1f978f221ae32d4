/*
 * Remote EJB view of a process bean. It declares two getData overloads, one taking a transaction
 * id and table name and one taking a pair of DOM documents. It also declares three process
 * overloads: no-argument, by transaction type and table name, or by two DOM documents.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public interface PayVoucherComPrcRemote extends ProcessRemote 
{
	public String getData(String tranId, String tableName,String xtraParams,String errCode) throws RemoteException, ITMException;
	public String getData(Document dom, Document dom1,String xtraParams,String errCode) throws RemoteException, ITMException;
	public String process(String trantype,String tableName,String xtraParams,String errCode) throws RemoteException, ITMException;
	public String process() throws RemoteException, ITMException;
	public String process(Document dom, Document dom1,String xtraParams,String errCode) throws RemoteException, ITMException;
}
