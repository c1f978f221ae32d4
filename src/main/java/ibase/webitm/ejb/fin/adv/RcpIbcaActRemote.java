/*
 * Remote EJB view declaring three actionHandler overloads: one with no arguments, one taking
 * tranId, XML, object context and xtraParams, and one taking listenerId, XML and a taskCode.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface RcpIbcaActRemote extends ActionHandlerRemote
{
  String actionHandler() throws RemoteException, ITMException;

  String actionHandler(String tranId, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException;

  String actionHandler(String listenerId, String ls_xml, String taskCode) throws RemoteException, ITMException;
}
