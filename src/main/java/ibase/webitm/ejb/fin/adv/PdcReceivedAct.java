/*
 * Serves a two-step voucher pick list for a form from a stateless bean. For the "Voucher" action,
 * actionHandler parses the form XML and actionVoucher lists the customer's receivables whose open
 * balance still exceeds any recorded PDC_AMOUNT, as Detail rows sorted by due date.
 * actionHandlerTransform then takes the rows the user picked, and voucherTransform re-reads each
 * one by tran_id to build line values with amount, base-currency amount and currency description.
 * Neither step keeps state between calls: each worker opens its own connection and closes it in
 * finally. checkNull normalises the strings read from the XML and the database.
 */
package ibase.webitm.ejb.fin.adv;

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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The bean declares no fields, so every call builds its own utility objects and connection, and
 * instances can be pooled freely.
 */
@Stateless
public class PdcReceivedAct extends ActionHandlerEJB implements PdcReceivedActLocal, PdcReceivedActRemote
{

	/**
	 * No default action; returns an empty string
	 */
    public String actionHandler() throws RemoteException, ITMException
    {
        return "";
    }
    /**
     * The function returns the VALUESXML for populating Voucher Select Dialog
     * @param actionType, type of Action
     * @param xmlString, XMLString
     * @param objContext, Object Context
     * @param xtraParams, Xtra Parameter
     * @return valueXmlString, Called actionVoucher function
     */
    public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException, ITMException
    {
        Document dom = null;
        String resString = null;
        try
        {
            E12GenericUtility genericUtility = new E12GenericUtility();
            // actionType is matched ignoring case; any other value skips the work and returns
            // null, and a null actionType throws and is wrapped as an ITMException.
            if (actionType.equalsIgnoreCase("Voucher"))
            {
                // A null or blank xmlString skips parsing, so actionVoucher is then called with a
                // null document.
                if (xmlString != null && xmlString.trim().length() != 0)
                {
                	BaseLogger.log("3", getUserInfo(), null, "XML String :" +xmlString);
                    dom = genericUtility.parseString(xmlString);
                }
                resString = actionVoucher(dom, objContext, xtraParams);
            } 
        }
        catch (Exception e)
        {
        	BaseLogger.log("3", getUserInfo(), null, "Exception :PdcReceivedAct :actionHandler(String xmlString):"+ e.getMessage()+ ":");
            e.printStackTrace();
            // Failures already wrapped by actionVoucher are wrapped again here, so callers may see
            // an ITMException whose cause is another ITMException.
            throw new ITMException(e);
        }
        BaseLogger.log("3", getUserInfo(), null, "returning from PdcReceivedAct actionHandler:" + resString);
        return resString;
    }

    /**
     * Transformer method for the selected voucher rows
     */
    public String actionHandlerTransform(String actionType, String xmlString,  String xmlString1, String objContext, String xtraParams,String selDataStr)throws RemoteException, ITMException
    {
    	BaseLogger.log("3", getUserInfo(), null, "PdcReceivedAct actionHandlerTransform is calling.............");
        Document dom = null;
        Document dom1 = null;
        Document selDataDom = null;
        String retString = null;
        try
        {
            E12GenericUtility genericUtility = new E12GenericUtility();
            if (xmlString != null && xmlString.trim().length() != 0)
            {
                dom = genericUtility.parseString(xmlString);
            }
            if (xmlString1 != null && xmlString1.trim().length() != 0)
            {
                dom1 = genericUtility.parseString(xmlString1);
            }
            // selDataStr is checked for length but not trimmed; for "Voucher" it must hold the
            // selected rows, because voucherTransform reads Detail nodes from selDataDom without a
            // null check.
            if (selDataStr != null && selDataStr.length() > 0)
            {
                selDataDom = genericUtility.parseString(selDataStr);
            }
            
            BaseLogger.log("3", getUserInfo(), null, "~~~~~actionType:["+actionType+"]");
            BaseLogger.log("3", getUserInfo(), null, "~~~~~xmlString :["+xmlString+"]\n xmlString1 :["+xmlString1+"]");
            BaseLogger.log("3", getUserInfo(), null, "~~~~~selDataStr:["+selDataStr+"]");
            if (actionType.equalsIgnoreCase("Voucher"))
            {
                retString = voucherTransform(dom, dom1, objContext, xtraParams,selDataDom);
            }
        }
        catch (Exception e)
        {
        	BaseLogger.log("3", getUserInfo(), null, "Exception :PdcReceivedAct :actionHandlerTransform(String xmlString):"+ e.getMessage()+ ":");
            e.printStackTrace();
            throw new ITMException(e);
        }
        return retString;
    }
    
