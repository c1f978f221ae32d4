/*
 * Builds XML Detail rows for a receivables screen from the RECEIVABLES table. The actionHandler
 * entry points parse their XML strings into DOM documents and dispatch on actionType. The default
 * types go to actionDefault, which spreads a cheque amount over open receivables in due-date
 * order. GPList goes to getGPListDetails, which lists a customer group's negative open receivables
 * with exchange differences and finance charges. actionHandlerTransform echoes chosen rows back
 * through gpListTransform with server calls switched off; each worker opens its own connection,
 * closes it in a finally block and wraps failures in ITMException.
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
import java.text.SimpleDateFormat;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless session bean with no per-call state; each handler call builds its own documents,
 * buffers and connection, and only genericUtility is kept on the instance.
 */
@Stateless
public class RecvRefundAct extends ActionHandlerEJB implements RecvRefundActLocal, RecvRefundActRemote 
{
                  /**
                   * Shared helper used by every method to parse XML strings, read column values
                   * from documents and nodes, and get the application date format for
                   * SimpleDateFormat.
                   */
                  E12GenericUtility      genericUtility     =  new E12GenericUtility();
                  String                 act_type           = null;

 /**
  * The no-argument form does no work and returns an empty string.
  */
 @Override
 public String actionHandler() throws RemoteException, ITMException 
 {return "";
 }
                
                /**
                 * Accepts only actionDefaultSer, Default and ord_receivable, compared ignoring
                 * case; any other actionType skips the work and null is returned. A blank or null
                 * xmlString leaves dom null, and actionDefault is still called with that null dom.
                 */
                @Override
                public String actionHandler( String actionType, String xmlString, String objContext, String xtraParams ) throws RemoteException, ITMException
{  
	                	BaseLogger.log("3" , getUserInfo() ,null,"Calling actionHandler from RecvRefundAct");
	                    Document  dom = null ;
	                    String    resString = null;
	                   
	                try
	                {
	                	if( "actionDefaultSer".equalsIgnoreCase(actionType) || "Default".equalsIgnoreCase(actionType) || "ord_receivable".equalsIgnoreCase(actionType))
	                    {
	                         if ( (xmlString != null) && (xmlString.trim() .length() != 0) )
	                         {
	                        	   BaseLogger.log("3" , getUserInfo() , null , "XML String :" + xmlString );
	                               dom = genericUtility .parseString(xmlString);
	                         }   /*End of xmlString != null*/
	                    
	                         // actionType is passed on with its original spelling, because
	                         // actionDefault uses it both to choose the query and to decide which
	                         // extra parameters are bound.
	                         resString = actionDefault(actionType,dom,objContext,xtraParams) ;
	                         
	                    }
	                    
	                } 
	                catch(Exception e)
	                {
	                	// Any failure, whether from parsing, the database or number conversion, is
	                	// logged and rethrown wrapped in ITMException, so callers only ever see
	                	// that one checked type besides RemoteException.
	                	BaseLogger.log("3" , getUserInfo() , null , "Exception :RecvRefundAct :actionHandler(String xmlString):" 
	                			+ e.getMessage() +":");
	                	e.printStackTrace();
	                    throw new ITMException(e);
	                } 
	                BaseLogger.log("3" , getUserInfo() , null , "returning from RecvRefundAct actionHandler" + resString);
	         return resString;
}
             
             
             
             
                 
