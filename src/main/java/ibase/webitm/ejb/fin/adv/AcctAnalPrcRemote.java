/*
 * Remote EJB view of the account analysis copy process, declaring the same three process overloads
 * as the local view so callers on other tiers can run it.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public interface AcctAnalPrcRemote extends ProcessRemote {
	String process() throws RemoteException, ITMException;

	String process(String xmlString, String xmlString2, String windowName, String xtraParams)
			throws RemoteException, ITMException;

	String process(Document dom, Document dom1,
			String windowName, String xtraParams) throws RemoteException, ITMException;
}
