package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

@Stateless
public class JournalYearEndAct extends ActionHandlerEJB implements JournalYearEndActLocal, JournalYearEndActRemote
{
	/**
	 * The no-argument variant does nothing and returns an empty string.
	 */
	public String actionHandler()throws RemoteException,ITMException
	{
		return "";
	}
	
	/**
	 * Only actionType "Closing" (compared ignoring case) does any work; any other value returns
	 * null. A null or blank xmlString leaves dom null, and it is still passed to actionClose.
	 */
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException
	{
		Document dom = null;	
		String resString = null;
		
		try
		{
			E12GenericUtility genericUtility= new E12GenericUtility();
			if (actionType.equalsIgnoreCase("Closing"))
			{
				if (xmlString != null && xmlString.trim().length() != 0)
				{
					BaseLogger.log("3", getUserInfo(), null, "XML String :" + xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				resString = actionClose(dom, objContext, xtraParams);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception :JournalYearEnd :actionHandler(String xmlString):" + e.getMessage() +":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null, "returning from JournalYearEnd actionHandler" + resString);
		return resString;
	}

	/**
	 * Returns either a Root XML document of Detail elements or an error message string. The
	 * connection is opened and closed within this call.
	 */
	private String actionClose(Document dom, String objContext, String xtraParams) throws RemoteException, ITMException
	{
		String tranId = "";
		String siteCodeFor = "", reMarks ="", acctCodeFrom = "", acctCodeTo = "", prdCodeFrom = "";
		String prdCodeTo = "", siteCode = "", errCode = "", errString = "", detCnt = "0";
		double amtDr = 0.0,amtCr = 0.0;
		String accDescr = null;
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		new ConnDriver();
		E12GenericUtility genericUtility= new E12GenericUtility();
		
		try
		{
			if ( detCnt.equals("0") )
			{
				conn = getConnection();
				tranId = genericUtility.getColumnValue("tran_id", dom);
				siteCodeFor = genericUtility.getColumnValue("site_code__for", dom);
				reMarks  = genericUtility.getColumnValue("remarks", dom);
				
				// A missing site_code__for stops processing with the VTITEM3 message. The finally
				// block still closes the connection on this early return.
				if(siteCodeFor==null)
				{	
					errCode = "VTITEM3";
					BaseLogger.log("3", getUserInfo(), null, "errCode: "+errCode);
					if (errCode != null && errCode.trim().length() > 0)
					{
						BaseLogger.log("3", getUserInfo(), null, "errCode: "+errCode);
						errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
					}
					BaseLogger.log("3", getUserInfo(), null, "errString: "+errString);
					return errString;
				}
				acctCodeFrom = genericUtility.getColumnValue("acct_code__fr", dom);
				acctCodeTo = genericUtility.getColumnValue("acct_code__to", dom);
				prdCodeFrom = genericUtility.getColumnValue("prd_code__fr", dom);
				prdCodeTo = genericUtility.getColumnValue("prd_code__to", dom);
				siteCode = genericUtility.getColumnValue("site_code__close", dom);
				
				BaseLogger.log("3", getUserInfo(), null, "siteCode :" + siteCode);
				
				if(siteCode != null && new StringTokenizer(siteCode , ",").hasMoreTokens())
				{
					// For example, "S1,S2,S3" gives three bind values and "?,?,?" once the
					// trailing comma is cut. A value with no tokens takes the VMNLSITE path
					// instead.
					StringTokenizer st = new StringTokenizer(siteCode , ",");
					ArrayList<String> siteList = new ArrayList<String>();
					StringBuffer finalStr = new StringBuffer("");
					
					// one bind placeholder per comma separated site code
					while(st.hasMoreTokens())
					{
						siteList.add(st.nextToken());
						finalStr = finalStr.append("?").append(",");
					}
					siteCode = "";
					// Drops the trailing comma, so "?,?,?," becomes "?,?,?" for the IN list.
					siteCode = finalStr.substring(0,(finalStr.length()-1));
					sql = "SELECT A.ACCT_CODE, " +
						  "SUM(CASE WHEN A.DR_AMT__BASE IS NULL THEN 0 ELSE A.DR_AMT__BASE END) AMT_DR," +
						  "SUM(CASE WHEN A.CR_AMT__BASE IS NULL THEN 0 ELSE A.CR_AMT__BASE END) AMT_CR, " +
						  "A.CCTR_CODE, B.DESCR FROM ACCTBAL A, ACCOUNTS B, " +
						  "ACCTSGRP C, ACCTGRP D WHERE A.ACCT_CODE = B.ACCT_CODE " +
						  "AND B.SGROUP_CODE = C.SGROUP_CODE AND C.GROUP_CODE = D.GROUP_CODE AND D.ACCT_CAT IN ('I','E') " +
						  "AND A.SITE_CODE IN (" + siteCode + ") " +
						  "AND A.PRD_CODE >= ? " +
						  "AND A.PRD_CODE <=  ? " +
						  "AND A.ACCT_CODE >= ? " +
						  "AND A.ACCT_CODE <= ? " +
						  "GROUP BY A.PRD_CODE, A.ACCT_CODE, A.CCTR_CODE, B.DESCR " +
						  "HAVING SUM(CASE WHEN A.DR_AMT__BASE IS NULL THEN 0 ELSE A.DR_AMT__BASE END) <> " +
						  "SUM(CASE WHEN A.CR_AMT__BASE IS NULL THEN 0 ELSE A.CR_AMT__BASE END)";
					
					BaseLogger.log("3", getUserInfo(), null, "sql ::"+sql);
					stmt = conn.prepareStatement(sql);
					// Bind order must follow the placeholders in the SQL: each site code first,
					// then period from and to, then account from and to.
					int paramIndex = 1;
					for (String site : siteList)
					{
						stmt.setString(paramIndex++, site);
					}
					stmt.setString(paramIndex++, prdCodeFrom);
					stmt.setString(paramIndex++, prdCodeTo);
					stmt.setString(paramIndex++, acctCodeFrom);
					stmt.setString(paramIndex++, acctCodeTo);
					rs = stmt.executeQuery();
					while(rs.next())
					{
						valueXmlString.append("<Detail>\r\n");
						valueXmlString.append("<acct_code isSrvCallOnChg='0'>").append("<![CDATA[").append(rs.getString(1)).append("]]>").append("</acct_code>\r\n");
						valueXmlString.append("<cctr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(rs.getString(4)).append("]]>").append("</cctr_code>\r\n");
						valueXmlString.append("<remarks isSrvCallOnChg='0'>").append("<![CDATA[").append(reMarks).append("]]>").append("</remarks>\r\n");
						
						// The CASE expressions already turn NULL amounts into 0, so each column
						// holds a numeric sum that parses as a double.
						amtDr = Double.parseDouble(rs.getString(2));
						amtCr = Double.parseDouble(rs.getString(3));
						accDescr = rs.getString(5);
						
						// Net debits are closed with a credit line and net credits with a debit
						// line. For example, dr 500 and cr 200 give flag C with amount 300.0,
						// while dr 100 and cr 250 give flag D with amount 150.0. HAVING removes
						// groups where the two sides are equal.
						if(amtDr >= amtCr)
						{
							valueXmlString.append("<drcr_flag isSrvCallOnChg='0'>").append("<![CDATA[").append("C").append("]]>").append("</drcr_flag>\r\n");
							valueXmlString.append("<amount isSrvCallOnChg='0'>").append("<![CDATA[").append(amtDr - amtCr).append("]]>").append("</amount>\r\n");
						}
						else
						{
							valueXmlString.append("<drcr_flag isSrvCallOnChg='0'>").append("<![CDATA[").append("D").append("]]>").append("</drcr_flag>\r\n");
							valueXmlString.append("<amount isSrvCallOnChg='0'>").append("<![CDATA[").append(amtCr - amtDr).append("]]>").append("</amount>\r\n");
						}
						valueXmlString.append("<accounts_descr isSrvCallOnChg='0'>").append("<![CDATA[").append(accDescr).append("]]>").append("</accounts_descr>\r\n");
						valueXmlString.append("</Detail>\r\n");
					}
					stmt.close();
					// Root is closed only on this path; on the error path a message string is
					// returned instead.
					valueXmlString.append("</Root>\r\n");
				}
				else
				{
					// Reached when site_code__close is null or holds only commas.
					errCode="VMNLSITE";
				}
			}
			else
			{
				errCode = "VTDETCNT";
			}
			
			BaseLogger.log("3", getUserInfo(), null, "errCode :" + errCode);
			
			// A non-empty error code replaces the XML result with the message text for that code.
			if (! errCode.equals("")  && errCode.trim().length() > 0)
			{
				BaseLogger.log("3", getUserInfo(), null, "errCode :" + errCode);
				errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
				return errString;
			}
		}
		catch(SQLException e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception : JournalYearEnd : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception : JournalYearEnd : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				// Runs on every exit, including the early returns, and releases the result set,
				// statement and connection.
				BaseLogger.log("3", getUserInfo(), null, "Closing Connection.....");
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				conn.close();
				conn = null;
			}
			catch(SQLException e)
			{}
		}	
		return valueXmlString.toString() ;
	}
}
