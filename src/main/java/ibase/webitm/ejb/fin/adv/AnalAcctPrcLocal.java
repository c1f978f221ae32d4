/*
 * Local EJB view of the AnalAcctPrc process, extending ProcessLocal. It declares a no-argument
 * process and two process/getData pairs: one takes DOM documents with xtraParams and forcedFlag,
 * the other takes schemeNo, instCode, monthSlab and tranDate strings.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public  interface AnalAcctPrcLocal extends ProcessLocal
{
	public String  process() throws RemoteException,ITMException;
	public String  process( Document dom, Document dom1,String xtraParams,String forcedFlag) throws RemoteException,ITMException;
	public String  process(String schemeNo, String instCode,String monthSlab,String tranDate) throws RemoteException,ITMException;
	public String  getData(String schemeNo, String instCode,String monthSlab,String tranDate) throws RemoteException,ITMException;
	public String getData( Document dom, Document dom1,String xtraParams,String forcedFlag) throws RemoteException,ITMException;
}