    /**
     * The function returns the VALUESXML for populating Voucher Select Dialog
     * @param dom, Document object
     * @param objContext, Object Context
     * @param xtraParams, Xtra Parameter
     * @return valueXmlString, XML String
     */
    private String actionVoucher(Document dom, String objContext, String xtraParams) throws RemoteException, ITMException
    {
    	
      BaseLogger.log("3", getUserInfo(), null, "\n***********!!!!!!!!In PDC Received Action ................");
       
        int rowCnt = 0;
        String siteCode = "", currCode = "", sundryCode = "", sql = "", errCode = "", errString = "", tranID ="";
        ResultSet rs = null;
        Connection conn = null;
        SimpleDateFormat sdf = null;
        PreparedStatement pstmt  = null;
        ITMDBAccessEJB itmDBAccessEJB = null;
        E12GenericUtility genericUtility = null;
        StringBuffer valueXmlString = new StringBuffer(
                                "<?xml version=\"1.0\"?>\r\n"
                                + "<Root>\r\n");
        try
        {
        	itmDBAccessEJB = new ITMDBAccessEJB();
        	genericUtility = new E12GenericUtility();
        	// One formatter built from the application date format renders every date column, so
        	// the dialog shows dates in the same pattern the form uses.
        	sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
            conn = getConnection();
            tranID = checkNull(genericUtility.getColumnValue("tran_id",dom)); 
            siteCode = checkNull(genericUtility.getColumnValue("site_code",dom)); 
            currCode = checkNull(genericUtility.getColumnValue("curr_code",dom)); 
            // sundry_code from the form is the value bound to CUST_CODE in both queries below.
            sundryCode = checkNull(genericUtility.getColumnValue("sundry_code",dom)); 
            BaseLogger.log("3", getUserInfo(), null, "tranID["+tranID+"]siteCode["+siteCode+"]currCode["+currCode+"]sundryCode["+sundryCode+"]");
            
            // A row qualifies when its open balance TOT_AMT - ADJ_AMT is non-zero and its absolute
            // value exceeds the absolute PDC_AMOUNT, with a null PDC_AMOUNT counting as 0. For
            // example, TOT 1000 and ADJ 400 leave 600: with PDC 600 the row is excluded (600 > 600
            // is false), and with PDC 500 it is included.
            sql  = "SELECT COUNT(*) AS ROWCNT FROM RECEIVABLES "
                 + "WHERE SITE_CODE = ? AND CURR_CODE = ? AND CUST_CODE = ? AND ABS(TOT_AMT - ADJ_AMT) > 0  "
                 + " AND ABS(TOT_AMT - ADJ_AMT) > ABS(case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end) ";
            pstmt  = conn.prepareStatement(sql);
            // Bind order here is site, currency, customer, matching this query's placeholders; the
            // next query binds currency first, so the two orders must not be swapped.
            pstmt.setString(1,siteCode);
            pstmt.setString(2,currCode);
            pstmt.setString(3,sundryCode);
            rs = pstmt.executeQuery();
            if(rs.next())
            {
            	rowCnt = rs.getInt("ROWCNT");
            }
           
           // The first statement and result set are closed before the variables are reused for the
           // listing query, so they are not left open.
           pstmt.close();
           pstmt = null;
           rs.close();
           rs = null;
           
           
           // With no qualifying rows the caller receives the NORECFOUND error string from
           // getErrorString instead of a Root document, and the listing query never runs.
           if(rowCnt == 0)
           {
        	   errCode = "NORECFOUND";
        	   errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
        	   conn.close();
        	   conn = null;
        	   return errString;
           }
            
            // Uses the same filter as the count, so the rows listed match the count just checked;
            // ORDER BY DUE_DATE puts the earliest due receivable first.
            sql  = "SELECT TRAN_ID, TRAN_SER, TRAN_DATE, CURR_CODE, TOT_AMT, ADJ_AMT, REF_NO, REF_DATE, DUE_DATE  FROM RECEIVABLES "
                 + "WHERE CURR_CODE = ? AND SITE_CODE = ? AND CUST_CODE = ? AND ABS(TOT_AMT - ADJ_AMT) > 0  "
                 + " AND ABS(TOT_AMT - ADJ_AMT) > ABS(case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end)  ORDER BY DUE_DATE";
            pstmt  = conn.prepareStatement(sql);
            pstmt.setString(1,currCode);
            pstmt.setString(2,siteCode);
            pstmt.setString(3,sundryCode);
            rs = pstmt.executeQuery();
            // Each receivable becomes one Detail element, with values inside CDATA so characters
            // such as & or < need no escaping.
            while(rs.next())
            {
            	valueXmlString.append("<Detail>\r\n");
            	valueXmlString.append("<tran_id>").append("<![CDATA[").append(checkNull(rs.getString("TRAN_ID"))).append("]]>").append("</tran_id>\r\n");
            	valueXmlString.append("<ref_no>").append("<![CDATA[").append(checkNull(rs.getString("REF_NO"))).append("]]>").append("</ref_no>\r\n"); 
            	valueXmlString.append("<tran_ser>").append("<![CDATA[").append(checkNull(rs.getString("TRAN_SER"))).append("]]>").append("</tran_ser>\r\n");
            	// A null date becomes an empty element rather than the text "null"; the amounts
            	// are taken as the driver's string form and trimmed, not reformatted.
            	valueXmlString.append("<tran_date>").append("<![CDATA[").append(rs.getTimestamp("TRAN_DATE")==null?"":sdf.format(rs.getTimestamp("TRAN_DATE"))).append("]]>").append("</tran_date>\r\n");
            	valueXmlString.append("<tot_amt>").append("<![CDATA[").append(rs.getString("TOT_AMT")==null?"":rs.getString("TOT_AMT").trim()).append("]]>").append("</tot_amt>\r\n");
            	valueXmlString.append("<adj_amt>").append("<![CDATA[").append(rs.getString("ADJ_AMT")==null?"":rs.getString("ADJ_AMT").trim()).append("]]>").append("</adj_amt>\r\n");
            	valueXmlString.append("<curr_code>").append("<![CDATA[").append(checkNull(rs.getString("CURR_CODE"))).append("]]>").append("</curr_code>\r\n");
            	valueXmlString.append("<ref_date>").append("<![CDATA[").append(rs.getTimestamp("REF_DATE")==null?"":sdf.format(rs.getTimestamp("REF_DATE"))).append("]]>").append("</ref_date>\r\n");
            	valueXmlString.append("<due_date>").append("<![CDATA[").append(rs.getTimestamp("DUE_DATE")==null?"":sdf.format(rs.getTimestamp("DUE_DATE"))).append("]]>").append("</due_date>\r\n");
            	valueXmlString.append("</Detail>\r\n");
            }
            pstmt.close();
            pstmt = null;
            rs.close();
            rs = null;
            // The closing Root tag is added only when the listing completes; on an exception the
            // partial buffer is discarded.
            valueXmlString.append("</Root>\r\n");

        }
        catch (SQLException se)
        {
        	BaseLogger.log("3", getUserInfo(), null, "Exception : PdcReceivedAct : actionVoucher:"+ se.getMessage());
            se.printStackTrace();
            throw new ITMException(se);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            BaseLogger.log("3", getUserInfo(), null, "Exception :PdcReceivedAct :actionVoucher :(Document dom)"+ e.getMessage());
            throw new ITMException(e);
        }
        finally
        {
        	// Result set and statement are closed here only when an exception skipped the normal
        	// close; connection cleanup sits in its own try so a close failure there cannot stop
        	// it.
        	try
            {
                if (rs != null) { rs.close(); rs = null; }
                if (pstmt != null) { pstmt.close(); pstmt = null; }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        	try
            {
                conn.close();
                conn = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        BaseLogger.log("3", getUserInfo(), null, "valueXmlString.toString() " + valueXmlString.toString());
      
        return valueXmlString.toString();
    }

    /**
     * Method to build the detail values for each selected voucher row
     * @param dom, Document Object
     * @param dom1, Document Object
     * @param objContext, Object Context
     * @param xtraParams, Xtra Parameter
     * @param selDataDom, Selected data Document
     * @return valueXmlString, XML String
     */
    private String voucherTransform(Document dom, Document dom1, String objContext, String xtraParams,Document selDataDom) throws ITMException
    {
    	BaseLogger.log("3", getUserInfo(), null, "\n..............voucherTransform is calling.............");
        StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n" + "<Root>\r\n");
        Connection conn = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;
        Node currDetail = null;
        String refNo = "", currCode = "", acctCode = "", sql = "", cctrCode = "", transSer = "", currDescr = "", tranId = "";
        Timestamp dueDate = null,refDate=null;
        double exchRate = 0.0, amount = 0.0, amountBc = 0.0;
        SimpleDateFormat sdf = null;
        E12GenericUtility genericUtility = null;
        try
        {
        	genericUtility = new E12GenericUtility();
        	sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
            conn = getConnection();
            
            // Each Detail element of the selection document is one picked row and must carry a
            // tran_id child.
            NodeList detailList = selDataDom.getElementsByTagName("Detail");
            int noOfDetails = detailList.getLength();
            // AMOUNT is the full open balance TOT_AMT - ADJ_AMT, not reduced by PDC_AMOUNT. Both
            // statements are prepared once, before the loop, and re-executed for each row with a
            // new parameter.
            sql = "SELECT TRAN_SER, REF_NO, DUE_DATE, CURR_CODE, EXCH_RATE, TOT_AMT - ADJ_AMT AS AMOUNT, "
                    + "ACCT_CODE, CCTR_CODE, REF_DATE FROM RECEIVABLES WHERE TRAN_ID = ?";
            pstmt1 = conn.prepareStatement(sql);
            
           
            sql = "SELECT DESCR FROM CURRENCY WHERE CURR_CODE = ?";
            pstmt2 = conn.prepareStatement(sql);
            for (int ctr = 0; ctr < noOfDetails; ctr++)
            {
                currDetail = detailList.item(ctr);
                tranId = genericUtility.getColumnValueFromNode("tran_id", currDetail);
                BaseLogger.log("3", getUserInfo(), null, "tranId :"+ tranId);
                // All per-row values are reset, so a tran_id with no matching receivable yields
                // empty strings and zeros instead of the previous row's data.
                transSer = ""; refNo = ""; dueDate = null; currCode = ""; exchRate = 0.0; amount = 0.0;
                acctCode = ""; cctrCode = ""; refDate = null; amountBc = 0.0; currDescr = "";

                pstmt1.setString(1, tranId);
                rs = pstmt1.executeQuery();
                // Only the first matching row is read, so TRAN_ID is expected to identify a single
                // receivable.
                if (rs.next())
                {
                    transSer = checkNull(rs.getString("TRAN_SER"));
                    refNo = checkNull(rs.getString("REF_NO"));
                    dueDate = rs.getTimestamp("DUE_DATE");
                    currCode = checkNull(rs.getString("CURR_CODE"));
                    exchRate = rs.getDouble("EXCH_RATE");
                    amount = rs.getDouble("AMOUNT");
                    acctCode = checkNull(rs.getString("ACCT_CODE"));
                    cctrCode = checkNull(rs.getString("CCTR_CODE"));
                    refDate = rs.getTimestamp("REF_DATE");
                    // Base-currency amount is amount times rate: an open 250.0 at rate 1.5 gives
                    // 375.0; with no matching row both are 0.0, giving 0.0.
                    amountBc = amount * exchRate;
                }
                // Closing each result set before the next execute keeps only one cursor open per
                // statement during the loop.
                rs.close();
                rs = null;

                pstmt2.setString(1, currCode);
                rs = pstmt2.executeQuery();
                if (rs.next())
                {
                    // When no CURRENCY row matches currCode, currDescr keeps the empty value set
                    // at the top of the loop.
                    currDescr = checkNull(rs.getString("DESCR"));
                }
                rs.close();
                rs = null;

                BaseLogger.log("3", getUserInfo(), null, "transSer[" + transSer + "]refNo[" + refNo + "]dueDate[" + dueDate + "]currCode[" + currCode
                        + "][exchRate[" + exchRate + "]amount[" + amount + "]acctCode[" + acctCode + "]cctrCode[" + cctrCode + "]amountBc[" + amountBc
                        + "]currDescr[" + currDescr + "]");

                // ref_ser is filled from TRAN_SER; ref_ser, ref_no and amount carry
                // isSrvCallOnChg='1', and every other field carries '0'.
                valueXmlString.append("<Detail>");
                valueXmlString.append("<ref_ser isSrvCallOnChg='1'>").append("<![CDATA[").append(transSer).append("]]>").append("</ref_ser>\r\n");
                valueXmlString.append("<ref_no isSrvCallOnChg='1'>").append("<![CDATA[").append(refNo).append("]]>").append("</ref_no>\r\n");
                valueXmlString.append("<due_date isSrvCallOnChg='0'>").append("<![CDATA[").append(dueDate == null ? "" : sdf.format(dueDate)).append("]]>").append("</due_date>\r\n");
                valueXmlString.append("<curr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(currCode).append("]]>").append("</curr_code>\r\n");
                // Doubles are appended through Double.toString, so values print like 1.5 or 375.0,
                // and very large or very small values switch to exponent form such as 1.0E7.
                valueXmlString.append("<exch_rate isSrvCallOnChg='0'>").append("<![CDATA[").append(exchRate).append("]]>").append("</exch_rate>\r\n");
                valueXmlString.append("<amount isSrvCallOnChg='1'>").append("<![CDATA[").append(amount).append("]]>").append("</amount>\r\n");
                valueXmlString.append("<amount__bc isSrvCallOnChg='0'>").append("<![CDATA[").append(amountBc).append("]]>").append("</amount__bc>\r\n");
                valueXmlString.append("<currency_descr isSrvCallOnChg='0'>").append("<![CDATA[").append(currDescr).append("]]>").append("</currency_descr>\r\n");
                valueXmlString.append("<acct_code isSrvCallOnChg='0'>").append("<![CDATA[").append(acctCode).append("]]>").append("</acct_code>\r\n");
                valueXmlString.append("<cctr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(cctrCode).append("]]>").append("</cctr_code>\r\n");
                valueXmlString.append("<ref_date isSrvCallOnChg='0'>").append("<![CDATA[").append(refDate == null ? "" : sdf.format(refDate)).append("]]>").append("</ref_date>\r\n");
                valueXmlString.append("</Detail>");
            }
            pstmt1.close();
            pstmt1 = null;
            pstmt2.close();
            pstmt2 = null;
            // The closing Root tag is added only after every selected row has been written.
            valueXmlString.append("</Root>");
        }
        catch (SQLException s)
        {
        	BaseLogger.log("3", getUserInfo(), null, "SQLException :PdcReceivedAct :voucherTransform:" + s.getMessage() + ":");
            s.printStackTrace();
            throw new ITMException(s);
        }
        catch (Exception e)
        {
        	BaseLogger.log("3", getUserInfo(), null, "Exception :PdcReceivedAct :voucherTransform:" + e.getMessage() + ":");
            e.printStackTrace();
            throw new ITMException(e);
        }
        finally
        {
            // Closes whatever is still open after an exception; pstmt1 and pstmt2 are null here
            // after a normal run, so they are not closed twice.
            try
            {
                if (rs != null) { rs.close(); rs = null; }
                if (pstmt1 != null) { pstmt1.close(); pstmt1 = null; }
                if (pstmt2 != null) { pstmt2.close(); pstmt2 = null; }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
            	BaseLogger.log("3", getUserInfo(), null, "Closing Connection.....");
                conn.close();
                conn = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return valueXmlString.toString();
    }
    /**
     * Case-insensitively treats null, "null" and "undefined" as empty, and otherwise returns the
     * value trimmed; for example " NULL " is not matched and comes back as "NULL", while " AB12 "
     * comes back as "AB12".
     */
    public static String checkNull(String input)
    {
        if (input == null)
        {
            input = "";
        }
        else if ("null".equalsIgnoreCase(input))
        {
            input = "";
        }
        else if ("undefined".equalsIgnoreCase(input))
        {
            input = "";
        }
        return input.trim();
    }
}
