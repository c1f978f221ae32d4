/*
 * Local EJB view declaring two actionHandler forms: one with no arguments and one taking a
 * transaction id, xtraGarams and a forced flag.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

@Local
public interface SrvOrderCloseLocal extends ActionHandlerLocal
{
	public String actionHandler()throws RemoteException,ITMException;
	public String actionHandler(String tranId,String xtraGarams, String forcedFlag) throws RemoteException,ITMException;
}
