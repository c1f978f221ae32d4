/*
 * Remote EJB view of the bank start reconciliation process. It extends ProcessRemote and declares
 * the same five process and getData signatures as the local view, so remote callers pass header
 * and detail either as XML strings or as DOM Documents.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

/**
 * BankStartReco Remote interface for Enterprise Bean.
 */
@Remote
public interface BankStartRecoPrcRemote extends ProcessRemote {
	/**
	* @return String
	*/		
	public String process() throws RemoteException, ITMException;
	public String process(Document headerDom, Document detailDom,String mode, String chgTerm) throws RemoteException,ITMException;
	public String process(String headerString, String detailString,String windowname, String xtraParams) throws RemoteException, ITMException; 
	public String getData(String headerString, String detailString,String windowname, String xtraParams) throws RemoteException, ITMException;
	public String getData(Document headerDom, Document detailDom,String windowname, String xtraParams) throws RemoteException, ITMException;

	
}
