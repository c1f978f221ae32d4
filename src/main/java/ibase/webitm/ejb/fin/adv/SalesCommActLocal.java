package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

/**
 * Local view of SalesCommAct. The four-argument handler does the work; the no-argument one returns
 * an empty string.
 */
@Local
public interface SalesCommActLocal extends ActionHandlerLocal
{
	public String actionHandler()throws RemoteException,ITMException;
	/**
	 * This is default action handler
	 * 
	 * @param actionType    String -- Action Type for action invocation
	 * @param xmlString     String -- Input String in form of XML
	 * @param objContext    String -- Form Identifier from Where Call is made for this method in EJB Side
	 * @param xtraParams    String -- Extra parameters
	 */
	public String actionHandler(String actionType,String xmlString,String objContext,String xtraParams) throws RemoteException,ITMException;
}
