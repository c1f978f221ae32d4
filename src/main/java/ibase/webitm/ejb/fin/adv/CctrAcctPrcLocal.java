/*
 * Local EJB view of a process component declaring process in three forms (two DOM documents with
 * an object context and extra parameters, four strings, or no arguments) and getData in the first
 * two forms. Every method returns a String and may throw RemoteException or ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface CctrAcctPrcLocal extends ProcessLocal{
	public String process(Document dom, Document dom1, String objContext, String xtraPrams) throws RemoteException,ITMException;
	public String process(String wrkStr, String trandate, String fromStr,String fromWrkOrd) throws RemoteException,ITMException;
	public String process() throws RemoteException,ITMException;
	public String getData(Document dom, Document dom1, String objContext, String xtraPrams) throws RemoteException,ITMException;
	public String getData(String wrkStr, String trandate, String fromStr,String fromWrkOrd) throws RemoteException,ITMException;
}
