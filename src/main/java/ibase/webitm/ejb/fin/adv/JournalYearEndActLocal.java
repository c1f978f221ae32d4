/*
 * Local EJB view for the year-end journal handler: a no-argument actionHandler and one taking
 * action type, XML, object context and extra parameters.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface JournalYearEndActLocal extends ActionHandlerLocal
{
	public String actionHandler() throws RemoteException, ITMException;	
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException;
}
