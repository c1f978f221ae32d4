/*
 * Stand-in for the host platform's base of process beans (getData / process screens): the entry
 * methods that the platform may call, each answering "" until a bean overrides the ones it serves.
 */
package ibase.webitm.ejb;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

import ibase.webitm.utility.ITMException;

public class ProcessEJB extends ValidatorEJB {
	public String process() throws RemoteException, ITMException {
		return "";
	}

	public String getData(String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException {
		return "";
	}

	public String getData(Document dom, Document dom2, String windowName, String xtraParams) throws RemoteException, ITMException {
		return "";
	}

	public String process(String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException {
		return "";
	}

	public String process(Document dom, Document dom2, String windowName, String xtraParams) throws RemoteException, ITMException {
		return "";
	}
}
