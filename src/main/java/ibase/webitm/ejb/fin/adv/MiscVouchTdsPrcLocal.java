/*
 * Declares the local view of the TDS trace process bean: getData and process, each taking either
 * two XML strings or two parsed documents plus window name and extra parameters, and returning
 * data or a message string.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

/**
 * Adds both call forms to ProcessLocal.
 */
@Local
public interface MiscVouchTdsPrcLocal extends ProcessLocal
{
	public String getData(String xmlString, String xmlString2, String windowName,String xtraParams) throws RemoteException, ITMException; 
	public String getData(Document dom, Document dom2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
	public String process(String xmlString, String xmlString2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
	public String process(Document dom, Document dom2, String windowName,
			String xtraParams) throws RemoteException, ITMException;
}
