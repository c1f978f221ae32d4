/*
 * Declares the remote view of the TDS trace process bean, with the same getData and process pair
 * as the local view, each taking XML strings or parsed documents and returning data or a message
 * string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

/**
 * Adds both call forms to ProcessRemote.
 */
@Remote
public interface MiscVouchTdsPrcRemote extends ProcessRemote 
{
	public String getData(String xmlString, String xmlString2, String windowName,String xtraParams) throws RemoteException, ITMException; 
	public String getData(Document dom, Document dom2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
	public String process(String xmlString, String xmlString2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
	public String process(Document dom, Document dom2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
	
}
