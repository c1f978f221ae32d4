/*
 * Remote EJB view of the AnalAcctPrc process, extending ProcessRemote and declaring the same five
 * methods as the local interface. These are a no-argument process, plus process and getData for
 * both DOM input and schemeNo/instCode/monthSlab/tranDate string input.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ProcessRemote;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public  interface AnalAcctPrcRemote extends ProcessRemote
{
	public String  process() throws RemoteException,ITMException;
	public String  process( Document dom, Document dom1,String xtraParams,String forcedFlag) throws RemoteException,ITMException;
	public String  process(String schemeNo, String instCode,String monthSlab,String tranDate) throws RemoteException,ITMException;
	public String  getData(String schemeNo, String instCode,String monthSlab,String tranDate) throws RemoteException,ITMException;
	public String getData( Document dom, Document dom1,String xtraParams,String forcedFlag) throws RemoteException,ITMException;

}
