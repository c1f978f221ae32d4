/*
 * Local validator view declaring wfValData and itemChanged, each in an XML-string form and a form
 * taking three DOM documents, plus handleRequest taking a map of string parameters. The string
 * wfValData takes one XML string with an object context and object name; the string itemChanged
 * takes two XML strings. All return a String.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface CostCtrAllocICLocal extends ValidatorLocal {
	public String wfValData(String xmlString,String objCtxt, String currField, String editFlag, String lang, String objName) throws RemoteException,ITMException;
	public String wfValData(Document dom, Document dom1, Document dom2,String currField, String editFlag, String lang) throws RemoteException,ITMException;
	public String itemChanged(String xmlString, String xmlString1, String objCtxt,String currentColumn, String editFlag, String lang, String objName) throws RemoteException,ITMException;
	public String itemChanged(Document dom, Document dom1, Document dom2,String currentColumn, String editFlag, String lang, String objName)throws RemoteException,ITMException;
	String handleRequest(HashMap<String, String> params);
}
