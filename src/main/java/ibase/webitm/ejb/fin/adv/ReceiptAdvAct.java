/*
 * Builds the detail rows of receipt-entry forms as XML strings. The actionHandler overloads
 * dispatch on the action type. The default-style actions parse the header XML and call
 * actionDefault, which spreads the cheque amount over the customer's open receivables in due-date
 * order. GPList calls getGPListDetails, which lists every open receivable of the customer's group
 * with exchange differences, bill-discount amounts and optional finance charges.
 * actionHandlerTransform with GPList hands the selected rows to gpListTransform, which echoes them
 * back as Detail elements. Each worker opens its own connection through getConnection and closes
 * it in finally, and any action type not handled leaves the result null.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless session bean, so the container may route any call to any pooled instance; every method
 * keeps its request data in local variables.
 */
@Stateless
public class ReceiptAdvAct extends ActionHandlerEJB implements ReceiptAdvActLocal, ReceiptAdvActRemote
{
	/**
	 * Shared helper for the work on documents. parseString turns the request strings into DOM
	 * documents, getColumnValue and getColumnValueFromNode read named fields from them, and
	 * getApplDateFormat gives the pattern used when dates are written into the output XML.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();
	String act_type = null;

	/**
	 * No-argument variant; it returns an empty string and reads no data.
	 */
	public String actionHandler() throws RemoteException, ITMException
	{
		String x = "";
		return x;
	}

