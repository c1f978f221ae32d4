/*
 * Answers the "Default" action by reading item_ser from the submitted XML and finding that item
 * series' hierarchy table number in ITEMSER. It then returns an XML document with one Detail per
 * distinct sales person in HIERARCHY_DET for that table, each with an amount of 0.00.
 * actionHandler parses the XML string and hands the DOM to actionDefault. actionDefault opens a
 * connection, runs the two queries in order, because the second needs the first's result, and
 * closes everything in finally. If the series is not found, the message for error code VTITEMSER1
 * is returned instead of XML.
 */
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

import javax.ejb.Stateless;

import org.w3c.dom.Document;

@Stateless
public class SalesCommAct extends ActionHandlerEJB implements SalesCommActLocal, SalesCommActRemote
{
	/**
	 * The no-argument form does no work and returns an empty string.
	 */
	@Override
	public String actionHandler() throws RemoteException, ITMException
	{		
		return "";
	}
	/**
	 * Only actionType "Default", in any letter case, is handled; any other type skips the work and
	 * returns null, since resString keeps its initial null. A null or blank xmlString leaves dom
	 * null and it is still passed on to actionDefault.
	 */
	public String actionHandler(String actionType,String xmlString,String objContext,String xtraParams) throws RemoteException,ITMException
	{
		Document dom = null;
		String resString =	null;
		try
		{
			if(actionType.equalsIgnoreCase("Default"))
			{
				if(xmlString!=null && xmlString.trim().length()!=0)
				{
					E12GenericUtility	genericUtility = new E12GenericUtility();
					BaseLogger.log("3",getUserInfo(),null,"XML String :"+xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				resString = actionDefault(dom,objContext,xtraParams);
			}
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception :SalesComm :actionHandler(String xmlString):" + e.getMessage()+":" );
			e.printStackTrace();
			throw new ITMException(e);
		} 
		BaseLogger.log("3",getUserInfo(),null,"returning from SalesComm actionHandler"+resString);
		return resString;		
	}
	/**
	 * Example: ITEMSER gives table T1 for the series, and HIERARCHY_DET has rows for sales persons
	 * A, A and B under T1; DISTINCT yields two Detail elements, A and B, each with <amtount> 0.00.
	 */
	private String actionDefault(Document dom,String objContext,String xtraParams)throws RemoteException, ITMException 
	{
		String	itemSer				=	"";
		String	tranId				=	"";
		String	tableNoHire			=	"";
		String	errCode				=	"";
		String	errString			=	"";
		StringBuffer	valueXmlString		=	new	StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		String	sql					=	"";
		String	detCnt				=	"0";
		Connection	conn			=	null;
		PreparedStatement	stmt	=	null;
		ResultSet	rs				=	null;
		ConnDriver  cd 				= 	new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		E12GenericUtility	genericUtility = new E12GenericUtility();
		try
		{
			if (detCnt.equals("0"))
			{
				conn	=	getConnection();		
				itemSer	=	genericUtility.getColumnValue("item_ser", dom);
				tranId	=	genericUtility.getColumnValue("tran_id", dom);
				// Only the first matching series row is read; its TABLE_NO__HIER is the key for
				// the second query.
				sql		=	"SELECT TABLE_NO__HIER FROM ITEMSER WHERE ITEM_SER = ?";
				BaseLogger.log("3",getUserInfo(),null,"sql ::"+sql);
				stmt		=	conn.prepareStatement(sql);
				stmt.setString(1, itemSer);
				rs			=	stmt.executeQuery();
				if(rs.next())
				{
					tableNoHire	=	rs.getString(1);
					// The first statement is closed before stmt is reassigned, because finally
					// only closes whatever stmt refers to last.
					stmt.close();
					sql			=	"SELECT DISTINCT SALES_PERS FROM HIERARCHY_DET WHERE TABLE_NO = ?";
	 				BaseLogger.log("3",getUserInfo(),null,"SQL ::"+sql);
					stmt		=	conn.prepareStatement(sql);
					stmt.setString(1, tableNoHire);
					rs			=	stmt.executeQuery();
					while(rs.next())
					{
						valueXmlString.append("<Detail>\r\n");
						// The CDATA wrapping lets sales person codes that contain markup
						// characters pass through without escaping.
						valueXmlString.append("<sales_pers>").append("<![CDATA[").append(rs.getString(1)).append("]]>").append("</sales_pers>\r\n");
						valueXmlString.append("<amtount>").append("<![CDATA[").append("0.00").append("]]>").append("</amtount>\r\n");
						valueXmlString.append("</Detail>\r\n");
					}
					stmt.close();
					// Root is closed only on the found path; when the hierarchy has no rows the
					// result is a Root with no Detail elements.
					valueXmlString.append("</Root>\r\n");
				}	
				else
				{
			 		// With no series row no XML is built; the error code becomes a message after
			 		// cleanup.
			 		errCode	=	"VTITEMSER1";						
				}
			}
			else 
			{	
				errCode	=	"VTDETCNT";
			}
		}
		catch(Exception e)
		{
 			BaseLogger.log("3",getUserInfo(),null,"Exception : SalesComm : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}
			catch(Exception s)
			{
				
			}
			try
			{	
			    BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
				conn.close(); 
			    conn = null;
			}
			catch(Exception d)
			{
				
			}
		}
		// A set error code takes precedence over the XML built so far, so the caller receives the
		// message text from getErrorString.
		if(errCode!=null && errCode.trim().length()>0)
		{
			errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
			return errString;
		}
		BaseLogger.log("3",getUserInfo(),null,"valueXmlString.toString() :"+valueXmlString.toString());
        return valueXmlString.toString();
	}  
}
