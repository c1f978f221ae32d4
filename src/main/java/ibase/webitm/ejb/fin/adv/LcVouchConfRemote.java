/*
 * Remote-annotated business interface declaring one confirm method over tranid, paramType and
 * editFlag strings that returns a String result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface LcVouchConfRemote extends ActionHandlerLocal
{
	public String confirm(String tranid, String paramType,String editFlag) throws RemoteException, ITMException;
}
