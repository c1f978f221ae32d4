/*
 * Stand-in for the host platform's base of action handlers and confirmations: the entry methods
 * that the platform may call, each answering "" until a bean overrides the ones it serves.
 */
package ibase.webitm.ejb;

import java.rmi.RemoteException;

import ibase.webitm.utility.ITMException;

public class ActionHandlerEJB extends ValidatorEJB {
	public String actionHandler() throws RemoteException, ITMException {
		return "";
	}

	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException {
		return "";
	}

	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException {
		return "";
	}

	public String actionHandler(String actionType, String xmlString, String xmlString1, String objContext, String xtraParams) throws RemoteException, ITMException {
		return "";
	}

	public String confirm(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException {
		return "";
	}
}
