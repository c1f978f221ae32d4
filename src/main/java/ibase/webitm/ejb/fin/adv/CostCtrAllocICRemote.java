/*
 * Validator view marked @Remote that extends ValidatorLocal and declares itemChanged and wfValData
 * in XML-string and three-DOM forms, plus handleRequest on a string map. Unlike the local view,
 * its string wfValData takes three XML strings with no object context or name, while its
 * itemChanged signatures match the local ones.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.Remote;

import org.w3c.dom.Document;

@Remote
public interface CostCtrAllocICRemote extends ValidatorLocal {
	 public String itemChanged(String xmlString,
			String xmlString1, String objCtxt, String currentColumn, String editFlag,
			String lang, String objName)
			throws RemoteException, ITMException;
	 public String itemChanged(Document dom,
			Document dom1, Document dom2, String currentColumn,
			String editFlag, String lang, String objName)
			throws RemoteException, ITMException;
	 public String wfValData(Document dom, Document dom1, Document dom2, String currField,
			 String editFlag, String lang) throws RemoteException,ITMException;
	public String wfValData(String xmlString, String xmlString2, String xmlString3,
			String currField, String editFlag, String lang) throws RemoteException,ITMException;
	String handleRequest(HashMap<String, String> params);
}
