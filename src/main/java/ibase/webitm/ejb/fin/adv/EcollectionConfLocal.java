/*
 * Local EJB view exposing four actions on a transaction, confirm, submit, open and cancel, each
 * taking the transaction id, an XML string and one further string argument, and each returning a
 * String or throwing ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public abstract interface EcollectionConfLocal extends ActionHandlerLocal {

	public abstract String confirm(String tranId, String xmlString,
			String confirmFlag) throws RemoteException, ITMException;

	public abstract String submit(String tranId, String xmlString,
			String calledFrom) throws RemoteException, ITMException;

	public abstract String open(String tranId, String xmlString,
			String inputString) throws RemoteException, ITMException;

	public abstract String cancel(String tranId, String xmlString,
			String inputString) throws RemoteException, ITMException;
}
