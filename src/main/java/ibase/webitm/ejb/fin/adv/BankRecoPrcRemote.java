/*
 * Remote EJB view of the bank reconciliation process, extending ProcessRemote, with the same
 * process and getData overloads as the local view. It lets callers outside the container pass DOM
 * documents or XML strings with objContext and xtraParams and get a String back.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public interface BankRecoPrcRemote extends ProcessRemote
{
	String process() throws RemoteException,ITMException;
	
	public String process(Document dom, Document dom1, String objContext, String xtraParams) throws RemoteException,ITMException;
	
	public String process(String xmlString1, String xmlString2,
			String objContext, String xtraParams) throws RemoteException,
			ITMException;
	public String getData(String objName, String xmlString,
			String xmlString1, String xtraParams) throws RemoteException,
			ITMException;
	public String getData(Document dom, Document dom1, String objContext,
			String xtraParams) throws RemoteException, ITMException;
	
}
