/*
 * Applies an approved supplier amendment from workflow XML to the supplier master. The XML is
 * parsed, the children of the first Detail1 element are walked, and each recognised column name is
 * read into a local string. One UPDATE then writes 23 SUPPLIER columns for supp_code, and only if
 * that touches a row is the supp_amd row for tran_id marked 'A'. Both updates share one connection
 * with auto-commit off: they are committed together when both affect rows, and otherwise rolled
 * back with "N" returned.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SupplierInetPortalAprv
{
	/**
	 * Only tranId, processId and keyFlag go to the log, and the work is driven entirely by
	 * xmlDataAll. Returns "Y", "N", or "" when the XML is blank.
	 */
	public String confirm(String tranId, String empCodeAprv, String xmlDataAll, String processId,String keyFlag ) throws RemoteException,ITMException 
	{
		BaseLogger.log("3", null, null, "confirm workflow invocation" );
		BaseLogger.log("3", null, null, "Parameters :::"
					+ " tranId[" + tranId + "],"
					+ "empCodeAprv[" + empCodeAprv + "],"
					+ "xmlDataAll[" + xmlDataAll + "],"
					+ "processId[" + processId + "],"
					+ "keyFlag[" + keyFlag + "]" );
		
		String retString = "";
		Document dom = null;
		Connection conn = null;
		
		

		PreparedStatement pstmt		= null;
		
		String sql  = "";
		
		ConnDriver connDriver = new ConnDriver();
		E12GenericUtility genericUtility = new E12GenericUtility();
		
		NodeList parentNodeList = null;
		NodeList childNodeList = null;
		Node     parentNode = null;
		Node     childNode = null;
		
		int               ctr = 0;
		int		childNodeListLength = 0;
		int cnt = 0;
		int updcnt = 0;
		String childNodeName = null;
		String supp_code = "";
		String tele1 = "";
		String tax_reg = "";
		String chq_name = "";
		String pan_no ="";
		String excise_ref ="";
		String ser_tax_reg ="";
		String tran_id = "";
		String contactPurc = "";
		String altAddr1 = "";
		String altAddr2 = "";
		String altAddr3 = "";
		String altCity = "";
		String stateCodeAlt = "";
		String altPin = "";
		String altTele1 = "";
		
		
		String fax = "";
		String emailAddr = "";
		String eccNo = "";
		String cstNo = "";
		String ssi = "";
		String tele2 = "";
		String pfNo = "";
		String emailPurc = "";
		String taxRegSt = "";
		
		try
		{
			conn = connDriver.getConnectDB("DriverITM");
			connDriver = null;
			// Auto-commit is off so the SUPPLIER and supp_amd updates succeed or fail as one unit.
			conn.setAutoCommit(false);
			
			
			empCodeAprv = empCodeAprv==null?"":empCodeAprv.trim();
			BaseLogger.log("3", null, null, "start");
			
			// Blank or null XML skips all database work, leaving retString as "" for the finally
			// block to commit and close.
			if(xmlDataAll != null && xmlDataAll.trim().length() != 0)
							{
								dom = genericUtility.parseString(xmlDataAll);
								BaseLogger.log("3", null, null, "dom:["+ genericUtility.serializeDom(dom)+"]"  );
								
								parentNodeList = dom.getElementsByTagName("Detail1");
								// If there is no Detail1 element, parentNode is null and
								// getChildNodes throws. The catch then rolls back and rethrows as
								// ITMException.
								parentNode = parentNodeList.item(0);
								childNodeList = parentNode.getChildNodes();
								childNodeListLength = childNodeList.getLength();
							
							// Child nodes include whitespace text nodes named "#text", which match
							// no branch and are ignored. Any column missing from Detail1 keeps its
							// "" default, and the UPDATE below still writes that empty string to
							// the column.
							for(ctr=0;ctr<childNodeListLength;ctr++)
							{
								childNode = childNodeList.item(ctr);
								
								childNodeName=childNode.getNodeName();
								BaseLogger.log("3", null, null, "childNodeName:" + childNodeName );
			
								// Names are matched case-insensitively against the child node. The
								// value itself is fetched with getColumnValue using the lower-case
								// name against the whole document, not read from childNode.
								if(childNodeName.equalsIgnoreCase("supp_code"))
								{
									supp_code = genericUtility.getColumnValue("supp_code",dom);
									// Every field is normalised the same way, null to "" and
									// otherwise trimmed, so the UPDATE never binds null.
									supp_code = supp_code == null ?"": supp_code.trim();
									BaseLogger.log("3", null, null, "supp_code="+supp_code  );
								}
								else if(childNodeName.equalsIgnoreCase("tran_id"))
								{
									tran_id = genericUtility.getColumnValue("tran_id",dom);
									tran_id = tran_id == null ?"": tran_id.trim();
								}
								else if(childNodeName.equalsIgnoreCase("tele1"))
								{
									tele1 = genericUtility.getColumnValue("tele1",dom);
									tele1 = tele1 == null ?"": tele1.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("tax_reg"))
								{
									tax_reg = genericUtility.getColumnValue("tax_reg",dom);
									tax_reg = tax_reg == null ?"": tax_reg.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("chq_name"))
								{
									chq_name = genericUtility.getColumnValue("chq_name",dom);
									chq_name = chq_name == null ?"": chq_name.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("pan_no"))
								{
									pan_no = genericUtility.getColumnValue("pan_no",dom);
									pan_no = pan_no == null ?"": pan_no.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("excise_ref"))
								{
									excise_ref = genericUtility.getColumnValue("excise_ref",dom);
									excise_ref = excise_ref == null ?"": excise_ref.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("ser_tax_reg"))
								{
									ser_tax_reg = genericUtility.getColumnValue("ser_tax_reg",dom);
									ser_tax_reg = ser_tax_reg == null ?"": ser_tax_reg.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("contact_purc"))
								{
									contactPurc = genericUtility.getColumnValue("contact_purc",dom);
									contactPurc = contactPurc == null ?"": contactPurc.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_addr1"))
								{
									altAddr1 = genericUtility.getColumnValue("alt_addr1",dom);
									altAddr1 = altAddr1 == null ?"": altAddr1.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_addr2"))
								{
									altAddr2 = genericUtility.getColumnValue("alt_addr2",dom);
									altAddr2 = altAddr2 == null ?"": altAddr2.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_addr3"))
								{
									altAddr3 = genericUtility.getColumnValue("alt_addr3",dom);
									altAddr3 = altAddr3 == null ?"": altAddr3.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_city"))
								{
									altCity = genericUtility.getColumnValue("alt_city",dom);
									altCity = altCity == null ?"": altCity.trim();
								}
									
								else if(childNodeName.equalsIgnoreCase("state_code__alt"))
								{
									stateCodeAlt = genericUtility.getColumnValue("state_code__alt",dom);
									stateCodeAlt = stateCodeAlt == null ?"": stateCodeAlt.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_pin"))
								{
									altPin = genericUtility.getColumnValue("alt_pin",dom);
									altPin = altPin == null ?"": altPin.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("alt_tele1"))
								{
									altTele1 = genericUtility.getColumnValue("alt_tele1",dom);
									altTele1 = altTele1 == null ?"": altTele1.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("fax"))
								{
									fax = genericUtility.getColumnValue("fax",dom);
									fax = fax == null ?"": fax.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("email_addr"))
								{
									emailAddr = genericUtility.getColumnValue("email_addr",dom);
									emailAddr = emailAddr == null ?"": emailAddr.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("ecc_no"))
								{
									eccNo = genericUtility.getColumnValue("ecc_no",dom);
									eccNo = eccNo == null ?"": eccNo.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("cst_no"))
								{
									cstNo = genericUtility.getColumnValue("cst_no",dom);
									cstNo = cstNo == null ?"": cstNo.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("ssi"))
								{
									ssi = genericUtility.getColumnValue("ssi",dom);
									ssi = ssi == null ?"": ssi.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("tele2"))
								{
									tele2 = genericUtility.getColumnValue("tele2",dom);
									tele2 = tele2 == null ?"": tele2.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("pf_no"))
								{
									pfNo = genericUtility.getColumnValue("pf_no",dom);
									pfNo = pfNo == null ?"": pfNo.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("email_purc"))
								{
									emailPurc = genericUtility.getColumnValue("email_purc",dom);
									emailPurc = emailPurc == null ?"": emailPurc.trim();
								}
								
								else if(childNodeName.equalsIgnoreCase("tax_reg_st"))
								{
									taxRegSt = genericUtility.getColumnValue("tax_reg_st",dom);
									taxRegSt = taxRegSt == null ?"": taxRegSt.trim();
								}
							}
								
					// There are 23 SET columns plus the SUPP_CODE key. If supp_code is blank or
					// unknown no row matches, cnt is 0, and the method rolls back and returns "N".
					sql  = "UPDATE SUPPLIER "
							+ "SET TELE1 = ?,"
							+ "TAX_REG = ?,"
							+ "CHQ_NAME = ?,"
							+ "PAN_NO = ?,"
							+ "EXCISE_REF = ?,"
							+ "SER_TAX_REG = ? ,"
							+ "CONTACT_PURC = ?,"
							+ "ALT_ADDR1 = ? ,"
							+ "ALT_ADDR2 = ?, "
							+ "ALT_ADDR3 = ?,"
							+ "ALT_CITY = ?,"
							+ "STATE_CODE__ALT = ?,"
							+ "ALT_PIN = ? ,"
							+ "ALT_TELE1 = ?,"
							+ "FAX = ?,"
							+ "EMAIL_ADDR = ?,"
							+ "ECC_NO = ?,"
							+ "CST_NO = ?,"
							+ "SSI = ?,"
							+ "TELE2 = ?,"
							+ "PF_NO = ?,"
							+ "EMAIL_PURC = ?,"
							+ "TAX_REG_ST=? "
							+ " WHERE SUPP_CODE = ?";
								
								// Parameter positions 1 to 23 must follow the SET column order
								// exactly, and 24 is the key. Inserting a column means renumbering
								// everything after it.
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1, tele1);
								pstmt.setString(2, tax_reg);
								pstmt.setString(3, chq_name);
								pstmt.setString(4, pan_no);
								pstmt.setString(5, excise_ref);
								pstmt.setString(6, ser_tax_reg);
								pstmt.setString(7, contactPurc);
								pstmt.setString(8, altAddr1);
								pstmt.setString(9, altAddr2);
								pstmt.setString(10, altAddr3);
								pstmt.setString(11, altCity);
								pstmt.setString(12, stateCodeAlt);
								pstmt.setString(13, altPin);
								pstmt.setString(14, altTele1);
								pstmt.setString(15, fax);
								pstmt.setString(16, emailAddr);
								pstmt.setString(17, eccNo);
								pstmt.setString(18, cstNo);
								pstmt.setString(19, ssi);
								pstmt.setString(20, tele2);
								pstmt.setString(21, pfNo);
								pstmt.setString(22, emailPurc);
								pstmt.setString(23, taxRegSt);
								pstmt.setString(24, supp_code);
								cnt = pstmt.executeUpdate();
								
								pstmt.close();
								pstmt = null;
								
								BaseLogger.log("3", null, null, "Saved Successfully:" + cnt );
				// The amendment is marked only when the supplier row was actually updated.
				if(cnt > 0)
				{
					sql = "update supp_amd set wf_status = 'A' where tran_id = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tran_id);
					// updcnt starts at 0 and is added to once, so it equals the number of supp_amd
					// rows marked 'A'.
					updcnt = updcnt + pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
					BaseLogger.log("3", null, null, "update wf_status Successfully:" + updcnt );
					
					// If no supp_amd row matched tran_id, the rollback also undoes the SUPPLIER
					// update, so the master is never changed without its amendment being marked.
					if(updcnt>0)
					{
						conn.commit();
						retString="Y";
					}
					else
					{
						conn.rollback();
						retString ="N";
					}
				}
				else
				{
					conn.rollback();
					retString="N";
				}
				
			}
		}
		catch(Exception e)
		{
			// Rollback and statement close each have their own try, so a failure in either cannot
			// hide the original exception rethrown below.
			try
			{
				if(conn != null)
				{
					conn.rollback();
				}
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			e.printStackTrace();
			BaseLogger.log("3", null, null, "Exeption occured");
			throw new ITMException(e);
		}
		finally 
		{
			// This commit runs on every path. After an earlier commit or rollback nothing is
			// pending, so it changes nothing. Failures here are only logged, not rethrown.
			if(conn != null)
				{	
					try
					{
					conn.commit();
					conn.close();
					conn=null;
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						BaseLogger.log("3", null, null, "Exeption in Finally");
					}
				}
			
			System.gc();
		}		
		return retString;
	}
}
