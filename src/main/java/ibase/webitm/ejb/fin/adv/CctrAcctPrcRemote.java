/*
 * Remote EJB view of the same process component as its local view: process takes two DOM documents
 * with a context and extra parameters, four strings, or nothing, and getData takes either of the
 * first two forms, each returning a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public interface CctrAcctPrcRemote extends ProcessRemote
{
	public String process(Document dom, Document dom1, String objContext, String xtraPrams) throws RemoteException,ITMException;
	public String process(String wrkStr, String trandate, String fromStr,String fromWrkOrd) throws RemoteException,ITMException;
	public String process() throws RemoteException,ITMException;
	public String getData(Document dom, Document dom1, String objContext, String xtraPrams) throws RemoteException,ITMException;
	public String getData(String wrkStr, String trandate, String fromStr,String fromWrkOrd) throws RemoteException,ITMException;
}
