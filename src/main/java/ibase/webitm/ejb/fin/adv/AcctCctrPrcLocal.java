/*
 * Local EJB view of the account cost centre copy process, declaring the no-argument call and the
 * DOM and XML-string overloads the bean implements.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface AcctCctrPrcLocal extends ProcessLocal {
	String process() throws RemoteException, ITMException;

	String process(Document dom, Document dom1, String windowName, String xtraParams)
			throws RemoteException, ITMException;

	String process(String xmlString, String xmlString2, String windowName, String xtraParams)
			throws RemoteException, ITMException;
}