  /**
   * Two-document form used for GPList. xmlString becomes dom, from which only the line's ref_ser
   * is read; xmlString1 becomes dom1, which supplies the header fields and the Detail1 window
   * name. Any actionType other than GPList returns null.
   */
  @Override
  public String actionHandler(String actionType, String xmlString, String xmlString1, String objContext, String xtraParams) throws RemoteException, ITMException
                 {
                     Document 	dom                      = null;
                     Document 	dom1                     = null;
                     String   	retString                = null ;
                     	   
                        try
                        {
                            // A blank or null string leaves the matching document null rather than
                            // failing here; getGPListDetails then fails when it reads dom1, and
                            // that failure is wrapped below.
                            if ( (xmlString != null) && (xmlString.trim() .length() != 0) )
                            {
                                BaseLogger.log("3" , getUserInfo() , null , "XML String ===================>:" 
                                		+ xmlString );
                                 dom = genericUtility .parseString(xmlString);
                                 BaseLogger.log("3" , getUserInfo() , null , "dom :" + dom );
                            }   /*End of xmlString != null*/

                            if ((xmlString1 != null) && (xmlString1.trim() .length() != 0) )
                            {
                            	BaseLogger.log("3" , getUserInfo(), null,"@@@@@XML String1 ===================>:" + xmlString1);
                                dom1 = genericUtility .parseString(xmlString1); 
                            }
                            
                            BaseLogger.log("3" , getUserInfo() , null , "actionType:" + actionType + ":");
                            // A null actionType throws at this comparison and is rethrown as
                            // ITMException by the catch block.
                            if( actionType.equalsIgnoreCase("GPList") )
                            {
                           	 // objContext and xtraParams are handed over, but getGPListDetails
                           	 // reads neither of them.
                           	 retString  = getGPListDetails(dom, dom1,objContext,xtraParams);
                            }
                            
                        } 
                        catch(Exception e)
                        {
                        	BaseLogger.log("3" , getUserInfo() , null , "Exception :ModelHandler :actionHandler(String xmlString):" 
                                    + e.getMessage()+":");
                        	e.printStackTrace();
                            throw new ITMException(e);
                        } 
                         BaseLogger.log("3" , getUserInfo() , null , "returning String from ModelHandler : " + 
                        		 "actionHandler" + retString);
                    return retString;
                 }
                 
                 
                 
/**
 * Transform form for GPList. selDataStr carries the Detail rows to be echoed and is parsed into
 * selDataDom; a null or empty selDataStr leaves selDataDom null, which makes gpListTransform fail.
 */
public String actionHandlerTransform(String actionType, String xmlString, String xmlString1, String objContext, String xtraParams,String selDataStr) throws RemoteException, ITMException
				 {
					 Document   dom                      = null;
					 Document   dom1                     = null;
					 String     retString                = null ;
					 Document selDataDom = null;
					 BaseLogger.log("3", getUserInfo(), null,"[RecvRefundAct] actionHandlerTransform is calling.............");
                            
					 try
					 {
						 if ( (xmlString != null) && (xmlString.trim() .length() != 0) )
						 {
							  dom = genericUtility .parseString(xmlString);
						 }   /*End of xmlString != null*/

						 if ((xmlString1 != null) && (xmlString1.trim() .length() != 0) )
						 {
							     dom1 = genericUtility .parseString(xmlString1); 
						 }
						// Unlike the other two strings, selDataStr is checked without trimming, so
						// a whitespace-only value is still handed to the parser.
						if (selDataStr != null && selDataStr.length() > 0)
						{
							 selDataDom = genericUtility.parseString(selDataStr);
						}
						
						BaseLogger.log("3" , getUserInfo() , null , "actionType:" + actionType + ":");
						if( actionType.equalsIgnoreCase("GPList") )
						{
							   // dom, dom1, objContext and xtraParams are passed along, but
							   // gpListTransform reads only selDataDom.
							   retString  = gpListTransform(dom, dom1,objContext,xtraParams,selDataDom);
						}
						
					} 
					catch(Exception e)
					{
						BaseLogger.log("3" , getUserInfo() , null , "Exception :RecvRefundAct :actionHandlerTransform(String xmlString):" 
								+ e.getMessage()+":");
						e.printStackTrace();
						throw new ITMException(e);
					} 
					 BaseLogger.log("3" , getUserInfo() , null , "returning String from RecvRefundAct : " + 
							 "actionHandlerTransform" + retString);
					return retString;
				 }                 
                 
        
                 /**
                  * Spreads chq_amt from the header dom over open RECEIVABLES rows, earliest due
                  * date first, and writes one Detail per row until the amount is used up.
                  * objContext "2" selects positive open rows and writes rcp_amt with
                  * isSrvCallOnChg='1'. objContext "3" selects rows whose open amount is negative
                  * and writes adj_amt with isSrvCallOnChg='0'. An error code, when set, is turned
                  * into a message string and returned instead of the XML.
                  */
                 private String actionDefault(String actionType,Document dom, String objContext,String xtraParams) throws RemoteException, ITMException
                 {
                     String               siteCode = "", currCode    = "", custCode = "", exchRateHeader = "";
                     String               chqAmt   = "", advAmt      = "";
                     StringBuffer         valueXmlString = new StringBuffer(
            													"<?xml version=\"1.0\"?>\r\n<Root>\r\n");
                     String					sql  = "", sql1           ="",sql2="", sql3     ="" , detCnt = "0"; 
                     Connection           conn   =null;
                     PreparedStatement    stmt   =null;
                     ResultSet            rs     =null,rs1=null,rs2=null,rs3=null;
                     String				siteCodeInv = "" ;
                     String 			  errCode         = "", errString= "",itemSer = null,sorder="";
                	 ConnDriver           connDriver      = new ConnDriver();
                	 ITMDBAccessEJB 	  itmDBAccessEJB  = new ITMDBAccessEJB();
				try
				{             
                     
                     BaseLogger.log("3" , getUserInfo(), null, "<---- IN RECEIPTADVACT IN TRY "
                     		+ "----->");
                    
                     if ( detCnt.equals("0"))
                     {
                    	 BaseLogger.log("3" , getUserInfo(), null, "<-----IN RECEIPTADVACT IN TRY detCnt equal 0"
                    			 + "----->");
                         // The connection opened here is closed in the finally block on every
                         // path, including the early return for a zero cheque amount.
                         conn = getConnection(); 
                         // All header values come from the single dom. Site, customer, currency,
                         // item_ser and sale_order feed the query parameters, while exch_rate and
                         // curr_code are also copied into each Detail.
                         siteCode=genericUtility.getColumnValue("site_code",dom);
                         siteCodeInv=genericUtility.getColumnValue("site_code__inv",dom);	
                         custCode         = genericUtility.getColumnValue("cust_code", dom);
                         exchRateHeader   = genericUtility.getColumnValue("exch_rate", dom);
                         itemSer          = genericUtility.getColumnValue("item_ser", dom);                      

                         chqAmt           = genericUtility.getColumnValue("chq_amt",dom);
                         currCode         = genericUtility.getColumnValue("curr_code",dom);
                         advAmt           = genericUtility.getColumnValue("adv_amt",dom);
                         BaseLogger.log("3" , getUserInfo(),null, "siteCodeInv:"+siteCodeInv);
                         sorder 		 = genericUtility.getColumnValue("sale_order",dom);
                         BaseLogger.log("3" , getUserInfo(),null,"sorder::"+sorder);
                         
                        
                         // A non-blank site_code__inv replaces site_code for the main query, so
                         // rows are taken from the inventory site when one is given.
                         if(siteCodeInv!=null && siteCodeInv.trim().length()>0)
                        	 siteCode =  siteCodeInv;
                         // Only the exact text "0" short-circuits to an empty Root. Values such as
                         // "0.00" go on to the query, and a blank or non-numeric chq_amt makes
                         // parseDouble throw, which is rethrown as ITMException.
                         if (chqAmt.equals("0"))
                         {
                        	 BaseLogger.log("3" , getUserInfo(), null,"Cheque Amount is Zero.");
                             valueXmlString.append("</Root>\r\n");
                             return valueXmlString.toString();
                         }
                         // balAmt and balAmt1 both start at the cheque amount. balAmt1 gates the
                         // loop and is lowered right after the first cap. balAmt is the cap itself
                         // and is lowered only after each Detail has been written.
                         double balAmt = Double.parseDouble(chqAmt);
                         double balAmt1 = Double.parseDouble(chqAmt);
                         BaseLogger.log("3" , getUserInfo(), null,"BalAmt :=" + balAmt);
                         BaseLogger.log("3" , getUserInfo(), null,"actionType [" + actionType + "] siteCode [" + siteCode + "] " +
                         		"itemSer  [" + itemSer + "] custCode [" + custCode + "]");
                         if (objContext.equalsIgnoreCase( "2" ) )	//Start  Refund
                         {
                        	  // actionDefaultSer and ord_receivable are compared case-sensitively
                        	  // here, although actionHandler accepted them ignoring case. Their
                        	  // exact spelling therefore decides which query, if any, is built.
                        	  if (actionType.equals("actionDefaultSer")) 
                        	 
                        		  sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES  "
                    		 				+ " WHERE SITE_CODE = ?"
                    		 				+ " AND ITEM_SER= ?"
                    		 				+ " AND CUST_CODE = ?"							
                    		 				+ " AND CURR_CODE = ?"
                    		 				+ " AND TOT_AMT - ADJ_AMT > 0 ";
                        	  else if	(actionType.equalsIgnoreCase("default"))
                        		  sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES  "
    		 				+ " WHERE SITE_CODE = ?"
    		 				+ " AND CUST_CODE = ?"							
    		 				+ " AND CURR_CODE = ?"
    		 				+ " AND TOT_AMT - ADJ_AMT > 0 ";
                        	  else if	(actionType.equals("ord_receivable"))
                        		  sql = "SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES  "
    		 				+ " WHERE SITE_CODE = ?"
    		 				+ " AND CUST_CODE = ?"							
    		 				+ " AND CURR_CODE = ?"
    		 				+ " AND SALE_ORDER = ? AND TOT_AMT - ADJ_AMT <> 0 ";  
                         
                            // The H filter and due-date ordering are appended for every context
                            // "2" query, so the earliest due rows are settled first. The
                            // ord_receivable variant takes every unsettled row of the order, so
                            // its credit rows too.
                            sql = sql + "AND REF_TYPE != 'H' ORDER BY DUE_DATE ";
                         }
                         else if (objContext.equalsIgnoreCase( "3" ) ) //start vouc pay
                         {
                             // Context "3" ignores actionType and item_ser and takes rows whose
                             // TOT_AMT - ADJ_AMT is negative, earliest due date first, with
                             // exactly three bound parameters.
                             sql =" SELECT TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT FROM RECEIVABLES WHERE SITE_CODE = ?"
                                     + " AND CUST_CODE = ?" 
                                     + " AND CURR_CODE = ?"
                                     + " AND TOT_AMT - ADJ_AMT < 0 ORDER BY DUE_DATE";
                         }
                         
                         
                         BaseLogger.log("3" , getUserInfo(), null,"sql::"+ sql);
                         
                         
                         stmt = conn.prepareStatement(sql);
                         // Bind the parameters in the order the selected query expects them
                         int paramIdx = 1;
                         // Parameter order follows the WHERE clauses: site first, then item_ser
                         // only for actionDefaultSer, then customer and currency, then sale_order
                         // only for ord_receivable. These conditions repeat the case-sensitive
                         // tests used to build sql, so placeholders and values stay in step.
                         stmt.setString(paramIdx++, siteCode);
                         if (objContext.equalsIgnoreCase("2") && actionType.equals("actionDefaultSer"))
                        	 stmt.setString(paramIdx++, itemSer);
                         stmt.setString(paramIdx++, custCode);
                         stmt.setString(paramIdx++, currCode);
                         if (objContext.equalsIgnoreCase("2") && actionType.equals("ord_receivable"))
                        	 stmt.setString(paramIdx++, sorder);
                         rs = stmt.executeQuery();
                         
                         double rcpAmt 		= 0.00,totAmt =0.00, diffamtexch = 0.00, exchRate = 0.00,advAmt1 =0.00;
                         String tranSer 	= "" , refNo="" , acctCode="" , descrCurr="" , descrAccnt=""  ;
                         Date   refDate 	= null, dueDate = null;
                         String refDate1 	= "", dueDate1 = "";
                         
                         // Rows are read until the result set ends or balAmt1 is no longer
                         // positive. Example for context "2" with chq_amt 100: a row with TOT_AMT
                         // 150 and ADJ_AMT 90 takes 60, leaving 40. The next row with an open
                         // amount of 70 is capped to 40, balAmt1 falls to 0, and the loop stops
                         // after that row is written.
                         while(rs.next()&&(balAmt1>0.00))
                         {
                             tranSer    = rs.getString(1);
                             refNo        = rs.getString(2);
                             totAmt        = rs.getDouble(3);
                             advAmt1        = rs.getDouble(4);
                             
                             BaseLogger.log("3" , getUserInfo(), null,"tranSer :=" + tranSer);
                             BaseLogger.log("3" , getUserInfo(), null,"refNo :=" + refNo);
                             BaseLogger.log("3" , getUserInfo(), null,"totAmt :=" + totAmt);
                             BaseLogger.log("3" , getUserInfo(), null,"advAmt1 :=" + advAmt1);
                             // First pass at the amount: the row's open TOT_AMT - ADJ_AMT, capped
                             // at balAmt. It is used only to lower balAmt1 for the loop test; the
                             // value written out is recomputed further down.
                             rcpAmt =(totAmt - advAmt1);
                             
                             if(rcpAmt > balAmt)
                             {
                                 rcpAmt = balAmt;
                             }
                             balAmt1 = balAmt1 - rcpAmt;
                             // Reads the full row again by TRAN_SER and REF_NO. The Detail takes
                             // its dates, rates, ACCT_CODE, CCTR_CODE, discount, tax and TOT_AMT
                             // from this second result rather than from the main query.
                             sql1 = "SELECT TRAN_DATE, REF_DATE, EXCH_RATE, ACCT_CODE, CCTR_CODE, "
                                     + "DUE_DATE, TOT_AMT, ADJ_AMT, DISCOUNT, TAX_AMT "
                                     + "FROM RECEIVABLES WHERE TRAN_SER = ?" + " AND REF_NO = ?";
                             
                             // Three statements are prepared for each row, for the detail,
                             // currency and account lookups, and are closed together once that
                             // row's Detail is complete.
                             PreparedStatement pstmt1 = conn.prepareStatement(sql1);
                             pstmt1.setString(1, tranSer);
                             pstmt1.setString(2, refNo);
                             rs1 = pstmt1.executeQuery();
                             
                             if (rs1.next() )
                             {
                                 acctCode    = rs1.getString(4);
                                 advAmt1    	 = rs1.getDouble(8);
                                 totAmt     = rs1.getDouble(7);
                                 refDate     = rs1.getDate(2);
                                 dueDate     = rs1.getDate(6);
                                 // REF_DATE and DUE_DATE are rendered in the application date
                                 // format from genericUtility. SimpleDateFormat.format throws on a
                                 // null date, and that exception is rethrown as ITMException.
                                 SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
                                 refDate1 = sdf.format(refDate);
                                 dueDate1 = sdf.format(dueDate);
                                 exchRate = rs1.getDouble(3);
                             }
                             
                             // The currency description depends only on the header curr_code,
                             // which does not change inside the loop, so every Detail carries the
                             // same value.
                             sql2 = "SELECT DESCR FROM CURRENCY WHERE CURR_CODE = ?";
                             PreparedStatement pstmt2 = conn.prepareStatement(sql2);
                             pstmt2.setString(1, currCode);
                             rs2 = pstmt2.executeQuery();
                             if ( rs2.next() )
                             {
                                 descrCurr = rs2.getString(1);
                             }
                             
                             sql3 = "SELECT DESCR FROM ACCOUNTS WHERE ACCT_CODE = ?";
                             PreparedStatement pstmt3 = conn.prepareStatement(sql3);
                             pstmt3.setString(1, acctCode);
                             rs3 = pstmt3.executeQuery();
                             // descrAccnt is cleared for each row so a missing ACCOUNTS row cannot
                             // reuse the previous row's description.
                             descrAccnt = "";
                             if ( rs3.next() )
                             {
                                 descrAccnt = rs3.getString(1);
                             }
                             
                             // Second pass, computed from the re-read row: R_ADV rows are negated,
                             // then the value is capped at balAmt. Example: an R_ADV row with
                             // TOT_AMT 20 and ADJ_AMT 50 gives -30, which is negated to 30 and
                             // then capped if balAmt is lower.
                             rcpAmt = (totAmt - advAmt1);
                             if(tranSer.trim().equals("R_ADV") )
                             {
                                 rcpAmt = rcpAmt * -1;
                             }
                             
                             if(rcpAmt > balAmt)
                             {
                                 rcpAmt = balAmt;
                             }
                             
                             // refNo is trimmed here, but the Detail reads ref_ser and ref_no
                             // again from rs and trims them itself.
                             refNo = refNo.trim();
                             if(objContext.equalsIgnoreCase( "2" ))
                             {
                                 // Refund rows mark ref_ser and ref_no with isSrvCallOnChg='1'.
                                 // The other fields carry no attribute.
                                 valueXmlString.append("<Detail>\r\n");
                                 valueXmlString.append("<ref_ser isSrvCallOnChg='1'>")
                                 .append("<![CDATA[" + rs.getString(1).trim() + "]]>")
                                 .append("</ref_ser>\r\n");
                                 
                                 valueXmlString.append("<ref_no isSrvCallOnChg='1'>")
                                 .append("<![CDATA[" + rs.getString(2).trim() + "]]>")
                                 .append("</ref_no>\r\n");
                                 
                                 valueXmlString.append("<rcp_amt>")
                                 .append("<![CDATA[" + rcpAmt + "]]>")
                                 .append("</rcp_amt>\r\n");
                                 
                                 valueXmlString.append("<curr_code>")
                                 .append("<![CDATA[" + currCode + "]]>")
                                 .append("</curr_code>\r\n");
                                 
                                 // exch_rate repeats the header rate text unchanged, while
                                 // exch_rate__rcv is the row's own EXCH_RATE read from the second
                                 // query.
                                 valueXmlString.append("<exch_rate>")
                                 .append("<![CDATA[" + exchRateHeader + "]]>")
                                 .append("</exch_rate>\r\n");
                                 
                                 valueXmlString.append("<exch_rate__rcv>")
                                 .append("<![CDATA[" + rs1.getString(3) + "]]>")
                                 .append("</exch_rate__rcv>\r\n");
                                 
                                 // Exchange difference for the amount taken, between the row's
                                 // rate and the header rate. Example: rcpAmt 40, row rate 1.2 and
                                 // header rate 1.1 give 40*1.2 - 40*1.1 = 4. A blank header
                                 // exch_rate makes parseDouble throw.
                                 diffamtexch = rcpAmt * exchRate - rcpAmt * Double.parseDouble(exchRateHeader);
                                 
                                 valueXmlString.append("<diff_amt__exch>")
                                 .append("<![CDATA[" + diffamtexch + "]]>")
                                 .append("</diff_amt__exch>\r\n");
                                 
                                 // balAmt is lowered only after rcp_amt and diff_amt__exch are
                                 // written, so both use the amount capped against the balance left
                                 // before this row.
                                 balAmt = balAmt - rcpAmt;
                                 
                                 valueXmlString.append("<disc_amt>")
                                 .append("<![CDATA[" + rs1.getString(9) + "]]>")
                                 .append("</disc_amt>\r\n");
                                 
                                 valueXmlString.append("<tax_amt>")
                                 .append("<![CDATA[" + rs1.getString(10) + "]]>")
                                 .append("</tax_amt>\r\n");
                                 
                                 // net_amt is the row's TOT_AMT, and disc_amt and tax_amt above
                                 // are DISCOUNT and TAX_AMT, all copied as text from the second
                                 // query.
                                 valueXmlString.append("<net_amt>")
                                 .append("<![CDATA[" + rs1.getString(7) + "]]>")
                                 .append("</net_amt>\r\n");
                                 
                                 valueXmlString.append("<ref_date>")
                                 .append("<![CDATA[" + refDate1 + "]]>")
                                 .append("</ref_date>\r\n");
                                 
                                 valueXmlString.append("<due_date>")
                                 .append("<![CDATA[" + dueDate1 + "]]>")
                                 .append("</due_date>\r\n");
                                 
                                 valueXmlString.append("<acct_code__ar>")
                                 .append("<![CDATA[" + rs1.getString(4) + "]]>")
                                 .append("</acct_code__ar>\r\n");
                                 
                                 // A missing ACCOUNTS or CURRENCY row gives an empty description.
                                 valueXmlString.append("<accounts_descr>")
                                 .append("<![CDATA[" + descrAccnt.trim() + "]]>")
                                 .append("</accounts_descr>\r\n");
                                 
                                 valueXmlString.append("<cctr_code__ar>")
                                 .append("<![CDATA[" + rs1.getString(5) + "]]>")
                                 .append("</cctr_code__ar>\r\n");
                                 
                                 valueXmlString.append("<cust_code>")
                                 .append("<![CDATA[" + custCode + "]]>")
                                 .append("</cust_code>\r\n");
                                 
                                 valueXmlString.append("<currency_descr>")
                                 .append("<![CDATA[" + descrCurr.trim() + "]]>")
                                 .append("</currency_descr>\r\n");
                             }
                             //end rcpt adv
                             
                             else if (objContext.equalsIgnoreCase( "3" ))
                             {
                                 // Context "3" rows have a negative open amount, so negating it
                                 // gives a positive adj_amt. Example: TOT_AMT 60 and ADJ_AMT 100
                                 // give -40, which is written as 40.
                                 rcpAmt = rcpAmt * -1;
                                 
                                 valueXmlString.append("<Detail>\r\n");
                                 // Context "3" rows mark ref_ser with isSrvCallOnChg='0'.
                                 valueXmlString.append("<ref_ser isSrvCallOnChg='0'>")
                                 .append("<![CDATA[" + rs.getString(1).trim() + "]]>")
                                 .append("</ref_ser>\r\n");
                                 
                                 valueXmlString.append("<ref_no>")
                                 .append("<![CDATA[" + rs.getString(2).trim() + "]]>")
                                 .append("</ref_no>\r\n");
                                 
                                 valueXmlString.append("<curr_code>")
                                 .append("<![CDATA[" + currCode + "]]>")
                                 .append("</curr_code>\r\n");
                                 
                                 valueXmlString.append("<exch_rate__vouch>")
                                 .append("<![CDATA[" + rs1.getString(3) + "]]>")
                                 .append("</exch_rate__vouch>\r\n");
                                 
                                 // tot_amt is the row's TOT_AMT text, while adj_amt is the negated
                                 // and capped open amount computed above.
                                 valueXmlString.append("<tot_amt>")
                                 .append("<![CDATA[" + rs1.getString(7) + "]]>")
                                 .append("</tot_amt>\r\n");
                                 
                                 valueXmlString.append("<adj_amt>")
                                 .append("<![CDATA[" + rcpAmt + "]]>")
                                 .append("</adj_amt>\r\n");
                                 
                                 valueXmlString.append("<acct_code>")
                                 .append("<![CDATA[" + rs1.getString(4) + "]]>")
                                 .append("</acct_code>\r\n");
                                 
                                 valueXmlString.append("<cctr_code>")
                                 .append("<![CDATA[" + rs1.getString(5) + "]]>")
                                 .append("</cctr_code>\r\n");
                                 
                                 // As in GPList, this difference is based on the row's open
                                 // amount TOT_AMT - ADJ_AMT.
                                 diffamtexch = (totAmt - advAmt1) * exchRate - (totAmt - advAmt1) * Double.parseDouble(exchRateHeader);
                                 
                                 valueXmlString.append("<diff_amt__exch>")
                                 .append("<![CDATA[" + diffamtexch + "]]>")
                                 .append("</diff_amt__exch>\r\n");
                                 
                                 balAmt = balAmt - (rcpAmt * -1);
                             }
                             valueXmlString.append("</Detail>\r\n");
                             // Each per-row statement is closed once its Detail is complete, and
                             // closing a JDBC statement also closes its result set.
                             pstmt1.close(); pstmt2.close(); pstmt3.close();
                         }
                         
                         stmt.close();
                         // The Root tag is closed here only after the loop has run; the
                         // zero-cheque path closes it on its own earlier.
                         valueXmlString.append("</Root>\r\n");
                     }
                     
                     //For Detail Cnt Error [Start]
                     else
                     {
                         
                         // VTDETCNT is the error code handed to getErrorString whenever this
                         // branch runs.
                         errCode = "VTDETCNT";
                     }
                     
                     if(!errCode.equals(""))
                     {
                         // getErrorString turns the error code into the message that is returned
                         // in place of the XML. The connection is closed and set to null here, so
                         // the close attempt in finally fails on null and that failure is
                         // swallowed.
                         errString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
                         conn.close();
                                     conn = null;
                         return errString;
                     }  //For Detail Cnt Error [End]
				}
                     catch(Exception e)
                     {
                    	 // Failures are logged and rethrown as ITMException, and the finally block
                    	 // still closes the connection.
                    	 BaseLogger.log("3" , getUserInfo(), null, "Exception : RecvRefundAct : actionHandler :(Document dom)" 
                                 + e.getMessage());
                         throw new ITMException(e); 
                     }
				finally
				{
					// Close errors, including a null conn left by a failed getConnection or by the
					// error path, are ignored so they cannot replace the result or the original
					// exception.
					try
                     {
						BaseLogger.log("3" , getUserInfo(), null, "Closing Connection.....");
                        conn.close();
                         conn = null;
                     }catch(Exception e){}
				}
                     
                // Reached after a normal run through the loop; the zero-cheque path and the error
                // path return earlier.
                return valueXmlString.toString();  
            }
                 
                 
     /**
      * Lists receivables for every customer in the header customer's group at the chosen site. A
      * row qualifies when TOT_AMT - ADJ_AMT is negative and the balance after ALLOC_AMT is still
      * non-zero; a non-blank ref_ser in dom also limits rows to that series. Each row becomes one
      * Detail with amounts, rates, an exchange difference (left out for window w_rcp_tr) and a
      * finance charge for S-INV rows when that feature is on.
      */
     private String getGPListDetails(Document dom, Document dom1,String objContext, String xtraParams ) throws RemoteException, ITMException 
         {
           String                siteCode       = "", currCode         = "", hCurrCode = "";
           String                bdFluctuationCf= "N",rcpAutoFinchg = "N";
		   String				 siteCodeInv    = "";
		   String				 billDisc = "N",lineNoRef ="1";
		   String				refSer = "",refNo="",fchgType="";
		   String custCode = "", crTrem = "",custCodeS = "", detCnt = "",tranSer = "", sql = "",exchRateHeader = "",gpNo="",remark = "";
           StringBuffer          valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
           Date                  dueDate        = null;
           Date                  refDate        = null; 
           PreparedStatement     pstmt          = null,pstmt1= null;
           ResultSet             rs             = null,rs1  = null;
           Connection            conn           = null;
           double                exchRateD       =0.0,exchRateRcv=0.0, discExchRate =0.0 ,billDiscAmt = 0.0;
           double 				totAmt = 0.0,adjAmt=0.0, balance=0.0, taxAmt=0.0, allocAmt = 0.0, discount = 0.0, rcptAmt=0.0 ;
           double 				diffamtexch = 0.0,badDebtAmt = 0.0,discountLc=0.0 ;
           double               finChg = 0.0;
           SimpleDateFormat		sdf;
          
           ConnDriver           connDriver     = new ConnDriver();
       	   ITMDBAccessEJB 	    itmDBAccessEJB = new ITMDBAccessEJB();
           NodeList parentNodeList = null;
    	   Node parentNode = null;
    	   String winName="";
    	   int days=0;
    	   Date tranDate=null;
	       try
	       {
			  // FinCommon supplies the finance parameters and the daily exchange rate used for
			  // rows whose currency differs from the header.
			  FinCommon finCommon= new FinCommon();
			  // sdf formats every REF_DATE and DUE_DATE written out; format throws on a null date.
			  sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			  SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-mm-dd");
                       
																   
	          BaseLogger.log("3" , getUserInfo() , null, "dom1--> "+dom1);
			   conn  = getConnection();
			   
			   // Header values come from dom1, while only ref_ser is read from dom.
			   siteCode    	= genericUtility.getColumnValue("site_code", dom1);
               siteCodeInv    	= genericUtility.getColumnValue("site_code__inv", dom1);
			   hCurrCode    = genericUtility.getColumnValue("curr_code", dom1);
			   custCode    = genericUtility.getColumnValue("cust_code",dom1);
			   tranSer    = genericUtility.getColumnValue("ref_ser",dom);
			   exchRateHeader    = genericUtility.getColumnValue("exch_rate",dom1);
			   // A null header rate is read as 0, but a blank non-null one makes parseDouble throw
			   // after trimming.
			   exchRateD = Double.parseDouble( exchRateHeader == null ? "0" : exchRateHeader.trim());
		   
			   // The window name is the objName attribute of the first Detail1 element of dom1,
			   // prefixed with w_. It decides below whether diff_amt__exch is written.
			   parentNodeList = dom1.getElementsByTagName("Detail1");
			   System.out.print("@trace"+tranSer);
			   parentNode = parentNodeList.item(0);
			   winName = getObjName(parentNode);
			   
               // As in actionDefault, a non-blank site_code__inv replaces site_code as the site
               // bound into the query.
               if(siteCodeInv!=null && siteCodeInv.trim().length()>0)
            	   siteCode =  siteCodeInv;
			   
			   // The finance parameter RCP_AUTO_FINCHG switches the finance charge on for S-INV
			   // rows; after trimming, an empty value is treated as N.
			   rcpAutoFinchg = finCommon.getFinparams("999999","RCP_AUTO_FINCHG",conn);
			   rcpAutoFinchg = rcpAutoFinchg.trim();
			   if( rcpAutoFinchg.equals("") || rcpAutoFinchg==null )rcpAutoFinchg = "N";
               
               // BD_FLUCTUATION_CF set to exactly "Y" makes bill-discounted rows use the export
               // fund rate for the exchange difference.
               bdFluctuationCf = finCommon.getFinparams("999999", "BD_FLUCTUATION_CF", conn); 
			   
			   // The query text is built in steps: common columns, then a database-specific block,
			   // then joins and filters, then the optional series filter and ordering.
			   sql = "SELECT r.cust_code custcode,r.ref_no ref_no,r.tran_ser, r.gp_no dsp_gpno, r.due_date due_date,";
			    
			   
			   // On MSSQL the scalar function fn_remark is called with its dbo schema prefix;
			   // other databases call it unqualified. Both variants treat a null alloc_amt as 0 in
			   // alloc_amt and in Balance.
			   if(CommonConstants.DB_NAME.equalsIgnoreCase("MSSQL")) 
				{
				sql = sql + " r.tot_amt,    r.adj_amt, case when alloc_amt is null then 0 else alloc_amt end as alloc_amt,"
			               + "((r.tot_amt) - (r.adj_amt) - case when alloc_amt is null then 0 else alloc_amt end) Balance,"
			               + "dbo.fn_remark(r.ref_no, r.tran_ser) remark,";
				}
			   else
			   {
				sql = sql + " r.tot_amt, r.adj_amt, case when alloc_amt is null then 0 else alloc_amt end as alloc_amt, "
				+ "((r.tot_amt) - (r.adj_amt) - case when alloc_amt is null then 0 else alloc_amt end) Balance,"
				+ "fn_remark(r.ref_no, r.tran_ser) remark,";
			   }
			   
			   // Inner joins on customer, currency and accounts drop receivables whose codes have
			   // no matching row there. The group subquery widens the customer filter to every
			   // customer sharing the header customer's group_code.
			   sql = sql + " r.tran_date, r.ref_no, r.ref_date,r.curr_code,  c.descr as curr_descr, r.exch_rate, r.acct_code, "
			   			+ " a.descr as acct_descr,r.cctr_code, r.discount, r.tax_amt, r.bad_debt_amt, r.bill_disc,r.line_no__ref, "
			   			+ " case when r.bad_debt_amt is null then 0 else r.bad_debt_amt end as bad_debt_amt "
				 		+ " FROM "
					 	+ "((" 
					 	+ " receivables r inner join customer cu on r.cust_code = cu.cust_code)   " 
					 	+ " inner join currency c on r.curr_code = c.curr_code) inner join accounts a on r.acct_code = a.acct_code   "
					 	+ " WHERE cu.group_code in ( select group_code from customer where cust_code = ?)"
					 	+" AND r.site_code = ?"
				    	+ " AND (r.tot_amt-r.adj_amt) < 0  ";
               
						// filterTranSer records whether a third placeholder was added, so the
						// binding below matches the query text.
						boolean filterTranSer = false;
						if(tranSer !=null && tranSer.trim().length()>0 )
                        {
                          sql =  sql +" AND r.tran_ser = ? ";
                          filterTranSer = true;
                        }
                        else
                        {
                          tranSer = "";
                        }
 				
				// Rows whose balance after allocation is exactly zero are left out. Ordering by
				// customer, reference, gp number and due date keeps each customer's rows together.
				sql = sql+" AND ( (r.TOT_AMT- r.ADJ_AMT)-case when alloc_amt is null then 0 else alloc_amt end <> 0 ) "                    
						 +" order by r.cust_code,r.ref_no,dsp_gpno,due_date asc";
	           pstmt = conn.prepareStatement(sql);
	           pstmt.setString(1, custCode);
	           pstmt.setString(2, siteCode);
	           if(filterTranSer)
	        	   pstmt.setString(3, tranSer);
               rs = pstmt.executeQuery();
               while(rs.next())
               {
            	  custCodeS = rs.getString("custcode");
            	  gpNo = rs.getString("dsp_gpno");
                  dueDate = rs.getDate("due_date");
                  refDate = rs.getDate("ref_date");
             	  totAmt = rs.getDouble("tot_amt");
             	  adjAmt =  rs.getDouble("adj_amt");
             	  allocAmt =  rs.getDouble("alloc_amt");
             	  taxAmt =  rs.getDouble("tax_amt");
             	  balance = rs.getDouble("Balance");
             	  remark = rs.getString("remark");
             	  discount = rs.getDouble("discount");
             	  // rcptAmt repeats the Balance column in Java. Example: TOT_AMT 100, ADJ_AMT 150
             	  // and ALLOC_AMT -20 give 100 - 150 + 20 = -30.
             	  rcptAmt = (totAmt-adjAmt-allocAmt);
             	  refSer = rs.getString("tran_ser");
             	  refNo = rs.getString("ref_no");
             	  billDisc = rs.getString("bill_disc");
             	  lineNoRef = rs.getString("line_no__ref");
             	  currCode = rs.getString("curr_code");
             	  exchRateRcv = rs.getDouble("exch_rate");
             	  badDebtAmt = rs.getDouble("bad_debt_amt");
             	  // line_no__ref defaults to 1 when it is null, blank or the literal text null.
             	  if(lineNoRef == null || "null".equals(lineNoRef) || lineNoRef.trim().length() == 0)
            		  lineNoRef = "1";
             	  
             	  BaseLogger.log("3" , getUserInfo() , null, "hCurrCode--> "+hCurrCode);
             	  // A null header currency is treated as blank, so any row with a non-blank
             	  // currency then takes the daily rate path.
             	  hCurrCode = (hCurrCode == null ? "" : hCurrCode); 
             	  // Rows in another currency get the daily rate from FinCommon, fetched with the
             	  // "S" flag for the header tran_date. Rows in the header currency reuse the
             	  // header rate. The rate is chosen again for every row because rows may differ in
             	  // currency.
             	  if( !hCurrCode.trim().equals( currCode.trim() ) )
             	  { 
             		  exchRateD = finCommon.getDailyExchRateSellBuy(currCode, "" , siteCode, genericUtility.getColumnValue("tran_date", dom1) , "S", conn);
             	  }
             	  else
             	  {
             		 exchRateD = Double.parseDouble(exchRateHeader == null ? "0" : exchRateHeader.trim());
             	  }
             	BaseLogger.log("3" , null, null, "601>>>>refNo["+refNo+"]refSer[" +refSer +"]" );
             	  
                  // Each row is written as one Detail. ref_no is written twice, as ref_no and
                  // ref_no__cust, from the same column.
                  valueXmlString.append("<Detail>\r\n");
                  valueXmlString.append("<ref_ser>").append("<![CDATA["+refSer.trim()   +"]]>").append("</ref_ser>\r\n");
                  valueXmlString.append("<ref_no>").append("<![CDATA["+rs.getString("ref_no").trim() +"]]>").append("</ref_no>\r\n");
                  valueXmlString.append("<ref_no__cust>").append("<![CDATA["+rs.getString("ref_no").trim() +"]]>").append("</ref_no__cust>\r\n");
                  valueXmlString.append("<line_no__ref>").append("<![CDATA["+lineNoRef +"]]>").append("</line_no__ref>\r\n");  
                  valueXmlString.append("<ref_date>").append("<![CDATA["+sdf.format(refDate)  +"]]>").append("</ref_date>\r\n");
                  valueXmlString.append("<curr_code>").append("<![CDATA["+rs.getString("curr_code") +"]]>").append("</curr_code>\r\n");
                  valueXmlString.append("<exch_rate__rcv>").append("<![CDATA["+rs.getDouble("exch_rate")    +"]]>").append("</exch_rate__rcv>\r\n");
                  valueXmlString.append("<disc_amt>").append("<![CDATA["+discount    +"]]>").append("</disc_amt>\r\n");
                  valueXmlString.append("<net_amt>").append("<![CDATA["+totAmt    +"]]>").append("</net_amt>\r\n");
                  valueXmlString.append("<adj_amt>").append("<![CDATA["+adjAmt    +"]]>").append("</adj_amt>\r\n");
                  valueXmlString.append("<balance>").append("<![CDATA["+balance    +"]]>").append("</balance>\r\n");
                  // tax_amt is always written as 0, whatever the row's TAX_AMT is.
                  valueXmlString.append("<tax_amt>").append("<![CDATA[" + 0 + "]]>").append("</tax_amt>\r\n");
                  // exch_rate carries the rate chosen above. A bill-discounted row with
                  // BD_FLUCTUATION_CF set to Y gets a second exch_rate element later that holds
                  // the export fund rate.
                  valueXmlString.append("<exch_rate>").append("<![CDATA["+exchRateD    +"]]>").append("</exch_rate>\r\n");
                  valueXmlString.append("<rcp_amt>").append("<![CDATA["+rcptAmt    +"]]>").append("</rcp_amt>\r\n");  
                  // A null or blank BILL_DISC is treated as N, so the lookup below runs only for
                  // an explicit Y.
                  if(billDisc == null || billDisc.trim().length() == 0)
                	  billDisc = "N";
                  
                  // For bill-discounted rows the rate and amount come from confirmed export fund
                  // details. If none match, discExchRate and billDiscAmt are 0.
                  if(billDisc.trim().equalsIgnoreCase("Y"))
                  {
                	  // Only a confirmed export fund whose detail references this row's series and
                	  // number counts, and just the first match is used.
                	  sql = "select export_fund.exch_rate,export_fundet.amount from export_fund, export_fundet where ( export_fund.tran_id = export_fundet.tran_id ) "
	                		  + "and ( export_fund.confirmed = 'Y' ) and ( ( export_fundet.ref_ser = ? ) and ( export_fundet.ref_no = ? ) )";  
	                  
                	  pstmt1 = conn.prepareStatement(sql);
                	  pstmt1.setString(1, refSer);
                	  // Both values are reset before each lookup so that a row cannot pick up the
                	  // previous row's figures.
                	  discExchRate = 0.0;
                	  billDiscAmt = 0.0;
                	  pstmt1.setString(2, refNo);
                	  rs1 = pstmt1.executeQuery();
                	  if(rs1.next())
                	  {
                		  discExchRate = rs1.getDouble(1);
                		  billDiscAmt = rs1.getDouble(2);
                	  }
                	  rs1.close();
                	  rs1 = null;
                	  pstmt1.close();
                	  pstmt1 = null;
                	  valueXmlString.append("<bill_disc_amt>").append("<![CDATA["+ billDiscAmt +"]]>").append("</bill_disc_amt>\r\n");
                  }
                  else
                	  valueXmlString.append("<bill_disc_amt>").append("<![CDATA[" + 0 + "]]>").append("</bill_disc_amt>\r\n");
                  
                  valueXmlString.append("<bill_disc>").append("<![CDATA["+ billDisc +"]]>").append("</bill_disc>\r\n");
                  
                  // Exchange difference is not set for the receipt transaction window
                  BaseLogger.log("3" , getUserInfo() , null, "04/07/14 winName ["+winName+"]");
                
                  
                  if( !"w_rcp_tr".equalsIgnoreCase(winName))
                  {
                	  // The export fund rate replaces exchRateD only when billDisc and
                	  // bdFluctuationCf both equal "Y" exactly, case and spaces included;
                	  // otherwise the rate chosen per row is used.
                	  if("Y".equals(billDisc) && "Y".equals(bdFluctuationCf))
                	  { 
                		  valueXmlString.append("<exch_rate>").append("<![CDATA["+discExchRate    +"]]>").append("</exch_rate>\r\n");
                		  diffamtexch = (rcptAmt * exchRateRcv) - (rcptAmt * discExchRate);
                		  BaseLogger.log("3" , getUserInfo() , null, "04/07/14 1 winName ["+winName+"] rcptAmt ["+rcptAmt+"] exchRateRcv [" +exchRateRcv+"] discExchRate ["+discExchRate+"] diffamtexch [" +diffamtexch+"]");
                    	  
                		  valueXmlString.append("<diff_amt__exch>").append("<![CDATA["+ diffamtexch +"]]>").append("</diff_amt__exch>\r\n");
                	  }
                	  else
                	  {
                		  // Example: rcptAmt -30, row rate 1.5 and chosen rate 1.2 give -30*1.5 -
                		  // (-30*1.2) = -45 + 36 = -9.
                		  diffamtexch = (rcptAmt * exchRateRcv) - (rcptAmt * exchRateD);
                		  BaseLogger.log("3" , getUserInfo() , null, "04/07/14 2 winName ["+winName+"] rcpAmt ["+rcptAmt+"] exchRateRcv [" +exchRateRcv+"] discExchRate ["+discExchRate+"] diffamtexch [" +diffamtexch+"]");
                		  valueXmlString.append("<diff_amt__exch>").append("<![CDATA["+ diffamtexch +"]]>").append("</diff_amt__exch>\r\n");
                	  }
                  }
                  
                  valueXmlString.append("<cust_code>").append("<![CDATA["+custCodeS    +"]]>").append("</cust_code>\r\n");  
                  valueXmlString.append("<due_date>").append("<![CDATA["+sdf.format(dueDate)    +"]]>").append("</due_date>\r\n");  
                  valueXmlString.append("<acct_code__ar>").append("<![CDATA["+rs.getString("acct_code")    +"]]>").append("</acct_code__ar>\r\n");  
                  valueXmlString.append("<cctr_code__ar>").append("<![CDATA["+rs.getString("cctr_code")    +"]]>").append("</cctr_code__ar>\r\n");  
                  // A null gp number or remark is written as a single space rather than the text
                  // null.
                  valueXmlString.append("<dsp_gpno>").append("<![CDATA["+ (gpNo == null ? " " : gpNo.trim() )   +"]]>").append("</dsp_gpno>\r\n");  
                  valueXmlString.append("<alloc_amt>").append("<![CDATA["+allocAmt    +"]]>").append("</alloc_amt>\r\n");
                  valueXmlString.append("<remark>").append("<![CDATA["+ (remark == null ? " " : remark.trim()) +"]]>").append("</remark>\r\n");
                  valueXmlString.append("<due_date>").append("<![CDATA["+sdf.format(dueDate)    +"]]>").append("</due_date>\r\n");
                  valueXmlString.append("<bad_debt_amt>").append("<![CDATA["+badDebtAmt    +"]]>").append("</bad_debt_amt>\r\n");  
                  valueXmlString.append("<accounts_descr>").append("<![CDATA["+rs.getString("acct_descr").trim()    +"]]>").append("</accounts_descr>\r\n");  
                  valueXmlString.append("<currency_descr>").append("<![CDATA["+rs.getString("curr_descr").trim()    +"]]>").append("</currency_descr>\r\n");
                  
                  // discountLc is reset for each row, so rows without a finance charge write
                  // fin_chg as 0.
                  discountLc = 0.0;
                  // The finance charge applies only when the parameter is Y and the trimmed series
                  // is S-INV, and refNo is then used as the invoice id.
                  if("Y".equals(rcpAutoFinchg) && "S-INV".equals(refSer.trim()))
                  { 
                	  // The invoice supplies the due date and credit term. A found invoice
                	  // replaces the receivable's due date for the day count below.
                	  sql="select due_date,cr_term from invoice where invoice_id = ?";
                  	pstmt1 = conn.prepareStatement(sql);
                  	pstmt1.setString(1, refNo);
                  	rs1 = pstmt1.executeQuery();
                  	// If the invoice is not found, dueDate stays the receivable's due date and
                  	// crTrem is blank.
                  	crTrem = "";
                  	if(rs1.next())
                  	{
                  		dueDate = rs1.getDate(1);
                  		crTrem = rs1.getString(2);
                  	}
                  	
                  	rs1.close();
                  	rs1 = null;
                  	pstmt1.close();
                  	pstmt1 = null;
                  	// tranDate is the current time, not the header tran_date. days counts the
                  	// whole days left until the due date, truncated, so a due date 10.5 days ahead
                  	// gives 10.
                  	tranDate = new Date(new java.util.Date().getTime());
                  	if(tranDate.before(dueDate))
                	{
                  		days =  (int)((dueDate.getTime()-tranDate.getTime())/(24L*60*60*1000));
                		if(days > 0)
                		{
                			// Picks the crtermfc band whose min_day to max_day range contains days
                			// for the invoice's credit term; only the first matching band is used.
                			sql="select fchg_type,case when fin_chg is null then 0 else fin_chg end from crtermfc where (min_day <= ? and max_day >= ? ) and cr_term = ?";
                			pstmt1 = conn.prepareStatement(sql);
                			pstmt1.setInt(1, days);
                			pstmt1.setInt(2, days);
                			pstmt1.setString(3, crTrem);
                			rs1 = pstmt1.executeQuery();
                			
                			if(rs1.next())
                			{
                				finChg = rs1.getDouble(2);
                				fchgType = rs1.getString(1);
                				
                				if(finChg == 0)
                					finChg = 0.0;
                				
                				if(discountLc == 0)
                					discountLc = 0.0;
                				
                				// Type P scales fin_chg by rcptAmt and days; any other type uses
                				// fin_chg as a flat amount. The result is rounded to a whole
                				// number and its sign is flipped. Example: rcptAmt -1000, fin_chg
                				// 12 and 30 days give -1000*12/36500*30 ≈ -9.86, which rounds to
                				// -10 and is written as 10.
                				if("P".equals(fchgType))
                					discountLc = rcptAmt * (finChg/36500) * days;
                				else
                					discountLc = finChg;
                				
                				discountLc = Math.round(discountLc) * -1;
                			}
                			
                			rs1.close();
                        	rs1 = null;
                        	pstmt1.close();
                        	pstmt1 = null;
                		}
                	}
                  	
                  }
                  // fin_chg is written for every row, with 0 when no charge applied.
                  valueXmlString.append("<fin_chg>").append("<![CDATA["+discountLc+"]]>").append("</fin_chg>\r\n");
                  
                  valueXmlString.append("</Detail>\r\n");
               }  
               // The main result set and statement are closed only on success. On failure only the
               // connection is closed, in finally.
               rs.close();
               rs   = null;
               pstmt.close();
               pstmt = null;
               valueXmlString.append("</Root>\r\n");
            }
            catch(Exception e)
            {
               // Failures are logged and rethrown as ITMException. The message names
               // actionHandler, although the failure comes from this method.
               BaseLogger.log("3" , getUserInfo(), null, "Exception : RecvRefundAct : actionHandler :(Document dom)" 
                       + e.getMessage());
               throw new ITMException(e); 
            }
			finally
			{
				// A failed or null close is swallowed so it cannot replace the returned XML or the
				// exception being rethrown.
				try
				{
					 BaseLogger.log("3" , getUserInfo(), null,"Closing Connection.....");
					 conn.close(); conn = null;
				}
				catch(Exception e)
				{
				}
			}
         	return valueXmlString.toString();
          }
     /**
      * Echoes each selected Detail of selDataDom back with isSrvCallOnChg='0', so client changes
      * do not trigger server calls. line_no__ref defaults to 1 and tax_amt is forced to 0.00. A null
      * selDataDom throws.
      */
     private String gpListTransform(Document dom, Document dom1,String objContext, String xtraParams,Document selDataDom) throws ITMException
	 {
		 BaseLogger.log("3", getUserInfo(), null,"[RecvRefundAct] gpListTransform is calling.............");
		 Connection            conn           = null;
		 StringBuffer          valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		 Node currDetail1 = null;
		 int count=0,ctr=0;
		 double stkQty = 0.0;
		 ConnDriver connDriver = new ConnDriver();
		 ITMDBAccessEJB itmDBAccessEJB=new ITMDBAccessEJB();
		 String lineNoRef = "1",refSer = "",refNo="",sql = "",billDisc = "N";
		 PreparedStatement pstmt = null;
		 ResultSet rs = null;
		 try
		 {
			 conn  = getConnection();
			 
			
			 // Only Detail elements of selDataDom are read, in document order. An empty list
			 // yields just the XML declaration and an empty Root.
			 NodeList detailList = selDataDom.getElementsByTagName("Detail");
			 int noOfDetails = detailList.getLength();
			 if (noOfDetails > 0)
			 {
				 for (int ctrTmp = 0; ctrTmp < noOfDetails; ctrTmp++)				
				 {
					 valueXmlString.append("<Detail>");
					 currDetail1 = detailList.item (ctrTmp);
					 
					 // Each value comes from getColumnValueFromNode on the current Detail and is
					 // written as it is, with no trimming or defaulting except for line_no__ref
					 // and tax_amt.
					 valueXmlString.append("<ref_ser isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("ref_ser", currDetail1)
							 + "]]>").append("</ref_ser>\r\n");
					 
					 valueXmlString.append("<ref_no isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("ref_no", currDetail1)
							 + "]]>").append("</ref_no>\r\n");
					 
					 lineNoRef = genericUtility.getColumnValueFromNode("line_no__ref", currDetail1);
					 valueXmlString.append("<line_no__ref isSrvCallOnChg='0'>")
					 .append("<![CDATA["+(lineNoRef == null || lineNoRef.trim().length() == 0 ? "1" : lineNoRef)+"]]>").append("</line_no__ref>\r\n");
					 
					 valueXmlString.append("<rcp_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("rcp_amt", currDetail1)
							 + "]]>").append("</rcp_amt>\r\n");
					 
					 valueXmlString.append("<curr_code isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("curr_code", currDetail1)
							 + "]]>").append("</curr_code>\r\n");
					 
					 valueXmlString.append("<exch_rate isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("exch_rate", currDetail1)
							 + "]]>").append("</exch_rate>\r\n");
					 
					 valueXmlString.append("<exch_rate__rcv isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("exch_rate__rcv", currDetail1)
							 + "]]>").append("</exch_rate__rcv>\r\n");
					 
					 valueXmlString.append("<diff_amt__exch isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("diff_amt__exch", currDetail1)
							 + "]]>").append("</diff_amt__exch>\r\n");
					 
					 valueXmlString.append("<disc_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("disc_amt", currDetail1)
							 + "]]>").append("</disc_amt>\r\n");
					 
					 valueXmlString.append("<tax_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["+"0.00"+"]]>").append("</tax_amt>\r\n");
					 
					 valueXmlString.append("<net_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("net_amt", currDetail1)
							 + "]]>").append("</net_amt>\r\n");
					 
					 valueXmlString.append("<ref_date isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("ref_date", currDetail1)
							 + "]]>").append("</ref_date>\r\n");
					 
					 valueXmlString.append("<due_date isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("due_date", currDetail1)
							 + "]]>").append("</due_date>\r\n");
					 
					 
					 
					 valueXmlString.append("<acct_code__ar isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("acct_code__ar", currDetail1)
							 + "]]>").append("</acct_code__ar>\r\n");
					 
					 valueXmlString.append("<accounts_descr isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("accounts_descr", currDetail1)
							 + "]]>").append("</accounts_descr>\r\n");
					 
					 valueXmlString.append("<cctr_code__ar isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("cctr_code__ar", currDetail1)
							 + "]]>").append("</cctr_code__ar>\r\n");
					 
					 valueXmlString.append("<cust_code isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("cust_code", currDetail1)
							 + "]]>").append("</cust_code>\r\n");
					 
					 valueXmlString.append("<currency_descr isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("currency_descr", currDetail1)
							 + "]]>").append("</currency_descr>\r\n");
					 
					 valueXmlString.append("<dsp_gpno isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("dsp_gpno", currDetail1)
							 + "]]>").append("</dsp_gpno>\r\n");
					 
					 valueXmlString.append("<bill_disc_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("bill_disc_amt", currDetail1)
							 + "]]>").append("</bill_disc_amt>\r\n");
					 
					 valueXmlString.append("<bill_disc isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("bill_disc", currDetail1)
							 + "]]>").append("</bill_disc>\r\n");
					 
					 valueXmlString.append("<bad_debt_amt isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("bad_debt_amt", currDetail1)
							 + "]]>").append("</bad_debt_amt>\r\n");
					 
					 // bad_debt_amt, bill_disc, bill_disc_amt and fin_chg are carried across as
					 // read, so no figure is recomputed in this transform.
					 valueXmlString.append("<fin_chg isSrvCallOnChg='0'>")
					 .append("<![CDATA["
							 + genericUtility.getColumnValueFromNode("fin_chg", currDetail1)
							 + "]]>").append("</fin_chg>\r\n");
					 
					 
					 valueXmlString.append("</Detail>");	
				 }
			 }
			 
			 valueXmlString.append("</Root>");
		 }
		 catch(ITMException itme)
		 {
			 throw itme;
		 }
		 catch(Exception e)
		 {
			 throw new ITMException(e);
		 }
		 finally
		 {
			 // A failed or null close is ignored, as in the other methods.
			 try
			 {
				 BaseLogger.log("3", getUserInfo(), null,"Closing Connection...");
				 conn.close(); conn = null;
			 }catch(Exception d){}
		 }
		 
		 BaseLogger.log("3" , getUserInfo() , null,"[RecvRefundAct] gpListTransform() : valueXmlString from :"+valueXmlString.toString());
		 return valueXmlString.toString();
	 }
	 
	 
	 /**
	  * Returns w_ followed by the node's objName attribute. A null node, such as when dom1 has no
	  * Detail1 element, or a missing objName attribute throws; getGPListDetails rethrows that as
	  * ITMException.
	  */
	 private String getObjName(Node node)throws Exception
	 {
		 String objName                      = null;
		 NodeList nodeList                = null;
		 Node detaulNode                  = null;
		 Node detailNode                  = null;
		 nodeList = node.getChildNodes();
		 NamedNodeMap attrMap      =node.getAttributes();
		 objName = attrMap.getNamedItem("objName").getNodeValue();
		return ("w_" + objName);
	 }
 }
