/*
 * Remote-annotated business interface declaring one actionHandler over tranid, paramType and
 * editFlag strings that returns a String result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface LcVouchCloseRemote extends ActionHandlerLocal
{
	public String actionHandler(String tranid, String paramType, String editFlag) throws RemoteException, ITMException;
}
