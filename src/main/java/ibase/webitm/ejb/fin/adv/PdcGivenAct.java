/*
 * Serves the Voucher action in two stages, each with its own connection. First, actionHandler
 * parses the header XML, and actionVoucher lists the MISC_PAYABLES rows for the header's site,
 * currency and sundry party whose open balance exceeds PDC_AMOUNT. These come back as Detail
 * elements ordered by due date. Second, actionHandlerTransform parses the user's selected rows,
 * and voucherTransform re-reads each chosen TRAN_ID to build output rows. Each row carries the
 * remaining amount, the base-currency amount and the currency description. checkNull turns nulls
 * and the strings null or undefined into empty trimmed text.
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

@Stateless
public class PdcGivenAct extends ActionHandlerEJB implements PdcGivenActLocal,PdcGivenActRemote
{
	@Override
	public String actionHandler() throws RemoteException, ITMException {
		// The no-argument form does nothing and returns an empty string.
		return "";
	}

	@Override
	public String actionHandler(String actionType,String xmlString,String objContext,String xtraParams) throws RemoteException, ITMException {

		Document dom = null;
		String resString = null;
		try {

			BaseLogger.log("3", getUserInfo(), null, "actionType[" + actionType + "]");
			E12GenericUtility genericUtility = new E12GenericUtility();
			// Only the Voucher action type is handled; any other type returns null. A null
			// actionType throws here and is rethrown as ITMException.
			if (actionType.equalsIgnoreCase("Voucher")) {
				if (xmlString != null && xmlString.trim().length() != 0) {
					BaseLogger.log("3", getUserInfo(), null, "XML String :" + xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				// When xmlString is blank, dom stays null and is still passed on. Reading header
				// columns then depends on how getColumnValue treats a null document.
				resString = actionVoucher(dom, objContext, xtraParams);

			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception :PdcGivenAct :actionHandler(String xmlString):"
					+ e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null, "returning from PdcGivenAct actionHandler:" + resString);
		return resString;
	}
	
	public String actionHandlerTransform(String actionType, String xmlString, String xmlString1, String objContext,String xtraParams, String selDataStr) throws RemoteException, ITMException {
		BaseLogger.log("3", getUserInfo(), null, "PdcGivenAct actionHandlerTransform is calling.............");
		Document dom = null;
		Document dom1 = null;
		Document selDataDom = null;
		String retString = null;

		try {
			E12GenericUtility genericUtility = new E12GenericUtility();
			if (xmlString != null && xmlString.trim().length() != 0) {
				dom = genericUtility.parseString(xmlString);
			}
			if (xmlString1 != null && xmlString1.trim().length() != 0) {
				dom1 = genericUtility.parseString(xmlString1);
			}
			if (selDataStr != null && selDataStr.length() > 0) {
				selDataDom = genericUtility.parseString(selDataStr);
			}
			BaseLogger.log("3", getUserInfo(), null, "~~~~~actionType:[" + actionType + "]");
			BaseLogger.log("3", getUserInfo(), null, "~~~~~xmlString :[" + xmlString
					+ "]\n xmlString1 :[" + xmlString1+ "]");
			
			BaseLogger.log("3", getUserInfo(), null, "~~~~~selDataStr :[" + selDataStr + "]");
			if (actionType.equalsIgnoreCase("Voucher")) {
				// voucherTransform builds its rows from selDataDom, the parsed Detail list of rows
				// the user selected.
				retString = voucherTransform(dom, dom1, objContext, xtraParams, selDataDom);
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,
					"Exception :PdcGivenAct :actionHandlerTransform(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null, "returning String from PdcGivenAct : actionHandlerTransform:[" + retString + "]");
		return retString;
	}
	private String actionVoucher(Document dom,String objContext,String xtraParams) throws RemoteException,ITMException {

		BaseLogger.log("3", getUserInfo(), null,"\n***********!!!!!!!!In PDC Given Action ................");
		int rowCnt = 0;
		String siteCode = "",currCode = "",sundryCode = "",sundryType = "";
		String sql = "",errCode = "",errString="";
		double peindingQty = 0;
		String tranID = "";
		ResultSet rs = null;
		Connection conn = null;
		SimpleDateFormat sdf = null;
		PreparedStatement pstmt = null;
		ITMDBAccessEJB itmDBAccessEJB = null;
		E12GenericUtility genericUtility = null;
		
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		try {
			itmDBAccessEJB = new ITMDBAccessEJB();
			genericUtility = new E12GenericUtility();
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			 
			conn = getConnection();
			tranID = checkNull(genericUtility.getColumnValue("tran_id", dom));
			siteCode = checkNull(genericUtility.getColumnValue("site_code", dom));
			currCode = checkNull(genericUtility.getColumnValue("curr_code", dom));
			sundryCode = checkNull(genericUtility.getColumnValue("sundry_code", dom));
			sundryType = checkNull(genericUtility.getColumnValue("sundry_type", dom));
			BaseLogger.log("3", getUserInfo(), null,"tranID[" + tranID + "]siteCode[" + siteCode + "]currCode["+ currCode + "]sundryCode[" + sundryCode + "]");
			
			// A row qualifies when its balance TOT_AMT - ADJ_AMT is non-zero and its absolute
			// value exceeds the absolute PDC_AMOUNT, with null counted as 0. For example, TOT_AMT
			// 1000, ADJ_AMT 400 and PDC_AMOUNT 500 give 600 > 500, so the row qualifies; with
			// PDC_AMOUNT 600 it does not.
			sql = 	"SELECT COUNT(*) AS ROWCNT FROM MISC_PAYABLES WHERE SITE_CODE = ?  AND CURR_CODE = ?  AND SUNDRY_TYPE = ?  " +
					"AND SUNDRY_CODE = ?  AND ABS(TOT_AMT - ADJ_AMT) > 0  AND ABS(TOT_AMT - ADJ_AMT) > ABS(case when PDC_AMOUNT is null then 0 else " +
					"PDC_AMOUNT end)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, siteCode);
			pstmt.setString(2, currCode);
			pstmt.setString(3, sundryType);
			pstmt.setString(4, sundryCode);
			rs = pstmt.executeQuery();
			if (rs.next()){
				rowCnt = rs.getInt("ROWCNT");
			}
			pstmt.close();pstmt = null;
			rs.close(); rs = null;
			// With no qualifying row, the NORECFOUND message text is returned instead of XML, and
			// the connection is closed before the early return.
			if (rowCnt == 0){
				errCode = "NORECFOUND";
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
				sql = "";
				conn.close();
				conn=null;
				return errString;
			}
			// Uses the same filter as the count query, but binds currency before site to match the
			// WHERE order. Rows come back by due date, earliest first, and FN_SUNDRY_NAME supplies
			// the party name.
			sql = 	"SELECT TRAN_ID,  TRAN_SER, TRAN_DATE, BILL_NO, BILL_DATE, CURR_CODE, SUNDRY_CODE, TOT_AMT, ADJ_AMT, " +
					"SUNDRY_TYPE, REF_NO, REF_DATE, DUE_DATE, HOLD_AMT, "
					+"FN_SUNDRY_NAME(SUNDRY_TYPE,SUNDRY_CODE,'')as SUNDRY_NAME "+
			        " FROM MISC_PAYABLES  WHERE  CURR_CODE = ?  AND SITE_CODE = ?  AND SUNDRY_TYPE = ?  AND SUNDRY_CODE = ? " +
			        " AND ABS(TOT_AMT - ADJ_AMT) > 0  AND ABS(TOT_AMT - ADJ_AMT) > ABS(case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end) " +
			        " ORDER BY DUE_DATE";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, currCode);
			pstmt.setString(2, siteCode);
			pstmt.setString(3, sundryType);
			pstmt.setString(4, sundryCode);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				
				// The pending amount is TOT_AMT minus ADJ_AMT without subtracting PDC_AMOUNT,
				// unlike AMOUNT in voucherTransform. For example, 1000 - 400 gives 600.0.
				peindingQty = rs.getDouble("TOT_AMT") - rs.getDouble("ADJ_AMT");
				 
				// Each value is wrapped in CDATA. Dates use the application date format, and null
				// dates become empty text.
				valueXmlString.append("<Detail>\r\n");
				valueXmlString.append("<tran_ser>").append("<![CDATA[").append(checkNull(rs.getString("TRAN_SER"))).append("]]>").append("</tran_ser>\r\n");
				valueXmlString.append("<ref_no>").append("<![CDATA[").append(checkNull(rs.getString("REF_NO"))).append("]]>").append("</ref_no>\r\n");
				valueXmlString.append("<bill_no>").append("<![CDATA[").append(checkNull(rs.getString("BILL_NO"))).append("]]>").append("</bill_no>\r\n");
				valueXmlString.append("<bill_date>").append("<![CDATA[").append((rs.getTimestamp("BILL_DATE") == null) ? "" : sdf.format(rs.getTimestamp("BILL_DATE"))).append("]]>").append("</bill_date>\r\n");
				valueXmlString.append("<due_date>").append("<![CDATA[").append((rs.getTimestamp("DUE_DATE") == null) ? "" : sdf.format(rs.getTimestamp("DUE_DATE"))).append("]]>").append("</due_date>\r\n");
				valueXmlString.append("<sundry_type>").append("<![CDATA[").append(checkNull(rs.getString("SUNDRY_TYPE"))).append("]]>").append("</sundry_type>\r\n");
				valueXmlString.append("<sundry_code>").append("<![CDATA[").append(checkNull(rs.getString("SUNDRY_CODE"))).append("]]>").append("</sundry_code>\r\n");
				valueXmlString.append("<sundry_name>").append("<![CDATA[").append(checkNull(rs.getString("SUNDRY_NAME"))).append("]]>").append("</sundry_name>\r\n");
				// tot_amt keeps the column's own string form. pending_amt and hold_amt are doubles
				// printed in Java's format (600 becomes 600.0), and a NULL HOLD_AMT prints as 0.0
				// because getDouble returns 0 for SQL NULL.
				valueXmlString.append("<tot_amt>").append("<![CDATA[").append((rs.getString("TOT_AMT") == null) ? "" : rs.getString("TOT_AMT").trim()).append("]]>").append("</tot_amt>\r\n");
				valueXmlString.append("<pending_amt>").append("<![CDATA[").append(peindingQty).append("]]>").append("</pending_amt>\r\n");
				valueXmlString.append("<hold_amt>").append("<![CDATA[").append(rs.getDouble("HOLD_AMT")).append("]]>").append("</hold_amt>\r\n");
				valueXmlString.append("<curr_code>").append("<![CDATA[").append(checkNull(rs.getString("CURR_CODE"))).append("]]>").append("</curr_code>\r\n");
				valueXmlString.append("<tran_id>").append("<![CDATA[").append(checkNull(rs.getString("TRAN_ID"))).append("]]>").append("</tran_id>\r\n");
				// vouch_no repeats REF_NO, and vouch_date comes from REF_DATE.
				valueXmlString.append("<vouch_no>").append("<![CDATA[").append(checkNull(rs.getString("REF_NO"))).append("]]>").append("</vouch_no>\r\n");
				valueXmlString.append("<vouch_date>").append("<![CDATA[").append((rs.getTimestamp("REF_DATE") == null) ? "" : sdf.format(rs.getTimestamp("REF_DATE"))).append("]]>").append("</vouch_date>\r\n");
				valueXmlString.append("</Detail>\r\n");
			}
			pstmt.close(); pstmt = null;
			rs.close(); rs = null;
			// Root is closed only on the success path; on any exception the partial XML is
			// discarded and ITMException is thrown.
			valueXmlString.append("</Root>\r\n");

		} catch (SQLException se) {
			BaseLogger.log("3", getUserInfo(), null, "Exception : PdcGivenAct : actionVoucher:" + se.getMessage());
			se.printStackTrace();
			throw new ITMException(se);
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", getUserInfo(), null, "Exception :PdcGivenAct :actionVoucher :(Document dom)"	+ e.getMessage());
			throw new ITMException(e);
		}finally{
			try{
           	 conn.close(); conn = null;
            }catch(Exception e){
           		e.printStackTrace();
            }
		}
		
		return valueXmlString.toString();
	}
	
	private String voucherTransform(Document dom,Document dom1,String objContext,String xtraParams,Document selDataDom) throws ITMException {

		BaseLogger.log("3", getUserInfo(), null,"\n..............voucherTransform is calling.............");
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		Connection conn=null;
		PreparedStatement pstmt1 = null,pstmt2 = null;
		ResultSet rs = null;
		Node currDetail = null;
		NodeList detailList = null;
		String refNo = "",currCode = "",acctCode = "", sql = "",cctrCode = "",transSer = "",currDescr = "",tranId = "";
		Timestamp dueDate= null;
		double exchRate = 0,amount = 0,amountBc = 0;
		int noOfDetails = 0;
		SimpleDateFormat sdf = null;
		E12GenericUtility genericUtility = null;
		try {
			genericUtility = new E12GenericUtility();
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			conn=getConnection();
			// selDataDom must be non-null. Otherwise this line throws and the failure surfaces as
			// ITMException.
			detailList = selDataDom.getElementsByTagName("Detail");
			noOfDetails = detailList.getLength();
			// AMOUNT is the balance left after PDC_AMOUNT. For example, TOT_AMT 1000, ADJ_AMT 400
			// and PDC_AMOUNT 500 give 100.
			sql = 	"SELECT TRAN_SER, REF_NO, DUE_DATE, CURR_CODE, EXCH_RATE, (TOT_AMT - ADJ_AMT - (case when PDC_AMOUNT is null then 0 else " +
					"PDC_AMOUNT end) ) as AMOUNT, ACCT_CODE, CCTR_CODE FROM MISC_PAYABLES WHERE TRAN_ID = ? ";
			// Both statements are prepared once before the loop and rebound for each selected row.
			pstmt1 = conn.prepareStatement(sql);
			sql = 	"SELECT DESCR FROM CURRENCY WHERE CURR_CODE = ?"	;
			pstmt2 = conn.prepareStatement(sql);
			for (int ctr = 0; ctr < noOfDetails; ctr++) {
				currDetail = detailList.item(ctr);
				tranId = genericUtility.getColumnValueFromNode("tran_id", currDetail);
				BaseLogger.log("3", getUserInfo(), null, "tranId :"+ tranId);
				pstmt1.setString(1, tranId);
				rs = pstmt1.executeQuery();
				if (rs.next()) {
					transSer = checkNull(rs.getString("TRAN_SER"));
					refNo = checkNull(rs.getString("REF_NO"));
					dueDate = rs.getTimestamp("DUE_DATE");
					currCode = checkNull(rs.getString("CURR_CODE"));
					exchRate = rs.getDouble("EXCH_RATE");
					amount = rs.getDouble("AMOUNT");
					acctCode = checkNull(rs.getString("ACCT_CODE"));
					cctrCode = checkNull(rs.getString("CCTR_CODE"));
					// The base-currency amount is the remaining amount times the row's exchange
					// rate. For example, 100 × 82.5 gives 8250.0.
					amountBc = amount * exchRate;
					
				} else {
					// A selected tran_id with no MISC_PAYABLES row is skipped and produces no
					// Detail.
					rs.close();
					rs = null;
					continue;
				}
				rs.close();
				rs = null;
				// Reset on each row so that a currency with no CURRENCY row yields empty text
				// rather than the previous row's description.
				currDescr = "";
				pstmt2.setString(1, currCode);
				rs = pstmt2.executeQuery();
				if (rs.next()) {
					currDescr = checkNull(rs.getString("DESCR"));							
				}
				rs.close();
				rs = null;
				BaseLogger.log("3", getUserInfo(), null, "transSer[" + transSer + "]refNo[" + refNo + "]dueDate[" + dueDate + "]"
						+ "currCode[" + currCode + "][exchRate[" + exchRate + "]amount[" + amount + "]acctCode[" + acctCode + "]cctrCode["
						+ cctrCode + "]amountBc[" + amountBc + "]currDescr[" + currDescr + "]");
				valueXmlString.append("<Detail>");
				// isSrvCallOnChg is 1 on ref_ser, ref_no and amount, and 0 on every other field of
				// the row.
				valueXmlString.append("<ref_ser isSrvCallOnChg='1'>").append("<![CDATA[").append(transSer).append("]]>").append("</ref_ser>\r\n");
				valueXmlString.append("<ref_no isSrvCallOnChg='1'>").append("<![CDATA[").append(refNo).append("]]>").append("</ref_no>\r\n");
				valueXmlString.append("<due_date isSrvCallOnChg='0'>").append("<![CDATA[").append(dueDate == null ? "" : sdf.format(dueDate)).append("]]>").append("</due_date>\r\n");
				valueXmlString.append("<curr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(currCode).append("]]>").append("</curr_code>\r\n");
				valueXmlString.append("<exch_rate isSrvCallOnChg='0'>").append("<![CDATA[").append(exchRate).append("]]>").append("</exch_rate>\r\n");
				valueXmlString.append("<amount isSrvCallOnChg='1'>").append("<![CDATA[").append(amount).append("]]>").append("</amount>\r\n");
				valueXmlString.append("<amount__bc isSrvCallOnChg='0'>").append("<![CDATA[").append(amountBc).append("]]>").append("</amount__bc>\r\n");
				valueXmlString.append("<currency_descr isSrvCallOnChg='0'>").append("<![CDATA[").append(currDescr).append("]]>").append("</currency_descr>\r\n");
				valueXmlString.append("<acct_code isSrvCallOnChg='0'>").append("<![CDATA[").append(acctCode).append("]]>").append("</acct_code>\r\n");
				valueXmlString.append("<cctr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(cctrCode).append("]]>").append("</cctr_code>\r\n");
				valueXmlString.append("</Detail>");
			}
			pstmt1.close();pstmt1 = null;
			pstmt2.close();pstmt2 = null;
			valueXmlString.append("</Root>");
		} catch (SQLException s) {
			BaseLogger.log("3", getUserInfo(), null,"SQLException :PdcGivenAct :voucherTransform:" + s.getMessage() + ":");
			s.printStackTrace();
			throw new ITMException(s);

		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,"Exception :PdcGivenAct :voucherTransform:" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}finally{
			try{
				// Closes whatever is still open when an exception interrupted the loop before the
				// normal closes.
				if (rs != null) { rs.close(); rs = null; }
				if (pstmt1 != null) { pstmt1.close(); pstmt1 = null; }
				if (pstmt2 != null) { pstmt2.close(); pstmt2 = null; }
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
           	 BaseLogger.log("3", getUserInfo(), null, "Closing Connection.....");
           	 conn.close(); conn = null;
            }catch(Exception e){
           		e.printStackTrace();
            }
		}
		
		return valueXmlString.toString();
	}
	
	/**
	 * Returns empty text for null and for the literal strings null or undefined in any case;
	 * anything else comes back trimmed. For example, " A01 " gives "A01" and "NULL" gives "".
	 */
	public static String checkNull(String input) {
		if (input == null || "null".equalsIgnoreCase(input) ||  "undefined".equalsIgnoreCase(input)) {
			input = "";
		}
		return input.trim();
	}
}
