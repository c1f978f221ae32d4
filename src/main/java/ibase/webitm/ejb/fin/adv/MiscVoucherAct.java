/*
 * Handles actions for a miscellaneous voucher as a stateless EJB, reached through local and remote
 * views. The four-argument handler parses the incoming XML and, for the Default action, calls
 * actionDefault. actionDefault looks up a cost centre and expense account from EMPLOYEE and GRADE
 * rows and reads bill_no and bill_date from the parsed form. It then merges these into every
 * Detail node of a template file and returns the result as Root/Detail XML. The three-argument
 * handler passes the transaction id to VouchPayAct.actionPay with the type M-VOUC. No instance
 * fields are kept, and each method that needs a connection opens it and closes it in its own
 * finally block.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.Stateless;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Stateless
public class MiscVoucherAct extends ActionHandlerEJB implements MiscVoucherActLocal,MiscVoucherActRemote 
{

	@Override
	public String actionHandler() throws RemoteException, ITMException 
	{
		// Has no work to do without arguments and always returns an empty string.
		return "";
	}
	
	@Override
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException 
	{
		Document dom = null;
		String resString = null;
		
		try 
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			
			// An empty or null xmlString leaves dom null, and that null is still passed on to
			// actionDefault.
			if(xmlString !=null && xmlString.trim().length()!=0)
			{	
				BaseLogger.log("3",getUserInfo(),null, "xmlString :: "+ xmlString);
				dom = genericUtility.parseString(xmlString);
			}	
			// Only the Default action is handled; for any other action type resString stays null
			// and null is returned.
			if(actionType.equalsIgnoreCase("Default"))
			{
				resString = actionDefault(dom, objContext, xtraParams);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null, "Exception :MiscVoucher :actionHandler(String xmlString):"+e.getMessage()+":");
			e.printStackTrace();
			// Every failure, including XML parse errors, is logged and rethrown wrapped in
			// ITMException.
			throw new ITMException(e);
		}
		BaseLogger.log("3",getUserInfo(),null, "returning from actionVoucher actionHandler" + resString);
		return resString;
	}
	
	@Override
	public String actionHandler(String tranId, String xtraParams, String forcedFlag) throws RemoteException, ITMException
	{
		String resString = "";
		Connection conn =null;
		try
		{
			// The connection is handed to actionPay and closed in the finally block below whether
			// actionPay returns or throws; errors while closing are only logged.
			conn = getConnection();
			VouchPayAct vouchpay = new VouchPayAct();
			resString  =  vouchpay.actionPay(tranId, xtraParams, "M-VOUC", false, conn  );
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null, "Exception :MiscVoucher :actionHandler(String xmlString):"+e.getMessage()+":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally
		{
			try 
			{
				if (conn != null)
				{
					conn.close(); 
					conn = null;
				}
			} 
			catch (Exception ex)
			{
				BaseLogger.log("3",getUserInfo(),null, "Exception in actionHandler--["+ ex.getMessage() + "]");
				ex.printStackTrace();
			}
			
		}
		BaseLogger.log("3",getUserInfo(),null, "returning from actionVoucher actionHandler" + resString);
		return resString;
	}
	
	private String actionDefault(Document dom, String objContext, String xtraParams) throws RemoteException, ITMException
	{
		String sundryType = "";
		String sql = "";
		String detCnt = "0";
		String empCode = "";
		String sundryCode = "";
		String cctrCode = "";
		String acctCode = "";
		String grade = "";
		String billNo =  "";
		String billDate = "";
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?><Root>");
		StringBuffer xmlString =	new StringBuffer("<?xml version=\"1.0\"?><Root>");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String xmlData = "";
		String nodeValue = "";
		ConnDriver cd = new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	
		try 
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			// Detail rows are built only when detCnt in xtraParams is exactly "0"; any other value
			// skips the whole block, and the method returns just an empty Root element.
			detCnt = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "detCnt");
			if(detCnt.equals("0"))
			{
				conn = getConnection();
				
				sundryType = genericUtility.getColumnValue("sundry_type", dom);
				BaseLogger.log("3",getUserInfo(),null, "sundryType : "+sundryType);
				
				// For sundry type E the sundry_code is itself the EMP_CODE to look up; the
				// comparison ignores case, so "e" also matches.
				if(sundryType.equalsIgnoreCase("E"))
				{
					empCode = genericUtility.getColumnValue("sundry_code", dom);
					BaseLogger.log("3",getUserInfo(),null, "empCode  :"+empCode);
					sql = "SELECT CCTR_CODE__SAL, GRADE FROM EMPLOYEE WHERE EMP_CODE = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, empCode);
					rs = pstmt.executeQuery();
					// With no matching employee, cctrCode and grade stay empty strings, so the
					// else branch below queries GRADE with an empty code.
					if(rs.next())
					{
						cctrCode = rs.getString("CCTR_CODE__SAL");
						grade = rs.getString("GRADE");
					}
					BaseLogger.log("3",getUserInfo(),null, "cctrCode  :"+cctrCode+" grade :"+grade);
					rs.close();
					pstmt.close();
					
					// An employee's own salary cost centre is kept, and only the expense account
					// comes from the grade; with a null or blank CCTR_CODE__SAL and grade G1, both
					// the account and the cost centre come from GRADE row G1.
					if(cctrCode != null && cctrCode.trim().length() != 0)
					{
						sql = "SELECT ACCT_CODE__EXP FROM GRADE WHERE GRADE_CODE = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, grade);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							acctCode = rs.getString("ACCT_CODE__EXP");
						}
						BaseLogger.log("3",getUserInfo(),null, "acctCode  :"+acctCode);
					}
					else
					{
						sql = "SELECT ACCT_CODE__EXP, CCTR_CODE__EXP FROM GRADE WHERE GRADE_CODE = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, grade);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							acctCode = rs.getString("ACCT_CODE__EXP");
							// Overwrites the empty or null salary cost centre with the grade's
							// expense cost centre, which may itself be null.
							cctrCode = rs.getString("CCTR_CODE__EXP");
						}
						BaseLogger.log("3",getUserInfo(),null, "acctCode  :"+acctCode+" cctrCode :"+cctrCode);
					}
						
				}
				else if(sundryType.equalsIgnoreCase("P"))
				{
					// For type P the sundry_code is a sales person, resolved to an EMP_CODE
					// through SALES_PERS and then handled as in the E branch.
					sundryCode = genericUtility.getColumnValue("sundry_code", dom);
					BaseLogger.log("3",getUserInfo(),null, "sundryCode  :"+sundryCode);
					
					sql = "SELECT EMP_CODE FROM SALES_PERS WHERE SALES_PERS = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, sundryCode);
					rs = pstmt.executeQuery();
					if(rs.next())
					{
						empCode = rs.getString("EMP_CODE");
					}
					rs.close();
					pstmt.close();
					// If the sales person has no employee code, acctCode and cctrCode stay empty,
					// and the Detail below carries only the bill fields and bill_amt.
					if(empCode!=null && empCode.trim().length()>0)
					{
						sql = "SELECT CCTR_CODE__SAL, GRADE FROM EMPLOYEE WHERE EMP_CODE = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, empCode);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							cctrCode = rs.getString("CCTR_CODE__SAL");
							grade = rs.getString("GRADE");
						}
						rs.close();
						pstmt.close();
						
						if(cctrCode != null && cctrCode.trim().length() != 0)
						{
							sql = "SELECT ACCT_CODE__EXP FROM GRADE WHERE GRADE_CODE = ?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, grade);
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								acctCode = rs.getString("ACCT_CODE__EXP");
							}
						}
						else
						{
							sql = "SELECT ACCT_CODE__EXP, CCTR_CODE__EXP FROM GRADE WHERE GRADE_CODE = ?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, grade);
							rs = pstmt.executeQuery();
							if(rs.next())
							{
								acctCode = rs.getString("ACCT_CODE__EXP");
								cctrCode = rs.getString("CCTR_CODE__EXP");
							}
						}
					}
				}
				
				// For a sundry type other than E or P no query runs, and acctCode and cctrCode
				// stay empty. After the E or P branch the last statement and result set are still
				// open; they are closed only in finally.
				BaseLogger.log("3",getUserInfo(),null, "acctCode :"+acctCode+" cctrCode :"+cctrCode+" grade :"+grade+" billNo :"+billNo+" billDate :"+billDate);
				billNo = genericUtility.getColumnValue("bill_no", dom);
				billDate = genericUtility.getColumnValue("bill_date", dom);
				BaseLogger.log("3",getUserInfo(),null, "billNo  :"+billNo+" billDate :"+billDate);
				
				// The template is a relative path, read and parsed again on every call.
				String xmlFile = ".."+File.separator+"resource"+File.separator+"ITM"+File.separator+"MvouchClaim.xml";
				BaseLogger.log("3",getUserInfo(),null, "xmlFilePath :"+xmlFile);
		        DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
		        // External general and parameter entities are turned off for the template parse.
		        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        DocumentBuilder db = dbf.newDocumentBuilder();
	            Document doc = db.parse(xmlFile);
				xmlData=genericUtility.serializeDom(doc);
				
				BaseLogger.log("3",getUserInfo(),null, "xmlDate  Before Update :\n"+xmlData);
				
				// Builds a one-Detail document holding only the non-empty values, each escaped
				// because the text is parsed back as XML. For example, cctrCode C01, empty
				// acctCode, billNo B7 and empty billDate yield
				// <Detail><cctr_code>C01</cctr_code><bill_no>B7</bill_no><bill_amt>0</bill_amt></Detail>.
				xmlString.append("<Detail>");
				if(cctrCode != null && cctrCode.trim().length() > 0)
					xmlString.append("<cctr_code>").append(escapeXml(cctrCode)).append("</cctr_code>");
				if(acctCode != null && acctCode.trim().length() > 0)
					xmlString.append("<acct_code>").append(escapeXml(acctCode)).append("</acct_code>");
				if(billNo != null && billNo.trim().length() > 0)
					xmlString.append("<bill_no>").append(escapeXml(billNo)).append("</bill_no>");
				if(billDate != null && billDate.trim().length() > 0)
					xmlString.append("<bill_date>").append(escapeXml(billDate)).append("</bill_date>");
				// bill_amt is always added with the value 0, so the generated Detail always has at
				// least one field.
				xmlString.append("<bill_amt>").append("0").append("</bill_amt>");
				xmlString.append("</Detail>");
				
				xmlString.append("</Root>");

				BaseLogger.log("3",getUserInfo(),null, "xmlString :"+xmlString);
				Document docSmall=genericUtility.parseString(xmlString.toString());
				
				NodeList metaDataList=doc.getElementsByTagName("Detail");
				NodeList importedList=docSmall.getElementsByTagName("Detail");
				int metaDataNodeListLen= metaDataList.getLength();
				int importedListLen= importedList.getLength();
	
				BaseLogger.log("3",getUserInfo(),null, "\n metaDataNodeListLen :"+metaDataNodeListLen+"\n importedListLen :"+importedListLen);
	
	
				boolean flag = false;    
				NodeList childNodeList = null;              
				// The small document always has exactly one Detail, so item(0) exists; its
				// children are the fields merged below.
				childNodeList = importedList.item(0).getChildNodes();
	
				int importedListLength = childNodeList.getLength();
				
				// Merge each generated detail field into every Detail node of the template, replacing same-named fields
				for (int ctr = 0; ctr < importedListLength; ctr++) 
				{
					Node currNode = childNodeList.item(ctr);
					String childNodeName = currNode.getNodeName();
					BaseLogger.log("3",getUserInfo(),null, "Current Node Name :: " + childNodeName);
	
					for(int i = 0; i < metaDataNodeListLen; i++)
					{
						// The match flag is reset for each template Detail, so each one gets its
						// own replace-or-append decision.
						flag = false;
						Node currDetailNode = metaDataList.item(i);
						NodeList currDetailChildList = currDetailNode.getChildNodes();
						int currDetailChildListlen = currDetailChildList.getLength();
						
						for(int j = 0;j < currDetailChildListlen; j++)
						{
							String currDetailChildNodeName = currDetailChildList.item(j).getNodeName();
							
							if (childNodeName.equalsIgnoreCase(currDetailChildNodeName))
							{
								// A node from docSmall must be imported into doc before it can be
								// inserted there, because DOM rejects a node owned by another
								// document. Only the first same-named child, matched ignoring
								// case, is replaced.
								Node updatedNode = doc.importNode(currNode, true);
								currDetailNode.replaceChild(updatedNode, currDetailChildList.item(j));
								flag = true;
								break;
							}
						}
						if(!flag)
						{
							// A field the template Detail lacks is appended at its end; for
							// example, bill_no is added when the template Detail has no bill_no
							// child.
							Node updatedNode = doc.importNode(currNode, true);
							currDetailNode.appendChild(updatedNode);
						}    
					}
				}
				xmlData=genericUtility.serializeDom(doc);
				BaseLogger.log("3",getUserInfo(),null, "xmlData  After Updation :\n"+xmlData);
				
				// The merged template is serialized and parsed again, and the output is built from
				// this fresh copy.
				Document finalDom = genericUtility.parseString(xmlData);
				NodeList finalNodeList = finalDom.getElementsByTagName("Detail");
				int finalNodeListLen = finalNodeList.getLength();
				
				for(int prnt = 0; prnt < finalNodeListLen ; prnt++)
				{
					// Each template Detail yields one output Detail.
					valueXmlString.append("<Detail>\r\n");
					Node finalNode = finalNodeList.item(prnt);
					NodeList finalChildNodeList = finalNode.getChildNodes();
					int fianlchildNodeListLen = finalChildNodeList.getLength();
					for(int chld = 0; chld < fianlchildNodeListLen; chld++)
					{
						Node fianalChildNode = finalChildNodeList.item(chld);
						String childNodeName = fianalChildNode.getNodeName();
						// Only element children are emitted; whitespace text nodes between them
						// are skipped.
						if(fianalChildNode.getNodeType() == Node.ELEMENT_NODE)
						{
							if(fianalChildNode.hasChildNodes())
							{
								// Only the first child's value is taken; if that child is an
								// element, its value is null and an empty CDATA is written.
								nodeValue = fianalChildNode.getFirstChild().getNodeValue();
							}
							// Every field is marked isSrvCallOnChg='0' and wrapped in CDATA. Any
							// "]]>" inside the value is split across two CDATA sections so the
							// section is not closed early; for example, a]]>b becomes
							// a]]]]><![CDATA[>b.
							valueXmlString.append("<").append(childNodeName).append(" isSrvCallOnChg='0'>").append("<![CDATA[").append(nodeValue==null?"":nodeValue.replace("]]>", "]]]]><![CDATA[>")).append("]]>").append("</").append(childNodeName).append(">\r\n");
							// Reset so that an element with no children writes an empty value
							// instead of the previous field's value.
							nodeValue = "";
						}
					}
					valueXmlString.append("</Detail>\r\n");
				}
			}//END OF IF CONDITION
			// Root is closed on both paths, so the skipped case still returns well-formed XML.
			valueXmlString.append(("</Root>"));				
			BaseLogger.log("3",getUserInfo(),null, "valueXmlString from for:\n" + valueXmlString.toString());
		}
		catch (SQLException e)
		{
			// SQL and all other failures are logged and rethrown as ITMException, and the finally
			// block still runs.
			BaseLogger.log("3",getUserInfo(),null, "Exception : MiscVoucher : actionDefault "+e.getMessage());
			throw new ITMException(e);
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null, "Exception : MiscVoucher : actionHandler :(Document dom)"+e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				BaseLogger.log("3",getUserInfo(),null, "Closing Connection........");
				// Resources are closed in reverse order of opening; a SQLException while closing
				// is silently ignored.
				if(rs != null) rs.close();
				if(pstmt != null) pstmt.close();
				if(conn!=null)
				{
					conn.close();
					conn = null; 
				}
			}
			catch (SQLException e){}
		}
		BaseLogger.log("3",getUserInfo(),null, "valueXmlString :" + valueXmlString);
		return valueXmlString.toString();
		
	}
	
	/**
	 * Replaces the five XML special characters with entities, e.g. "A&B<C" becomes "A&amp;B&lt;C".
	 * A null value throws, so callers check for null first.
	 */
	private String escapeXml(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				// Every other character, including non-ASCII ones, is copied unchanged.
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
