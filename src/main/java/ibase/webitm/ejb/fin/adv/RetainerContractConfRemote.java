package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Local;

@Local
public interface RetainerContractConfRemote extends ActionHandlerLocal
{
  public abstract String confirm(String tranId, String xtraParams, String forcedFlag)
    throws RemoteException, ITMException;

  public abstract String confirm(String tranId, String xtraParams, String forcedFlag, Connection conn)
    throws RemoteException, ITMException;
}
