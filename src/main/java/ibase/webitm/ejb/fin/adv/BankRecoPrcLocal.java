/*
 * Local EJB view of a bank reconciliation process, extending ProcessLocal. Its process and getData
 * operations take either DOM documents or XML strings, together with objContext and xtraParams,
 * and each returns a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface BankRecoPrcLocal extends ProcessLocal
{
	String process() throws RemoteException,ITMException;
	public	String process(Document dom, Document dom1, String objContext, String xtraParams) throws RemoteException,ITMException;
	public String process(String xmlString1, String xmlString2,
			String objContext, String xtraParams) throws RemoteException,
			ITMException;
	public String getData(String objName, String xmlString,
			String xmlString1, String xtraParams) throws RemoteException,
			ITMException;
	public String getData(Document dom, Document dom1, String objContext,
			String xtraParams) throws RemoteException, ITMException;
	
	}