	/**
	 * Header-only entry point. It parses xmlString into dom and passes dom, the action type,
	 * objContext and xtraParams to actionDefault.
	 */
	public String actionHandler(String actionType, String xmlString , String objContext, String xtraParams ) throws RemoteException, ITMException
	{
		BaseLogger.log("3",getUserInfo(), null,"Calling actionHandler from ReceiptAdvEJB");
		
		Document dom= null;
		String resString = null;
		try
		{
			// These three action types are compared without regard to case, so "default" or
			// "DEFAULT" also reach actionDefault. Any other type skips the call and null is
			// returned.
			if( "actionDefaultSer".equalsIgnoreCase(actionType) || "Default".equalsIgnoreCase(actionType) || "ord_receivable".equalsIgnoreCase(actionType))
			{
				
				// A null or blank xmlString leaves dom null, and actionDefault is still called
				// with it.
				if (xmlString != null && xmlString.trim().length() != 0)
				{
					BaseLogger.log("3",getUserInfo(), null,"XML String :" + xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				resString = actionDefault(actionType,dom,objContext, xtraParams );
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(), null,"Exception :ReceiptAdvActEJB :actionHandler(String xmlString):"+ e.getMessage() + ":");
			e.printStackTrace();
			// Parse errors and database failures alike reach the caller wrapped in ITMException
			// after being logged.
			throw new ITMException(e);
		}
		BaseLogger.log("3",getUserInfo(), null,"returning from ReceiptAdvActEJB actionHandler" +resString);
		return resString;
	}
	
	
	
	/**
	 * Two-document entry point. Each non-blank string is parsed on its own, and GPList is the only
	 * action type served. In getGPListDetails, dom supplies only ref_ser, while dom1 supplies the
	 * site, customer, currency, rate, tran_date and the Detail1 node.
	 */
	public String actionHandler(String actionType, String xmlString , String xmlString1, String objContext, String xtraParams ) throws RemoteException, ITMException
	{
		Document dom= null;
		Document dom1= null;
		String retString = null;
		
		
		try
		{
			if (xmlString != null && xmlString.trim().length() != 0)	
			{
				BaseLogger.log("3",getUserInfo(), null,"XML String ===================>:" + xmlString);
				dom = genericUtility.parseString(xmlString);
				BaseLogger.log("3",getUserInfo(), null,"dom :"+dom);
			}
			
			if (xmlString1 != null && xmlString1.trim().length() != 0)	
			{
				BaseLogger.log("3",getUserInfo(), null,"@@@@@XML String1 ===================>:" + xmlString1);
				dom1 = genericUtility.parseString(xmlString1);
			}

			
			
			BaseLogger.log("3",getUserInfo(), null,"actionType:"+actionType+":");
			
			// actionType must be non-null here, because a null value throws inside the try and is
			// rethrown as ITMException. GPList matches in any case.
			if( actionType.equalsIgnoreCase("GPList"))
			{
				retString = getGPListDetails(dom, dom1, objContext, xtraParams);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(), null,"Exception :ModelHandler :actionHandler(String xmlString):"+ e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3",getUserInfo(), null,"returning String from ModelHandler : actionHandler" +retString);
		return retString;
	}
	
	
	

	/**
	 * Parses the given XML strings and builds the detail XML for the selected rows.
	 */
	public String actionHandlerTransform(String actionType, String xmlString , String xmlString1, String objContext, String xtraParams , String selDataStr) throws RemoteException, ITMException
	{
		BaseLogger.log("3",getUserInfo(), null,"[ReceiptAdvActEJB] actionHandlerTransform is calling.............");
		Document dom= null;
		Document dom1= null;
		Document selDataDom = null;
		String retString = null;
		try
		{
			if (xmlString != null && xmlString.trim().length() != 0)	 
			{				
				dom = genericUtility.parseString(xmlString);
			}
	
			if (xmlString1 != null && xmlString1.trim().length() != 0)	
			{				
				dom1 = genericUtility.parseString(xmlString1);
			}
	 
			// Unlike the two form strings, selDataStr is not trimmed before the length check. If
			// it is null or empty, selDataDom stays null and gpListTransform ends in ITMException
			// when it reads the Detail elements.
			if(selDataStr != null && selDataStr.length() > 0 )
			{
				selDataDom = genericUtility.parseString(selDataStr);
			}
	
			BaseLogger.log("3",getUserInfo(), null,"actionType:"+actionType+":");
	
			if( actionType.equalsIgnoreCase("GPList"))
			{
				retString = gpListTransform(dom, dom1, objContext, xtraParams, selDataDom);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3",getUserInfo(), null,"Exception :ReceiptAdvActEJB :actionHandlerTransform(String xmlString):"+ e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3",getUserInfo(), null,"returning String from ReceiptAdvActEJB : actionHandlerTransform" +retString);
		return retString;
	}
	
	/**
	 * Spreads the cheque amount over open receivables and returns one Detail per receivable it
	 * reaches. objContext "2" writes receipt rows carrying rcp_amt, and "3" writes adjustment rows
	 * carrying adj_amt for receivables whose open amount is negative. A blank cheque amount
	 * returns the VTINVALCHA error text instead of XML.
	 */
	private String actionDefault(String actionType, Document dom,String objContext, String xtraParams) throws RemoteException, ITMException
	{
		
		String siteCode = "", currCode = "",custCode = "", exchRateHeader = "", chqAmt = "", advAmt= "";
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		String sql = "", sql1 = "", sql2 = "", sql3 = "";
		List<String> params = new ArrayList<String>();
		String detCnt = "0";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null, rs1 = null, rs2 = null, rs3 = null;
		
		String siteCodeInv = "";
		String errCode = "",errString="";
		String itemSer = null;
		String sorder="";
		ConnDriver connDriver = new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

		try
		{
			BaseLogger.log("3",getUserInfo(), null,"<---- IN RECEIPTADVACT IN TRY ----->");
			if(detCnt.equals("0"))
			{	
				BaseLogger.log("3",getUserInfo(), null,"<-----IN RECEIPTADVACT IN TRY detCnt equal 0----->");
				// The connection is closed in the finally block on every exit, including the early
				// returns for a blank or zero cheque amount.
				conn = getConnection();
				
				siteCode = genericUtility.getColumnValue("site_code", dom);
				siteCodeInv = genericUtility.getColumnValue("site_code__inv", dom);
				custCode = genericUtility.getColumnValue("cust_code", dom);
				exchRateHeader = genericUtility.getColumnValue("exch_rate", dom);
				itemSer = genericUtility.getColumnValue("item_ser", dom);
				chqAmt = genericUtility.getColumnValue("chq_amt", dom);
				currCode = genericUtility.getColumnValue("curr_code", dom);
				advAmt = genericUtility.getColumnValue("adv_amt", dom);
			    BaseLogger.log("3",getUserInfo(), null,"siteCodeInv:"+siteCodeInv);
				sorder= genericUtility.getColumnValue("sale_order", dom);
				BaseLogger.log("3",getUserInfo(), null,"sorder::"+sorder);
				// A non-blank site_code__inv replaces site_code for every query below.
				if(siteCodeInv != null)
				{
					if(siteCodeInv.trim().length() > 0)
					{
						siteCode = siteCodeInv;
					}
				}

				// Check for Cheque Amount.
				if(chqAmt == null || chqAmt.trim().length() == 0)
				{
					BaseLogger.log("3",getUserInfo(), null,"Cheque Amount Blank.");
					errString = "VTINVALCHA";
					errString = itmDBAccessEJB.getErrorString("", errString, "", "", conn);
					return errString;
				}
				// If Cheque Amt is Zero, no need to process Adjustment.
				if(chqAmt.equals("0"))
				{
					BaseLogger.log("3",getUserInfo(), null,"Cheque Amount is Zero.");
					valueXmlString.append("</Root>\r\n");
					return valueXmlString.toString();
				}
	
				// Both copies start at the cheque amount. balAmt limits the amount written for
				// each row, and balAmt1 decides when the loop stops. Non-numeric text throws
				// NumberFormatException, which is reported as ITMException.
				double balAmt = Double.parseDouble(chqAmt);
				double balAmt1 = Double.parseDouble(chqAmt);
				BaseLogger.log("3",getUserInfo(), null,"BalAmt :="+balAmt);
				
				BaseLogger.log("3",getUserInfo(), null,"actionType [" + actionType + "] siteCode [" + siteCode + "] itemSer  [" + itemSer +"] custCode [" + custCode + "]");
	
				// objContext sets the direction. "2" picks a query by action type: a positive open
				// amount, or any non-zero open amount for ord_receivable. "3" takes only
				// receivables with a negative open amount, whatever the action type.
				if(objContext.equalsIgnoreCase("2")) 
				{
					
					// Select receivables based on the item series
					if(actionType.equals("actionDefaultSer"))
					{
						// Narrows the rows to the header item series. Values are added to params
						// in the same order as the placeholders.
						sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES " +
								" WHERE SITE_CODE = ? " +
								" AND ITEM_SER= ? "+
								" AND CUST_CODE = ?" +
								" AND CURR_CODE = ?" +
								" AND TOT_AMT - ADJ_AMT > 0 "; 
						params.add(siteCode);
						params.add(itemSer);
						params.add(custCode);
						params.add(currCode);
					}
					// Select receivables of the given sale order
					else if(actionType.equals("ord_receivable"))
					{
						// Restricts the rows to the header sale_order. Unlike the other two
						// queries, it also returns rows whose open amount is negative.
						sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES " +
								" WHERE SITE_CODE = ? " +
								" AND CUST_CODE = ?" +
								" AND CURR_CODE = ?" +
								" AND SALE_ORDER = ?" +
								" AND TOT_AMT - ADJ_AMT <> 0 ";
						params.add(siteCode);
						params.add(custCode);
						params.add(currCode);
						params.add(sorder);
					}
		
					else if(actionType.equalsIgnoreCase("default"))
					{
					sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES " +
						" WHERE SITE_CODE = ? " +
						" AND CUST_CODE = ?" +
						" AND CURR_CODE = ?" +
						" AND TOT_AMT - ADJ_AMT > 0 "; 
					params.add(siteCode);
					params.add(custCode);
					params.add(currCode);
					}
					
					// Added to whichever query ran above. Each of those strings ends in a space,
					// so the clause joins cleanly. Ordering by DUE_DATE makes the cheque settle
					// the earliest-due receivables first.
					sql = sql + "AND REF_TYPE != 'H' ORDER BY DUE_DATE ";
				}
				else if(objContext.equalsIgnoreCase("3"))
				{
					sql = " SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT " +
						" FROM RECEIVABLES " +
						" WHERE SITE_CODE = ? " +
						" AND CUST_CODE = ?" +
						" AND CURR_CODE = ?" +
						" AND TOT_AMT - ADJ_AMT < 0 ORDER BY DUE_DATE"; 
					params.add(siteCode);
					params.add(custCode);
					params.add(currCode);
				}
				
				BaseLogger.log("3",getUserInfo(), null,"sql::"+sql);
				stmt = conn.prepareStatement(sql);
				// Binds the collected values in order; JDBC parameter positions start at 1.
				for(int i = 0; i < params.size(); i++)
				{
					stmt.setString(i + 1, params.get(i));
				}
				rs = stmt.executeQuery();
				double rcpAmt=0 ,totAmt=0, diffamtexch=0, exchRate=0, advAmt1=0;
				String tranSer="", refNo="", acctCode="", descrCurr="", descrAccnt="";
				Date refDate=null, dueDate=null;
				String refDate1="", dueDate1="";
				
				// Example for objContext "2": a cheque of 1000 meets open amounts of 600 and then
				// 700. The first row gives 600 and leaves balAmt1 at 400; the second is capped to
				// 400 and brings balAmt1 to 0, so a third receivable is never written. In context
				// "3" the open amounts are negative, so a positive balAmt1 only grows and every
				// selected row is written.
				while(rs.next() && balAmt1 > 0)
				{
				   tranSer = rs.getString(1);
				   refNo = rs.getString(2);
				   totAmt = rs.getDouble(3);
				   advAmt1 = rs.getDouble(4);
				   BaseLogger.log("3",getUserInfo(), null,"tranSer :="+tranSer);
				   BaseLogger.log("3",getUserInfo(), null,"refNo :="+refNo);
				   BaseLogger.log("3",getUserInfo(), null,"totAmt :="+totAmt);
				   BaseLogger.log("3",getUserInfo(), null,"advAmt1 :="+advAmt1);
				   // This first estimate only drives balAmt1. The amount actually written is
				   // recomputed below from the second query's values.
				   rcpAmt = totAmt - advAmt1;
				    if( rcpAmt > balAmt)
						rcpAmt = balAmt;
						
				   balAmt1 = balAmt1 - rcpAmt;
				   
				   // Re-reads the same receivable by TRAN_SER and REF_NO to get its dates, rate,
				   // account, cost centre, discount and tax; only the first matching row is used.
				   sql1 = "SELECT TRAN_DATE, REF_DATE, EXCH_RATE, ACCT_CODE, CCTR_CODE, DUE_DATE, TOT_AMT, ADJ_AMT, DISCOUNT, TAX_AMT " +
				   			" FROM RECEIVABLES WHERE TRAN_SER = ?"+
				   			" AND REF_NO = ?";
				   PreparedStatement pstmt1 = conn.prepareStatement(sql1);
				   pstmt1.setString(1, tranSer);
				   pstmt1.setString(2, refNo);
				   rs1 = pstmt1.executeQuery();
				   if(rs1.next())
				   {
					   acctCode = rs1.getString(4);
					   advAmt1 = rs1.getDouble(8);
					   totAmt = rs1.getDouble(7);
					   refDate = rs1.getDate(2);
					   dueDate = rs1.getDate(6);
					   // Dates are formatted with the application date format before they go into
					   // the XML.
					   SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
					   refDate1 = sdf.format(refDate);
					   dueDate1 = sdf.format(dueDate);
					   exchRate = rs1.getDouble(3);
				   }
				   
				   sql2 = "SELECT DESCR FROM CURRENCY WHERE CURR_CODE = ?";
				   PreparedStatement pstmt2 = conn.prepareStatement(sql2);
				   pstmt2.setString(1, currCode);
				   rs2 = pstmt2.executeQuery();
				   if(rs2.next())
				   {
					   descrCurr = rs2.getString(1);
				   }
				   
				   sql3 = "SELECT DESCR FROM ACCOUNTS WHERE ACCT_CODE = ?";
				   PreparedStatement pstmt3 = conn.prepareStatement(sql3);
				   pstmt3.setString(1, acctCode);
				   rs3 = pstmt3.executeQuery();
				   // Cleared for each row so that a receivable with no matching account writes an
				   // empty description rather than the previous row's.
				   descrAccnt = "";
				   if(rs3.next())
				   {
					   descrAccnt = rs3.getString(1);
				   }
				   // Recomputed from the second query. For R_ADV rows the sign is flipped before
				   // the cap against balAmt.
				   rcpAmt= totAmt-advAmt1;
				   if(tranSer.trim().equals("R_ADV"))
				   {
					  rcpAmt = rcpAmt * -1;
				   }
				   if( rcpAmt > balAmt)
				   {
					   rcpAmt = balAmt;
				   }
				   refNo=refNo.trim();
				   if(objContext.equalsIgnoreCase("2") )
				   {
					   
					   valueXmlString.append("<Detail>\r\n");
				       // In context "2", ref_ser and ref_no carry isSrvCallOnChg='1'; context "3"
				       // marks only ref_ser, with '0'.
				       valueXmlString.append("<ref_ser isSrvCallOnChg='1'>").append("<![CDATA[").append(rs.getString(1).trim()).append("]]>").append("</ref_ser>\r\n");
			           valueXmlString.append("<ref_no isSrvCallOnChg='1'>").append("<![CDATA[").append(rs.getString(2).trim()).append("]]>").append("</ref_no>\r\n");
				       
			           valueXmlString.append("<rcp_amt>").append("<![CDATA[").append(rcpAmt).append("]]>").append("</rcp_amt>\r\n"); 
			           valueXmlString.append("<curr_code>").append( "<![CDATA[").append(currCode).append("]]>").append("</curr_code>\r\n");
			           valueXmlString.append("<exch_rate>").append("<![CDATA[").append(exchRateHeader).append("]]>").append("</exch_rate>\r\n");		        	         
			           valueXmlString.append("<exch_rate__rcv>").append("<![CDATA[").append(rs1.getString(3)).append("]]>").append("</exch_rate__rcv>\r\n");
			           // Worked example: rcp_amt 400, receivable rate 82 and header rate 80 give
			           // 400 × 82 − 400 × 80 = 800.
			           diffamtexch = rcpAmt * exchRate - rcpAmt * Double.parseDouble(exchRateHeader) ;
			           valueXmlString.append("<diff_amt__exch>").append("<![CDATA[").append(diffamtexch).append("]]>").append("</diff_amt__exch>\r\n");
			           // Only the amount actually written is taken off the remaining cheque
			           // balance.
			           balAmt = balAmt - rcpAmt;
			           valueXmlString.append("<disc_amt>").append("<![CDATA[").append(rs1.getString(9)).append("]]>").append("</disc_amt>\r\n");
			           valueXmlString.append("<tax_amt>").append( "<![CDATA[").append(rs1.getString(10)).append("]]>").append("</tax_amt>\r\n");
			          
			           // net_amt is the receivable's TOT_AMT as returned by the driver, not the
			           // amount being received.
			           valueXmlString.append("<net_amt>").append("<![CDATA[").append(rs1.getString(7)).append("]]>").append("</net_amt>\r\n");
			           valueXmlString.append("<ref_date>").append("<![CDATA[").append(refDate1).append("]]>").append("</ref_date>\r\n");
			           valueXmlString.append("<due_date>").append("<![CDATA[").append(dueDate1).append("]]>").append("</due_date>\r\n");
			           
			           valueXmlString.append("<acct_code__ar>").append( "<![CDATA[").append(rs1.getString(4)).append("]]>").append("</acct_code__ar>\r\n");
			           valueXmlString.append("<accounts_descr>").append( "<![CDATA[").append(descrAccnt.trim()).append("]]>").append("</accounts_descr>\r\n");
			           valueXmlString.append("<cctr_code__ar>").append( "<![CDATA[").append(rs1.getString(5)).append("]]>").append("</cctr_code__ar>\r\n");
			           valueXmlString.append("<cust_code>").append( "<![CDATA[").append(custCode).append("]]>").append("</cust_code>\r\n");
			           valueXmlString.append("<currency_descr>").append( "<![CDATA[").append(descrCurr.trim()).append("]]>").append("</currency_descr>\r\n");

				   }

				   else if(objContext.equalsIgnoreCase("3"))
				   {
						
					   // Turns the negative open amount into a positive adj_amt. For example,
					   // TOT_AMT −600 and ADJ_AMT −200 give −400, which is written as 400.
					   rcpAmt = rcpAmt * -1;  
					   valueXmlString.append("<Detail>\r\n");
					   valueXmlString.append("<ref_ser isSrvCallOnChg='0'>").append("<![CDATA[").append(rs.getString(1).trim()).append("]]>").append("</ref_ser>\r\n");
					   valueXmlString.append("<ref_no>").append("<![CDATA[").append(rs.getString(2).trim()).append("]]>").append("</ref_no>\r\n");


					   valueXmlString.append("<curr_code>").append( "<![CDATA[").append(currCode).append("]]>").append("</curr_code>\r\n");
					   valueXmlString.append("<exch_rate__vouch>").append("<![CDATA[").append(rs1.getString(3)).append("]]>").append("</exch_rate__vouch>\r\n");

					   valueXmlString.append("<tot_amt>").append("<![CDATA[").append(rs1.getString(7)).append("]]>").append("</tot_amt>\r\n");
					   valueXmlString.append("<adj_amt>").append("<![CDATA[").append(rcpAmt).append("]]>").append("</adj_amt>\r\n");

					   valueXmlString.append("<acct_code>").append( "<![CDATA[").append(rs1.getString(4)).append("]]>").append("</acct_code>\r\n");
					   valueXmlString.append("<cctr_code>").append( "<![CDATA[").append(rs1.getString(5)).append("]]>").append("</cctr_code>\r\n");
					   // In context 3 the difference is taken on the open amount TOT_AMT − ADJ_AMT, as
					   // in GPList. Example: TOT_AMT −600, ADJ_AMT −200, rates 93 and 90 give
					   // −400 × 93 − (−400 × 90) = −1200.
					   diffamtexch = (totAmt - advAmt1) * exchRate - (totAmt - advAmt1) * Double.parseDouble(exchRateHeader) ;
			           valueXmlString.append("<diff_amt__exch>").append("<![CDATA[").append(diffamtexch).append("]]>").append("</diff_amt__exch>\r\n");
					   // With adj_amt 400 this evaluates to balAmt − (−400), so balAmt rises by
					   // 400.
					   balAmt = balAmt - ( rcpAmt * -1);
				   }

				   
				   valueXmlString.append("</Detail>\r\n");
				   // The per-row statements and result sets are closed on every iteration, so
				   // handles do not pile up across rows.
				   rs1.close();
				   pstmt1.close();
				   rs2.close();
				   pstmt2.close();
				   rs3.close();
				   pstmt3.close();
				   
				}
				stmt.close();
				valueXmlString.append("</Root>\r\n");
			}
			else
			{
				errCode = "VTDETCNT";
			}
			// errCode is set only in the else branch. When set, its message text is looked up and
			// returned in place of the XML.
			if(!(errCode.equals("")))
			{
				errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
				conn.close();
				conn = null;
				return errString;
			}
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(), null,"Exception : ReceiptAdvActEJB : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			// Runs on every exit, including the early returns; an exception from close is ignored.
			try
			{
				BaseLogger.log("3",getUserInfo(), null,"Closing Connection.....");
				conn.close();
				conn = null;
			}
			catch(Exception d)
			{	
			}
		}
		return valueXmlString.toString();
	}
	

	/*
	  	Builds the detail XML of the open receivables of the customer's group,
	  	with the receipt amount still to be adjusted against each receivable.
	 */
	private String getGPListDetails(Document dom, Document dom1, String objContext, String xtraParams) throws RemoteException,ITMException
	{
		String siteCode = "", currCode = "",hCurrCode="", bdFluctuationCf="N",rcpAutoFinchg="N",siteCodeInv="",billDisc="N",lineNoRef="1",
		refSer="",refNo="",fchgType="",custCode = "", crTrem = "", custCodeS = "",detCnt = "",tranSer = "",sql = "",exchRateHeader = "",gpNo = "",remark="";
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		Date dueDate = null, refDate = null;
		PreparedStatement pstmt = null, pstmt1 = null;
		ResultSet rs = null, rs1 = null;
		Connection conn = null;
		double exchRateD = 0, exchRateRcv=0, discExchRate=0, billDiscAmt=0, totAmt=0, adjAmt=0, balance=0, taxAmt=0, allocAmt=0, discount=0, rcptAmt=0, diffamtexch=0,badDebtAmt=0,discountLc=0,finChg=0;
		ConnDriver connDriver = new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		NodeList parentNodeList = null;
		Node parentNode = null;
		String winName = "";
		FinCommon finCommon =null;
		int days =0;
		Date tranDate =null;
		try
		{
			finCommon = new FinCommon(); 
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-mm-dd");  
			BaseLogger.log("3",getUserInfo(), null,"dom1--> "+dom1);
			conn = getConnection();
			
			siteCode = genericUtility.getColumnValue("site_code", dom1);
			siteCodeInv = genericUtility.getColumnValue("site_code__inv", dom1);
			hCurrCode = genericUtility.getColumnValue("curr_code", dom1);
			custCode = genericUtility.getColumnValue("cust_code", dom1);
			tranSer = genericUtility.getColumnValue("ref_ser", dom);
			exchRateHeader = genericUtility.getColumnValue("exch_rate", dom1);
			// Starting rate from the header; a missing exch_rate becomes 0. Each row below sets
			// exchRateD again.
			exchRateD = Double.parseDouble(exchRateHeader == null ? "0" : exchRateHeader.trim());
			// Takes the first Detail1 element of dom1 and builds winName from its objName
			// attribute. If the element or the attribute is missing, the call ends in
			// ITMException.
			parentNodeList = dom1.getElementsByTagName("Detail1");
	 		parentNode = parentNodeList.item(0);
	 		winName = getObjName(parentNode);
			if(siteCodeInv != null)
			{
				if(siteCodeInv.trim().length() > 0)
				{
					siteCode = siteCodeInv;
				}
			}
			
			// Both finance parameters are read with the site key "999999". RCP_AUTO_FINCHG is
			// trimmed and a blank value becomes "N"; BD_FLUCTUATION_CF is compared untrimmed with
			// "Y" further down.
			rcpAutoFinchg = finCommon.getFinparams("999999","RCP_AUTO_FINCHG", conn).trim();
			if(rcpAutoFinchg.equals("") || rcpAutoFinchg == null)
			{
				rcpAutoFinchg = "N";
			}
		    
			bdFluctuationCf = finCommon.getFinparams("999999","BD_FLUCTUATION_CF", conn);
			
			
			sql = "SELECT r.cust_code custcode,r.ref_no ref_no,r.tran_ser, r.gp_no dsp_gpno, r.due_date due_date,";
            // On MSSQL the fn_remark function is called with the dbo schema prefix; the selected
            // columns are otherwise the same for both databases.
            if(CommonConstants.DB_NAME.equalsIgnoreCase("MSSQL"))
            {
            	sql += " r.tot_amt,    r.adj_amt, case when alloc_amt is null then 0 else alloc_amt end as alloc_amt," 
            			+ "((r.tot_amt) - (r.adj_amt) - case when alloc_amt is null then 0 else alloc_amt end) Balance,"
            			+ "dbo.fn_remark(r.ref_no, r.tran_ser) remark,";
            }
            else
            {
            	sql += " r.tot_amt, r.adj_amt, case when alloc_amt is null then 0 else alloc_amt end as alloc_amt, "
            			+ "((r.tot_amt) - (r.adj_amt) - case when alloc_amt is null then 0 else alloc_amt end) Balance,"
            			+ "fn_remark(r.ref_no, r.tran_ser) remark,";
            }
                         
             // The group filter takes every customer that shares the group_code of the header
             // customer, so rows of sibling customers appear too, each under its own cust_code.
             sql += " r.tran_date, r.ref_no, r.ref_date,r.curr_code,  c.descr as curr_descr, r.exch_rate, r.acct_code, "
            		+ " a.descr as acct_descr,r.cctr_code, r.discount, r.tax_amt, r.bad_debt_amt, r.bill_disc,r.line_no__ref, "
            		+ " case when r.bad_debt_amt is null then 0 else r.bad_debt_amt end as bad_debt_amt "
            		+ " FROM " 
            		+ "(("
            		+ " receivables r inner join customer cu on r.cust_code = cu.cust_code)   "
            		+ " inner join currency c on r.curr_code = c.curr_code) inner join accounts a on r.acct_code = a.acct_code   "
            		+ " WHERE cu.group_code in ( select group_code from customer where cust_code = ?)" 
            		+ " AND r.site_code = ? ";

                // The extra placeholder is added only for a non-blank ref_ser, and the binding
                // below makes the same test. The statement therefore has two or three parameters.
                if( tranSer != null && tranSer.trim().length()>0)
                {
                   sql += " AND r.tran_ser = ? ";
                }
                else 
                {
                   tranSer = "";
                }
                // Leaves out receivables already fully adjusted or allocated. Rows come out
                // grouped by customer, then reference, group number and due date.
                sql += " AND ( (r.TOT_AMT- r.ADJ_AMT)-case when alloc_amt is null then 0 else alloc_amt end <> 0 ) "
                    + " order by r.cust_code,r.ref_no,dsp_gpno,due_date asc";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, custCode);
			pstmt.setString(2, siteCode);
			if(tranSer.trim().length() > 0)
			{
				pstmt.setString(3, tranSer);
			}
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				custCodeS = rs.getString("custcode");
				gpNo = rs.getString("dsp_gpno");
				dueDate = rs.getDate("due_date");
				refDate = rs.getDate("ref_date");
				totAmt = rs.getDouble("tot_amt");
				adjAmt = rs.getDouble("adj_amt");
				allocAmt = rs.getDouble("alloc_amt");
				taxAmt = rs.getDouble("tax_amt");
				balance = rs.getDouble("Balance");
				remark = rs.getString("remark");
				discount = rs.getDouble("discount");
				// Open amount still to be received. For example, TOT 1000, ADJ 300 and ALLOC 200
				// give 500, the same value as the Balance column.
				rcptAmt= totAmt-adjAmt-allocAmt;
				refSer=rs.getString("tran_ser");
				refNo=rs.getString("ref_no");
				billDisc = rs.getString("bill_disc");
				lineNoRef = rs.getString("line_no__ref");
				currCode = rs.getString("curr_code");
				exchRateRcv = rs.getDouble("exch_rate");
				badDebtAmt = rs.getDouble("bad_debt_amt");
				// A missing line reference is written as "1", whether it comes back as null, as
				// the literal text "null" or as blanks.
				if(lineNoRef == null || "null".equals(lineNoRef) || lineNoRef.trim().length()==0)
				{
					lineNoRef = "1"; 
				}
				BaseLogger.log("3",getUserInfo(), null,"hCurrCode--> "+hCurrCode);
				hCurrCode = hCurrCode == null ? "":hCurrCode;
				// Exchange rate of the receivable's currency when it differs from the header currency
				if(!(hCurrCode.trim().equals(currCode.trim())))
				{
					// The daily rate is taken for the receivable's currency at the site on the
					// header tran_date, with the "S" selector.
					exchRateD = finCommon.getDailyExchRateSellBuy(currCode,"", siteCode,genericUtility.getColumnValue("tran_date", dom1),"S",conn);
				}
				else
				{
					exchRateD = Double.parseDouble(exchRateHeader == null ? "0" : exchRateHeader.trim());
				}
				BaseLogger.log("3",null, null,"601>>>>refNo[" + refNo + "]" + "refSer[" + refSer + "]");
				valueXmlString.append("<Detail>\r\n");
				valueXmlString.append("<ref_ser>").append("<![CDATA[").append(refSer.trim()).append("]]>").append("</ref_ser>\r\n");
				// The receivable's ref_no is written both as ref_no and as ref_no__cust.
				valueXmlString.append("<ref_no>").append("<![CDATA[").append(rs.getString("ref_no").trim()).append("]]>").append("</ref_no>\r\n");
				valueXmlString.append("<ref_no__cust>").append("<![CDATA[").append(rs.getString("ref_no").trim()).append("]]>").append("</ref_no__cust>\r\n");
				valueXmlString.append("<line_no__ref>").append( "<![CDATA[").append(lineNoRef).append("]]>").append("</line_no__ref>\r\n");
				valueXmlString.append("<ref_date>").append("<![CDATA[").append(sdf.format(refDate)).append("]]>").append("</ref_date>\r\n");
				valueXmlString.append("<curr_code>").append( "<![CDATA[").append(rs.getString("curr_code")).append("]]>").append("</curr_code>\r\n");
				valueXmlString.append("<exch_rate__rcv>").append( "<![CDATA[").append(rs.getDouble("exch_rate")).append("]]>").append("</exch_rate__rcv>\r\n");
				valueXmlString.append("<disc_amt>").append("<![CDATA[").append(discount).append("]]>").append("</disc_amt>\r\n");
				// tax_amt is always written as 0 here, whatever TAX_AMT the receivable holds.
				valueXmlString.append("<tax_amt>").append( "<![CDATA[0]]>").append("</tax_amt>\r\n");
				valueXmlString.append("<exch_rate>").append( "<![CDATA[").append(exchRateD).append("]]>").append("</exch_rate>\r\n");
				valueXmlString.append("<net_amt>").append("<![CDATA[").append(totAmt).append("]]>").append("</net_amt>\r\n");
				valueXmlString.append("<rcp_amt>").append("<![CDATA[").append(rcptAmt).append("]]>").append("</rcp_amt>\r\n");
				
				
                if ( billDisc == null || billDisc.trim().length() == 0 )
                {
                   billDisc  = "N";
                }

                if ( billDisc.trim().equalsIgnoreCase("Y") )
                {
                   // Only confirmed export funding lines for this reference count, and the first
                   // matching row supplies the rate and amount.
                   sql = "select export_fund.exch_rate,export_fundet.amount from export_fund, export_fundet where "
                         + "( export_fund.tran_id = export_fundet.tran_id ) and ( export_fund.confirmed = 'Y' ) and ( ( export_fundet.ref_ser = ? ) and ( export_fundet.ref_no = ? ) )";

                   pstmt1 = conn.prepareStatement(sql);
                   pstmt1.setString( 1, refSer );
                   pstmt1.setString( 2, refNo );
                   
                   rs1 = pstmt1.executeQuery();

                   // Reset for each bill-discounted row so that a reference with no funding line
                   // writes 0 instead of the previous row's figures.
                   discExchRate = 0;
                   billDiscAmt = 0;
                   if( rs1.next() )
                   {
                      discExchRate = rs1.getDouble(1);
                      billDiscAmt = rs1.getDouble(2);
                   }
				   rs1.close();
                   rs1 = null;
                   pstmt1.close();
                   pstmt1 = null;
				   
                   valueXmlString.append("<bill_disc_amt>").append("<![CDATA[").append(billDiscAmt).append("]]>").append("</bill_disc_amt>\r\n");
                }
                else
                {
                   	valueXmlString.append("<bill_disc_amt>").append("<![CDATA[0]]>" ).append("</bill_disc_amt>\r\n");
                }
                
             	valueXmlString.append("<bill_disc>").append("<![CDATA[").append(billDisc).append("]]>" ).append("</bill_disc>\r\n");
		
             	BaseLogger.log("3",getUserInfo(), null,"04/07/14 winName ["+winName+"]");
             	// The exchange difference is written only when the form's Detail1 window is not
             	// w_rcp_tr.
             	if(!("w_rcp_tr".equalsIgnoreCase(winName)))
             	{
	             	// For bill-discounted rows with BD_FLUCTUATION_CF "Y", a second exch_rate
	             	// element holding the funding rate follows the one written earlier. The
	             	// difference is then measured against that funding rate.
	             	if("Y".equals(billDisc) && "Y".equals(bdFluctuationCf))
	             	{
	                   valueXmlString.append("<exch_rate>").append("<![CDATA[").append(discExchRate).append("]]>").append("</exch_rate>\r\n");
	                   // Worked example: 500 × 82 − 500 × 80 = 1000 when the receivable rate is 82
	                   // and the funding rate is 80.
	                   diffamtexch = rcptAmt * exchRateRcv - rcptAmt * discExchRate ;
	                   BaseLogger.log("3",getUserInfo(), null,"04/07/14 1 winName ["+winName+"] rcptAmt ["+rcptAmt+"] exchRateRcv ["+exchRateRcv+"] discExchRate ["+discExchRate+"] diffamtexch ["+diffamtexch+"]");
	                   valueXmlString.append("<diff_amt__exch>").append("<![CDATA[").append(diffamtexch).append("]]>").append("</diff_amt__exch>\r\n");
	             	}
	             	else
	             	{
				        // Measured against the per-row rate chosen above. For example, 500 × 82 −
				        // 500 × 80 = 1000 when the header or daily rate is 80.
				        diffamtexch = rcptAmt * exchRateRcv - rcptAmt * exchRateD;
	             		BaseLogger.log("3",getUserInfo(), null,"04/07/14 2 winName ["+winName+"] rcpAmt ["+rcptAmt+"] exchRateRcv ["+exchRateRcv+"] discExchRate ["+discExchRate+"] diffamtexch ["+diffamtexch+"]");
				        valueXmlString.append("<diff_amt__exch>").append("<![CDATA[").append(diffamtexch).append("]]>").append("</diff_amt__exch>\r\n");
	             	}
             	}
             	valueXmlString.append("<cust_code>").append("<![CDATA[").append(custCodeS).append("]]>").append("</cust_code>\r\n");				
             	valueXmlString.append("<due_date>").append("<![CDATA[").append(sdf.format(dueDate)).append("]]>").append("</due_date>\r\n");
             	valueXmlString.append("<acct_code__ar>").append( "<![CDATA[").append(rs.getString("acct_code")).append("]]>").append("</acct_code__ar>\r\n");
             	valueXmlString.append("<cctr_code__ar>").append( "<![CDATA[").append(rs.getString("cctr_code")).append("]]>").append("</cctr_code__ar>\r\n");
             	valueXmlString.append("<dsp_gpno>").append("<![CDATA[").append(gpNo == null ? " " : gpNo.trim()).append("]]>").append("</dsp_gpno>\r\n");				
             	valueXmlString.append("<adj_amt>").append("<![CDATA[").append(adjAmt).append("]]>").append("</adj_amt>\r\n");
             	valueXmlString.append("<alloc_amt>").append("<![CDATA[").append(allocAmt).append("]]>").append("</alloc_amt>\r\n");
             	valueXmlString.append("<balance>").append("<![CDATA[").append(balance).append("]]>").append("</balance>\r\n");
             	valueXmlString.append("<remark>").append("<![CDATA[").append(remark == null ?" " : remark.trim()).append("]]>").append("</remark>\r\n");
             	valueXmlString.append("<due_date>").append("<![CDATA[").append(sdf.format(dueDate)).append("]]>").append("</due_date>\r\n");
             	valueXmlString.append("<bad_debt_amt>").append("<![CDATA[").append(badDebtAmt).append("]]>").append("</bad_debt_amt>\r\n");
             	valueXmlString.append("<accounts_descr>").append("<![CDATA[").append(rs.getString("acct_descr").trim()).append("]]>").append("</accounts_descr>\r\n");
             	valueXmlString.append("<currency_descr>").append("<![CDATA[").append(rs.getString("curr_descr").trim()).append("]]>").append("</currency_descr>\r\n");
				
				// Reset on every row so that receivables without a finance charge write fin_chg 0.
				discountLc = 0d;
				// A finance charge is computed only when RCP_AUTO_FINCHG is "Y" and the row is an
				// S-INV receivable.
				if(("Y").equals(rcpAutoFinchg) && "S-INV".equals(refSer.trim()))
				{
					// The invoice's due date replaces dueDate for the charge only, because the
					// due_date elements have already been written. If no invoice row is found, the
					// receivable's due date remains and crTrem is empty.
					sql = "select due_date,cr_term from invoice where invoice_id = ?";
					 
					pstmt1 = conn.prepareStatement(sql);
	                pstmt1.setString( 1, refNo );
	                rs1 = pstmt1.executeQuery();
	                crTrem = "";
	                if( rs1.next() )
	                {
	                	dueDate = rs1.getDate(1);
	                    crTrem = rs1.getString(2);
	                }
	           	    rs1.close();
	                rs1 = null;
	                pstmt1.close();
	                pstmt1 = null;
					
					// The charge is measured from the current system time, not from the document's
					// tran_date.
					tranDate = new Date(new java.util.Date().getTime());
					
					// Only invoices that are not yet due earn a charge. Because of integer
					// division, a gap of less than one full day gives days 0 and is skipped.
					if(tranDate.before(dueDate))
					{
						// Days left until the invoice due date
						days = (int)((dueDate.getTime()-tranDate.getTime())/(24L*60*60*1000));
						if(days > 0)
						{
							// Finds the credit-term slab whose min_day..max_day range contains
							// days; only the first matching row is used.
							sql = "select fchg_type,case when fin_chg is null then 0 else fin_chg end from crtermfc where (min_day <= ? and max_day >= ? ) and cr_term = ?";
							
							pstmt1 = conn.prepareStatement(sql);
			                pstmt1.setInt( 1, days);
			                pstmt1.setInt( 2, days);
			                pstmt1.setString( 3, crTrem);
			                rs1 = pstmt1.executeQuery();
			                if( rs1.next() )
			                {
			                    finChg = rs1.getDouble(2);
			                    fchgType = rs1.getString(1);
			                    
			                    if(finChg == 0)
			                    {
			                    	finChg = 0;
			                    }
			                
			                    if(discountLc == 0)
			                    {
			                    	discountLc = 0;
			                    }
			                	// Type "P" treats fin_chg as a yearly percentage over 365 days.
			                	// For example, 10000 × (12 / 36500) × 30 ≈ 98.63. Any other type
			                	// uses fin_chg as a flat amount.
			                	if("P".equals(fchgType))
			                	{
			                		discountLc=(rcptAmt * (finChg/36500) * days);
			                	}
			                	else
			                	{
			                		discountLc=finChg;
			                	}
			                	// The charge is rounded to a whole number and made negative, so
			                	// the example above is written as −99.
			                	discountLc = Math.round(discountLc)* -1;
			                }
			           	    rs1.close();
			                rs1 = null;
			                pstmt1.close();
			                pstmt1 = null;
						}
					}
				}
				// fin_chg is written on every Detail, with 0 whenever no charge applies.
				valueXmlString.append("<fin_chg>").append( "<![CDATA[").append(discountLc).append("]]>").append("</fin_chg>\r\n");
             	valueXmlString.append("</Detail>\r\n");
			}
            // The main cursor is closed only after all rows have been written; on an exception the
            // catch wraps the error and the finally block closes the connection.
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
			valueXmlString.append("</Root>\r\n");
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(), null,"Exception : ReceiptAdvActEJB : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				BaseLogger.log("3",getUserInfo(), null,"Closing Connection.....");
				conn.close();
				conn = null;
			}
			catch(Exception d)
			{	
			}
		}
		return valueXmlString.toString();
	}
	
	/**
	 * Method returns string containing XML Tags and values of Selected Data.
	 * @param dom
	 * @param dom1
	 * @param objContext
	 * @param xtraParams
	 * @param selDataDom
	 * @throws ITMException
	 */
	private String gpListTransform(Document dom, Document dom1, String objContext , String xtraParams, Document selDataDom) throws ITMException
	{
		// Rebuilds one Detail for each Detail element of the selected data, in document order,
		// copying its field values without recalculating them.
		BaseLogger.log("3",getUserInfo(), null,"[ReceiptAdvActEJB] gpListTransform is calling.............");
		Connection conn = null;
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		Node currDetail1 = null;
		int count = 0;
		int ctr = 0;
		double stkQty =0;
		ConnDriver connDriver = new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		String lineNoRef = "1";
		String refSer="",refNo="";
		String sql = "";
		String billDisc = "N";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			// selDataDom must be non-null. With no Detail elements, the result is an empty Root.
			NodeList detailList = selDataDom.getElementsByTagName("Detail");
			int noOfDetails = detailList.getLength();	
			if(noOfDetails > 0)
			{
				for(int ctrTmp = 0; ctrTmp < noOfDetails; ctrTmp++)
				{
					valueXmlString.append("<Detail>");
					currDetail1 = detailList.item(ctrTmp);
			
					valueXmlString.append("<ref_ser isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("ref_ser", currDetail1)).append("]]>").append("</ref_ser>\r\n");
					valueXmlString.append("<ref_no isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("ref_no", currDetail1)).append("]]>").append("</ref_no>\r\n");
					lineNoRef = genericUtility.getColumnValueFromNode("line_no__ref", currDetail1);
					// A blank or missing line_no__ref is written as "1", matching the default used
					// in getGPListDetails.
					valueXmlString.append("<line_no__ref isSrvCallOnChg='0'>").append("<![CDATA[").append(lineNoRef == null || lineNoRef.trim().length() == 0 ? "1" : lineNoRef).append("]]>").append("</line_no__ref>\r\n");
					valueXmlString.append("<rcp_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("rcp_amt", currDetail1)).append("]]>").append("</rcp_amt>\r\n");
		
					valueXmlString.append("<curr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("curr_code", currDetail1)).append("]]>").append("</curr_code>\r\n");
					valueXmlString.append("<exch_rate isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("exch_rate", currDetail1)).append("]]>").append("</exch_rate>\r\n");
					valueXmlString.append("<exch_rate__rcv isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("exch_rate__rcv", currDetail1)).append("]]>").append("</exch_rate__rcv>\r\n");
					valueXmlString.append("<diff_amt__exch isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("diff_amt__exch", currDetail1)).append("]]>").append("</diff_amt__exch>\r\n");
					valueXmlString.append("<disc_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("disc_amt", currDetail1)).append("]]>").append("</disc_amt>\r\n");
					
					// tax_amt is always written as 0.00 instead of being copied from the
					// selection.
					valueXmlString.append("<tax_amt isSrvCallOnChg='0'>").append("<![CDATA[0.00]]>").append("</tax_amt>\r\n");
					valueXmlString.append("<net_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("net_amt", currDetail1)).append("]]>").append("</net_amt>\r\n");
					valueXmlString.append("<ref_date isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("ref_date", currDetail1)).append("]]>").append("</ref_date>\r\n");
					valueXmlString.append("<due_date isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("due_date", currDetail1)).append("]]>").append("</due_date>\r\n");
					valueXmlString.append("<acct_code__ar isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("acct_code__ar", currDetail1)).append("]]>").append("</acct_code__ar>\r\n");
					valueXmlString.append("<accounts_descr isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("accounts_descr", currDetail1)).append("]]>").append("</accounts_descr>\r\n");
					valueXmlString.append("<cctr_code__ar isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("cctr_code__ar", currDetail1)).append("]]>").append("</cctr_code__ar>\r\n");
					valueXmlString.append("<cust_code isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("cust_code", currDetail1)).append("]]>").append("</cust_code>\r\n");
					valueXmlString.append("<currency_descr isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("currency_descr", currDetail1)).append("]]>").append("</currency_descr>\r\n");
					
					valueXmlString.append("<dsp_gpno isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("dsp_gpno", currDetail1)).append("]]>").append("</dsp_gpno>\r\n");
					valueXmlString.append("<bill_disc_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("bill_disc_amt", currDetail1)).append("]]>").append("</bill_disc_amt>\r\n");
					valueXmlString.append("<bill_disc isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("bill_disc", currDetail1)).append("]]>").append("</bill_disc>\r\n");
					valueXmlString.append("<bad_debt_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("bad_debt_amt", currDetail1)).append("]]>").append("</bad_debt_amt>\r\n");
					valueXmlString.append("<fin_chg isSrvCallOnChg='0'>").append("<![CDATA[").append(genericUtility.getColumnValueFromNode("fin_chg", currDetail1)).append("]]>").append("</fin_chg>\r\n");
					valueXmlString.append("</Detail>");
		
				}
			}
			valueXmlString.append("</Root>");
		}
		catch(ITMException itme)
		{
			// An ITMException from inside the try is rethrown as it is; any other exception is
			// wrapped.
			throw itme;
		}
		catch(Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{	
			// The connection is closed whatever happened, and errors during the close are ignored.
			try	{BaseLogger.log("3",getUserInfo(), null,"Closing Connection...");conn.close(); conn = null;} catch(Exception d) { }
		}
		BaseLogger.log("3",getUserInfo(), null,"[ReceiptAdvActEJB] gpListTransform() : valueXmlString from :" + valueXmlString.toString());
		return valueXmlString.toString();
	} // gpListTransform
	
	/**
	 * Returns the window name ("w_" + objName attribute) of the node
	 * @param node
	 * @return
	 * @throws Exception
	 */
	private String getObjName(Node node) throws Exception
	{
		String objName = null;
		NodeList nodeList = null;
		Node detaulNode = null;
		NamedNodeMap attrMap;
		Node detailNode = null;
		nodeList = node.getChildNodes();

		attrMap = node.getAttributes();
		// The node must carry an objName attribute; otherwise getNamedItem yields null and the
		// call throws. For example, objName "rcp_tr" gives "w_rcp_tr", the window name that
		// getGPListDetails checks.
		objName = attrMap.getNamedItem("objName").getNodeValue();

		return "w_" + objName;
	}
}
