/*
 * Local EJB view of the bank start reconciliation process. It extends ProcessLocal with overloads
 * of process and getData that take the header and detail either as XML strings or as DOM
 * Documents, together with a window name or mode and extra parameters.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

/**
 * BankStartReco Local interface for Enterprise Bean.
 */
@Local
public interface BankStartRecoPrcLocal extends ProcessLocal{
	/**
	* @return String
	*/	
	public String process() throws RemoteException, ITMException;
	public String process(Document headerDom, Document detailDom,String mode, String chgTerm) throws RemoteException,ITMException;
	public String process(String headerString, String detailString,String windowname, String xtraParams) throws RemoteException, ITMException; 
	public String getData(String headerString, String detailString,String windowname, String xtraParams) throws RemoteException, ITMException;
	public String getData(Document headerDom, Document detailDom,String windowname, String xtraParams) throws RemoteException, ITMException;

}
