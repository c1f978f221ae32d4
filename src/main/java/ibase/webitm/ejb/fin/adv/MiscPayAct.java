/*
 * Two kinds of header-driven lookup over the MISC_PAYABLES table are answered here, and each
 * answer is returned as an XML string made of Detail rows inside a Root element. The "Voucher"
 * action lists the open payables for a party's group, and the "AllRec" action lists reference
 * numbers that match a prefix. actionHandlerTransform takes the rows a user selected, together
 * with a payment header, and builds payment detail rows: amounts, the exchange difference, bank
 * charges worked out by slab, the payable place, the station code and the tax fields. payableAt,
 * stanDrawn and bankChargesCalc each open and close their own connection. They are called once per
 * selected row while voucherTransform still holds its own connection, so several connections are
 * open at the same time. The one field, decimalFormat, is shared state and is assigned again at
 * the start of each method that uses it.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.dis.DistCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless session bean. The container may reuse one instance across calls, so nothing here
 * relies on field values left over from an earlier call.
 */
@Stateless 
public class MiscPayAct extends ActionHandlerEJB implements MiscPayActLocal, MiscPayActRemote 
{
	/**
	 * Pattern "#.###" keeps at most three decimals and drops trailing zeros, for example 600.0
	 * gives "600", 3.14159 gives "3.142" and 10000000.0 gives "10000000". It stays null until
	 * actionVoucher or voucherTransform assigns it.
	 */
	DecimalFormat decimalFormat = null;

	/**
	 * The no-argument form does no work and returns an empty string.
	 */
	public String actionHandler() throws RemoteException, ITMException 
	{
		return "";
	}

	/**
	 * The action type is matched ignoring case. "Voucher" goes to actionVoucher and "AllRec" goes
	 * to actionAllRecords. Any other type leaves resString null, and null is returned. A null
	 * actionType throws a NullPointerException, which the catch below wraps.
	 */
	public String actionHandler(String actionType, String xmlString, String objContext, String xtraParams) throws RemoteException,ITMException 
	{
		Document dom = null;
		String resString = null;
		try 
		{
			E12GenericUtility genericUtility = new E12GenericUtility();

			if (actionType.equalsIgnoreCase("Voucher")) 
			{
				// A null or blank XML string leaves dom null, and that null document is still
				// passed to the action method.
				if (xmlString != null && xmlString.trim().length() != 0) 
				{
					BaseLogger.log("3", getUserInfo(), null, "XML String :" + xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				resString = actionVoucher(dom, objContext, xtraParams);
			}
			if (actionType.equalsIgnoreCase("AllRec")) 
			{
				if (xmlString != null && xmlString.trim().length() != 0) 
				{
					BaseLogger.log("3", getUserInfo(), null, "XML String :" + xmlString);
					dom = genericUtility.parseString(xmlString);
				}
				resString = actionAllRecords(dom, objContext, xtraParams);
			}
		} 
		catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception :MiscPay :actionHandler(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			// Every failure, including an ITMException raised further down, reaches the caller
			// wrapped in a new ITMException.
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null,"returning from actionVoucher actionHandler" + resString);
		return resString;
	}

	/**
	 * actionHandlerTransform
	 * @param String actionType
	 * @param String xmlString
	 * @param String xmlString1
	 * @param String objContext
	 * @param String xtraParams
	 * @param String selDataStr
	 * @throws 	ITMException
	 * @return  String
	 */
	public String actionHandlerTransform(String actionType, String xmlString, String xmlString1, String objContext, String xtraParams, String selDataStr) throws RemoteException, ITMException 
	{
		
		// The header document comes from xmlString1, and the rows the user picked come from
		// selDataStr. voucherTransform reads only those two documents and the context strings. It
		// does not use the document parsed from xmlString.
		BaseLogger.log("3", getUserInfo(), null, "actionHandlerTransform is calling.............");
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
			if(xmlString1 != null && xmlString1.trim().length() !=0)
			{
				dom1 = genericUtility.parseString(xmlString1); 
			}
			// Unlike the two checks above, this one does not trim, so a string of only spaces is
			// still handed to the parser.
			if(selDataStr != null && selDataStr.length() > 0)
			{
				selDataDom = genericUtility.parseString(selDataStr);
			}
			BaseLogger.log("3", getUserInfo(), null, "!!!!actionType:" + actionType + ":" );
			BaseLogger.log("3", getUserInfo(), null, "!!!!xmlString :" + xmlString + "\n xmlString1 :" + xmlString1 );
			BaseLogger.log("3", getUserInfo(), null, "!!!!!selDataStr :" + selDataStr );


			// Only "Voucher" produces output, and other types return null. If selDataStr was null
			// or empty, selDataDom stays null and voucherTransform fails when it asks for its
			// Detail nodes. That failure comes back as an ITMException.
			if (actionType.equalsIgnoreCase("Voucher")) 
			{
				retString = voucherTransform(dom, dom1, objContext, xtraParams, selDataDom);
			}
		}catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception :actionVoucher :actionHandlerTransform(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		BaseLogger.log("3", getUserInfo(), null,"returning String from actionVoucher : actionHandlerTransform" + retString);
		return retString;
	}

	/**
	 * actionVoucher 
	 * @param  Document dom
	 * @param  String objContext
	 * @param  String xtraParams
	 * @return String
	 * @throws ITMException
	 */

	private String actionVoucher(Document dom, String objContext, String xtraParams) throws RemoteException, ITMException 
	{
		// The method reads the pay type, site, currency and party from the header. It first checks
		// that the exact party has at least one open payable, and it returns a VTNOPAYBL error
		// string if there is none. It then widens the search to every party in the same group and
		// returns those payables as Detail rows.
		BaseLogger.log("3", getUserInfo(), null, "\n  in actionVoucher............");
		String siteCode = "";
		String currCode = "";
		String sundryCode = "";
		String sundryType = "";
		// The XML prolog and the Root element are started at the beginning. On the no-payable path
		// the error string is returned instead, and this buffer is thrown away.
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		String sql1 = "";
		String sql2 = "";
		String sql3 = "";
		String sql4 = "";
		String errCode = "";
		String sundryCondition = "";
		// value bound to the placeholder in sundryCondition
		String sundryParam = null;
		String filterStr = "";
		String grpCode = "";
		String errString = "";
		String tranID = "";
		int rowCnt = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		String paymentType = null;
		java.sql.Date vouchDate = null;
		java.sql.Date tranDate = null;   
		java.sql.Date billDate = null;
		String vouchDate1 ="";
		String tranDate1 = "";
		String billDate1 = "";
		String pendingQtyStr = "";

		E12GenericUtility genericUtility = new E12GenericUtility();

		ConnDriver connDriver = new ConnDriver();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		try 
		{
			decimalFormat = new DecimalFormat("#.###");
			conn = getConnection();

			paymentType = genericUtility.getColumnValue("pay_type",dom);
			tranID = genericUtility.getColumnValue("tran_id",dom);

			// The pay type is compared ignoring case. For pay type P the site comes from
			// site_code__bill, and for any other value, including null, it comes from site_code.
			if("P".equalsIgnoreCase(paymentType))
			{
				siteCode = genericUtility.getColumnValue("site_code__bill",dom);
			}
			else
			{
				siteCode = genericUtility.getColumnValue("site_code",dom);
			}
			currCode = genericUtility.getColumnValue("curr_code",dom);
			sundryCode = genericUtility.getColumnValue("sundry_code",dom);
			sundryType = genericUtility.getColumnValue("sundry_type",dom);

			// Only the first character of the sundry type drives the switch below. An empty
			// sundry_type throws StringIndexOutOfBoundsException and a null one throws
			// NullPointerException, and the outer catch turns either into an ITMException.
			char sundryType1 = sundryType.charAt(0);

			// A payable is open when TOT_AMT - ADJ_AMT - PDC_AMOUNT is not zero, with a null
			// PDC_AMOUNT counted as 0. For example, a total of 1000, adjusted 400 and PDC 600
			// gives 0, so the row is excluded. A total of 1000, adjusted 400 and PDC null gives
			// 600, so the row counts. This count uses the exact sundry code, while the listing
			// below can cover the whole group.
			sql1 = "SELECT COUNT(*) AS ROWCNT FROM MISC_PAYABLES"
				+ " WHERE SITE_CODE = ?" + " AND CURR_CODE = ?" + " AND SUNDRY_TYPE = ?"
				+ " AND SUNDRY_CODE = ?"
				+ " AND (TOT_AMT - ADJ_AMT - (case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end) ) <> 0";

			BaseLogger.log("3", getUserInfo(), null, "sql1 :=" + sql1 + "");

			pstmt = conn.prepareStatement(sql1);
			pstmt.setString(1, siteCode);
			pstmt.setString(2, currCode);
			pstmt.setString(3, sundryType);
			pstmt.setString(4, sundryCode);
			rs = pstmt.executeQuery();

			if (rs.next()) 
			{
				rowCnt = rs.getInt("ROWCNT");
			}
			rs.close();rs=null;
			pstmt.close();pstmt=null;

			// Without an open payable for the exact party, the message text for code VTNOPAYBL is
			// returned. The connection is closed here first; the finally block sees it as null.
			if (rowCnt == 0) 
			{
				errCode = "VTNOPAYBL";
				BaseLogger.log("3", getUserInfo(), null, "errCode :" + errCode);
				errString = itmDBAccessEJB.getErrorString("", errCode, "","", conn);
				conn.close();conn = null;
				return errString;
			}
			
			BaseLogger.log("3", getUserInfo(), null,"sundryType check in switch case "+sundryType1);
			
			// Each case sets sundryCondition to an AND clause with exactly one placeholder and
			// puts the value for it in sundryParam. Types B, C, L, P, R, S and T first look up the
			// party's GROUP_CODE and then match every code in that group. E and X match the exact
			// code. Any other letter leaves the condition empty, so the listing covers every party
			// of that type at the site and currency.
			switch (sundryType1) 
			{
			case 'B':
				sql2="SELECT GROUP_CODE FROM BANK WHERE BANK_CODE = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;
				pstmt.close();pstmt=null;

				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT BANK_CODE FROM BANK WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;
				break;

			case 'C':
				sql2="SELECT GROUP_CODE FROM CUSTOMER WHERE CUST_CODE = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;
				pstmt.close();pstmt=null;

				sundryCondition = "AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT CUST_CODE FROM CUSTOMER WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;

				break;

			case 'E':
				sundryCondition = "AND MISC_PAYABLES.SUNDRY_CODE "+ " = ?";
				sundryParam = sundryCode;
				break;

			case 'L':
				sql2="SELECT GROUP_CODE FROM LOANPARTY WHERE PARTY_CODE = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;pstmt.close();pstmt=null;

				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT PARTY_CODE FROM LOANPARTY WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;

				break;

			case 'P':
				sql2="SELECT GROUP_CODE FROM SALES_PERS WHERE SALES_PERS = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;pstmt.close();pstmt=null;

				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT SALES_PERS FROM SALES_PERS WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;

				break;

			case 'R':
				// Type R reaches its group through the customer linked to the STRG_CUSTOMER code.
				// The = comparison needs the inner select to return at most one row, and the
				// filter then lists customer codes in that group.
				sql2="SELECT GROUP_CODE FROM CUSTOMER WHERE CUST_CODE = (SELECT CUST_CODE FROM STRG_CUSTOMER WHERE SC_CODE = ?)";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;pstmt.close();pstmt=null;

				sundryCondition = "AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT CUST_CODE "+ "FROM CUSTOMER WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;

				break;

			case 'S':
				sql2=" SELECT GROUP_CODE FROM SUPPLIER WHERE SUPP_CODE = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;pstmt.close();pstmt=null;

				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT SUPP_CODE FROM SUPPLIER WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;
				break;

			case 'T':
				sql2="SELECT GROUP_CODE FROM TRANSPORTER WHERE TRAN_CODE = ?";

				pstmt=conn.prepareStatement(sql2);
				pstmt.setString(1, sundryCode);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) 
				{
					grpCode = rs1.getString(1);
				}
				rs1.close();rs1=null;pstmt.close();pstmt=null;

				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE IN (SELECT TRAN_CODE FROM TRANSPORTER WHERE GROUP_CODE = ?)";
				sundryParam = grpCode;

				break;

			case 'X':
				sundryCondition="AND MISC_PAYABLES.SUNDRY_CODE = ?";
				sundryParam = sundryCode;
				break;

			default: 
				break;
			}

			 // The base query binds currency, site and sundry type at positions 1 to 3, in that
			 // order. Its 13 selected columns are read by index in the loop below, so adding or
			 // reordering columns means changing every getX index.
			 sql3 = "SELECT MISC_PAYABLES.TRAN_ID, MISC_PAYABLES.TRAN_SER, MISC_PAYABLES.TRAN_DATE, MISC_PAYABLES.BILL_NO, MISC_PAYABLES.BILL_DATE, MISC_PAYABLES.CURR_CODE, MISC_PAYABLES.SUNDRY_CODE, MISC_PAYABLES.TOT_AMT, MISC_PAYABLES.ADJ_AMT, MISC_PAYABLES.SUNDRY_TYPE, MISC_PAYABLES.REF_NO, MISC_PAYABLES.REF_DATE, MISC_PAYABLES.DUE_DATE FROM MISC_PAYABLES WHERE MISC_PAYABLES.CURR_CODE = ? " + "AND MISC_PAYABLES.SITE_CODE = ? " + "AND MISC_PAYABLES.SUNDRY_TYPE = ? " + "AND (MISC_PAYABLES.TOT_AMT - MISC_PAYABLES.ADJ_AMT - (case when MISC_PAYABLES.PDC_AMOUNT is null then 0 else MISC_PAYABLES.PDC_AMOUNT end) ) <> 0 ";

			BaseLogger.log("3", getUserInfo(), null, "str1:=" + sundryCondition + "");
			BaseLogger.log("3", getUserInfo(), null, "sql3:=" + sql3 + "");
			// sql3 ends with a space and each condition starts with AND, so the plain
			// concatenation forms a valid WHERE clause. The ordering by bill date and bill number
			// is added last.
			sql4 = sql3.concat(sundryCondition);
			sql4 = sql4 + " ORDER BY BILL_DATE , BILL_NO ";
			BaseLogger.log("3", getUserInfo(), null, "sql4:=" + sql4 + "");

			// All dates in the returned XML use the application date format, not the database
			// format.
			SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());

			pstmt = conn.prepareStatement(sql4);
			pstmt.setString(1, currCode);
			pstmt.setString(2, siteCode);
			pstmt.setString(3, sundryType);
			// The fourth parameter is bound only when a condition was built. In the default case
			// the statement has exactly three placeholders, and binding a fourth would fail.
			if (sundryCondition.length() > 0)
			{
				pstmt.setString(4, sundryParam);
			}
			rs2 = pstmt.executeQuery();
			while (rs2.next()) {
				// The pending amount is TOT_AMT minus ADJ_AMT (columns 8 and 9), with null read as
				// 0. PDC is not subtracted here, even though the WHERE clause subtracts it. For
				// example, 1000 - 400 with PDC 200 shows "600".
				double peindingQty = rs2.getDouble(8) - rs2.getDouble(9);
				pendingQtyStr = decimalFormat.format(peindingQty);
				valueXmlString.append("<Detail>\r\n");

				// Nulls become empty text and other values are trimmed. bill_no is the one
				// exception: a null there becomes a single space.
				valueXmlString.append("<tran_id>").append("<![CDATA[").append((rs2.getString(1) == null) ? "" : rs2.getString(1).trim()).append("]]>").append("</tran_id>\r\n");

				valueXmlString.append("<ref_no>").append("<![CDATA[").append((rs2.getString(11) == null) ? "" : rs2.getString(11).trim()).append("]]>").append("</ref_no>\r\n");

				valueXmlString.append("<tran_ser>").append("<![CDATA[").append((rs2.getString(2) == null) ? "" : rs2.getString(2).trim()).append("]]>").append("</tran_ser>\r\n");

				// tran_date and vouch_date are both filled from REF_DATE (column 12), not from
				// TRAN_DATE (column 3). ref_no and vouch_no are both filled from REF_NO.
				valueXmlString.append("<tran_date>").append("<![CDATA[").append((rs2.getDate(12) == null) ? "" : sdf.format(rs2.getDate(12))).append("]]>").append("</tran_date>\r\n");

				valueXmlString.append("<sundry_type>").append("<![CDATA[").append((rs2.getString(10) == null) ? "" : rs2.getString(10).trim()).append("]]>").append("</sundry_type>\r\n");

				valueXmlString.append("<sundry_code>").append("<![CDATA[").append((rs2.getString(7) == null) ? "" : rs2.getString(7).trim()).append("]]>").append("</sundry_code>\r\n");

				valueXmlString.append("<tot_amt>").append("<![CDATA[").append((rs2.getString(8) == null) ? "" : rs2.getString(8).trim()).append("]]>").append("</tot_amt>\r\n");

				valueXmlString.append("<pending_amt>").append("<![CDATA[").append(pendingQtyStr).append("]]>").append("</pending_amt>\r\n");
				valueXmlString.append("<bill_no>").append("<![CDATA[").append((rs2.getString(4) == null) ? " " : rs2.getString(4).trim()).append("]]>").append("</bill_no>\r\n");
				valueXmlString.append("<tran_id__payable>").append("<![CDATA[").append(rs2.getString(1).trim()).append("]]>").append("</tran_id__payable>\r\n");
				valueXmlString.append("<due_date>").append("<![CDATA[").append((rs2.getDate(13) == null) ? "" : sdf.format(rs2.getDate(13))).append("]]>").append("</due_date>\r\n");
				valueXmlString.append("<bill_date>").append("<![CDATA[").append((rs2.getDate(5) == null) ? "" : sdf.format(rs2.getDate(5))).append("]]>").append("</bill_date>\r\n");

				valueXmlString.append("<curr_code>").append("<![CDATA[").append((rs2.getString(6) == null) ? "" : rs2.getString(6).trim()).append("]]>").append("</curr_code>\r\n");
				valueXmlString.append("<vouch_no>").append("<![CDATA[").append((rs2.getString(11) == null) ? "" : rs2.getString(11).trim()).append("]]>").append("</vouch_no>\r\n");
				valueXmlString.append("<vouch_date>").append("<![CDATA[").append((rs2.getDate(12) == null) ? "" : sdf.format(rs2.getDate(12))).append("]]>").append("</vouch_date>\r\n");
				valueXmlString.append("</Detail>\r\n");
			}
			// The result set and statement are closed and set to null so that the finally block
			// does not close them again.
			rs2.close();	rs2=null;
			pstmt.close();pstmt=null;
			valueXmlString.append("</Root>\r\n");
		} catch (SQLException e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception : MiscPay : actionVoucher " + e.getMessage());
			throw new ITMException(e);
		} catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception : MiscPay : actionVoucher :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}
		finally
		{
			// Whatever is still open is closed here. On a normal return every handle is already
			// null. Close errors are ignored so that they cannot hide the result or the first
			// exception.
			try
			{
				if(rs != null){
					rs.close();rs=null;
				}
				if(rs1 != null){
					rs1.close();rs1=null;
				}
				if(rs2 != null){
					rs2.close();rs2=null;
				}
				if(pstmt != null){
					pstmt.close();pstmt=null;
				}
				if(conn != null){
					conn.close();conn=null;
				}
			}
			catch(Exception e)
			{}
		}
		BaseLogger.log("3", getUserInfo(), null, "valueXmlString.toString() "	+ valueXmlString.toString());
		return valueXmlString.toString();
	}

	/**
	 * actionAllRecords 
	 * @param  Document dom
	 * @param  String objContext
	 * @param  String xtraParams
	 * @return String
	 * @throws RemoteException,ITMException
	 */

	private String actionAllRecords(Document dom, String objContext, String xtraParams) throws RemoteException, ITMException 
	{
		// vouch_no from the header becomes a prefix pattern, so "MP01" turns into "MP01%" and
		// matches "MP0123", while an empty vouch_no gives "%" and matches every REF_NO. A row is
		// listed when TOT_AMT minus ADJ_AMT is not zero and HOLD_AMT is zero, with nulls counted
		// as 0. Unlike actionVoucher, this filter does not subtract PDC_AMOUNT but does require no
		// held amount.
		BaseLogger.log("3", getUserInfo(), null,
		"\n######!!!!!!!! In actionAllRecords..............");
		String tranId = "";
		String sql = "";
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String errCode = "";
		String errString = "";
		String detCnt = "0";
		ConnDriver connDriver = new ConnDriver();
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		try 
		{
			BaseLogger.log("3", getUserInfo(), null,
			"actionAllRecords detCnt [" + detCnt + "]");

			if (detCnt.equals("0")) 
			{
				conn = getConnection();
				tranId = genericUtility.getColumnValue("vouch_no",dom);
				tranId = tranId + "%";
				BaseLogger.log("3", getUserInfo(), null,	"actionAllRecords tranId [" + tranId + "]");
				sql = "SELECT REF_NO FROM MISC_PAYABLES WHERE REF_NO LIKE ?"
					+" AND CASE WHEN TOT_AMT IS NULL THEN 0 ELSE TOT_AMT END - CASE WHEN ADJ_AMT IS NULL THEN 0 ELSE ADJ_AMT END <> 0 AND CASE WHEN HOLD_AMT IS NULL THEN 0 ELSE HOLD_AMT END = 0";

				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while (rs.next()) 
				{
					valueXmlString.append("<Detail>\r\n");
					valueXmlString.append("<vouch_no>").append("<![CDATA[")
					.append((rs.getString(1) == null) ? "" : rs.getString(1).trim())
					.append("]]>").append("</vouch_no>\r\n");
					valueXmlString.append("</Detail>\r\n");

				}
				rs.close();	rs=null;
				pstmt.close();pstmt=null;
				// Root is closed only on the path that built rows. The error path returns the
				// message string in its place.
				valueXmlString.append("</Root>\r\n");
			} else 
			{
				errCode = "VTDETCNT";
			}
			if (!errCode.equals("")) 
			{
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "",conn);
				conn.close();conn = null;
				return errString;
			}
		} catch (SQLException e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception : MiscPay : actionAllRecords " + e.getMessage());
			throw new ITMException(e);
		} catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null,"Exception : MiscPay : actionHandler :(Document dom)" + e.getMessage());
			throw new ITMException(e);
		}finally
		{
			try
			{
				BaseLogger.log("3", getUserInfo(), null, "Closing Connection........");
				// This is the only place the connection is closed on the normal path. The catch
				// ignores only SQLException.
				conn.close();conn = null;
			}
			catch(SQLException d)
			{}
		}
		BaseLogger.log("3", getUserInfo(), null, "valueXmlString.toString() :"+ valueXmlString.toString());
		return valueXmlString.toString();
	}

	 /**
	  * voucherTransform 
	  * @param  Document dom
	  * @param  Document dom1
	  * @param  String objContext
	  * @param  String xtraParams
	  * @param  Document selDataDom
	  * @return String
	  * @throws ITMException
	  */

	 private String voucherTransform(Document dom, Document dom1, String objContext, String xtraParams, Document selDataDom)
	 	throws ITMException
	 	{
		 // For each Detail node in the selected data, the payable is looked up by its tran_id. A
		 // tran_id with no MISC_PAYABLES row is skipped and gets no output. Every other row
		 // becomes one Detail, built from that payable's fields and from header values in dom1.
		 // Only vouch_no carries isSrvCallOnChg='1'; every other element carries '0'.
		 StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		 Connection conn = null;
		 PreparedStatement pstmt = null;	
		 ResultSet rs = null;
		 Node currDetail = null;
		 String sundryType = "";
		 String sundryCode = "";
		 String refNo = "";
		 String currCode = "";
		 String acctCode = "";
		 String sql = "";
		 String cctrCode = "";
		 String transSer = "";
		 String taxChap = "";
		 String taxClass = "";
		 String taxEnv = "";
		 Date refDate = null;
		 double exchRate = 0.0;
		 double netAmt= 0.0;
		 double payAmt = 0.0;
		 ConnDriver connDriver = new ConnDriver();
		 DistCommon disCommon = new DistCommon();
		 String tranIdHrd = "";
		 String payMode = "";
		 String bankCode = "";
		 String tranDate = "";
		 String payableAt = "";
		 String stanCode ="";
		 String payAmtStr = "";
		 double hdrExchRate = 0.0;
		 double chngRate = 0.0;
		 double totalPaid = 0.0;

		 String taxClassHdr = "";
		 String taxChapHdr = "";
		 String taxEnvHdr = "";
		 String tranId = "";
		 try
		 {
			 E12GenericUtility genericUtility= new E12GenericUtility();
			 decimalFormat = new DecimalFormat("#.###");
			 conn = getConnection();


			 // Each Detail tag anywhere in the selected data counts as one selected row, and the
			 // output keeps their order.
			 NodeList detailList = selDataDom.getElementsByTagName("Detail");
			 int noOfDetails = detailList.getLength();

			 for(int ctr = 0; ctr < noOfDetails; ctr ++)
			 {
				 currDetail = detailList.item(ctr);
				 // The per-row tax values are reset so that values worked out for an earlier row
				 // cannot pass into this row. Because of this reset, each emptiness check further
				 // down passes, and every Detail written gets tax_chap, tax_class and tax_env
				 // elements.
				 taxChap = "";	taxClass = "";	taxEnv = "";
				 tranId = genericUtility.getColumnValueFromNode("tran_id", currDetail);
				 BaseLogger.log("3", getUserInfo(), null, "tranId :"+tranId);

				 // Columns 9 and 10 hold the same open-balance expression, so netAmt and payAmt
				 // start out equal. For example, TOT_AMT 1000, ADJ_AMT 300 and PDC_AMOUNT 200 give
				 // 500 for both.
				 sql = "SELECT SUNDRY_TYPE, SUNDRY_CODE, REF_NO, REF_DATE, CURR_CODE, "
					 + "EXCH_RATE, ACCT_CODE, CCTR_CODE, (TOT_AMT - ADJ_AMT - (case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end) ), "
					 + "(TOT_AMT - ADJ_AMT - (case when PDC_AMOUNT is null then 0 else PDC_AMOUNT end) ), TRAN_SER  FROM MISC_PAYABLES WHERE TRAN_ID = ?";
				 BaseLogger.log("3", getUserInfo(), null, "sql :"+sql);

				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, tranId);
				 rs = pstmt.executeQuery();

				 // found is read before the statement is closed, so the statement is released on
				 // both paths before a missing row skips ahead.
				 boolean found = rs.next();
				 if(found)
				 {
					 sundryType = rs.getString(1);
					 sundryCode = rs.getString(2);
					 refNo = rs.getString(3);
					 refDate = rs.getDate(4);
					 currCode = rs.getString(5);
					 exchRate = rs.getDouble(6);
					 acctCode = rs.getString(7);
					 cctrCode = rs.getString(8);
					 netAmt = rs.getDouble(9);
					 payAmt = rs.getDouble(10);
					 transSer = rs.getString(11);
				 }
				 rs.close();	rs=null;
				 pstmt.close();	pstmt=null;
				 if(!found)
				 {
					 continue;
				 }

				 // payAmt is formatted with decimalFormat before any pay_amt value from the detail
				 // node can replace it, so the pay_amt element always shows the open balance.
				 payAmtStr = decimalFormat.format(payAmt);
				 BaseLogger.log("3", getUserInfo(), null, "Amount Paid In Decimal Format @dev 608 payamt:["+payAmt+"] "+"\n After converting Decimal Fromat:["+payAmtStr+"]");

				 // The header exchange rate is parsed again for every row. If it is empty or not a
				 // number, NumberFormatException is thrown, and the generic catch turns it into an
				 // ITMException.
				 hdrExchRate = Double.parseDouble(genericUtility.getColumnValue("exch_rate", dom1));
				 tranIdHrd = genericUtility.getColumnValue("tran_id", dom1);

				 SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
				 valueXmlString.append("<Detail>");
				 // The tran_id written out is the header's transaction id, not the payable's. The
				 // payable's id appears only as the vouch_no reference.
				 valueXmlString.append("<tran_id isSrvCallOnChg='0'>").append("<![CDATA[").append(tranIdHrd).append("]]>").append("</tran_id>\r\n");

				 valueXmlString.append("<tran_ser isSrvCallOnChg='0'>").append("<![CDATA[").append(transSer).append("]]>").append("</tran_ser>\r\n");

				 valueXmlString.append("<vouch_no isSrvCallOnChg='1'>").append("<![CDATA[").append((refNo == null) ? "" : refNo.trim()).append("]]>").append("</vouch_no>\r\n");

				 valueXmlString.append("<vouch_date isSrvCallOnChg='0'>").append("<![CDATA[").append((refDate == null) ? "" : sdf.format(refDate)).append("]]>").append("</vouch_date>\r\n");
				 valueXmlString.append("<sundry_type isSrvCallOnChg='0'>").append("<![CDATA[").append(sundryType).append("]]>").append("</sundry_type>\r\n");

				 valueXmlString.append("<sundry_code isSrvCallOnChg='0'>").append("<![CDATA[").append(sundryCode).append("]]>").append("</sundry_code>\r\n");
				 valueXmlString.append("<vouch_date isSrvCallOnChg='0'>").append("<![CDATA[").append((refDate == null) ? "" : sdf.format(refDate)).append("]]>").append("</vouch_date>\r\n");

				 valueXmlString.append("<curr_code isSrvCallOnChg='0'>").append("<![CDATA[").append(currCode).append("]]>").append("</curr_code>\r\n");
				 valueXmlString.append("<exch_rate__vouch isSrvCallOnChg='0'>").append("<![CDATA[").append(exchRate).append("]]>").append("</exch_rate__vouch>\r\n");

				 valueXmlString.append("<acct_code__ap isSrvCallOnChg='0'>").append("<![CDATA[").append(acctCode).append("]]>").append("</acct_code__ap>\r\n");
				 valueXmlString.append("<cctr_code__ap isSrvCallOnChg='0'>").append("<![CDATA[").append(cctrCode).append("]]>").append("</cctr_code__ap>\r\n");

				 // net_amt and net_pay_amt are appended as raw doubles, so Java's Double.toString
				 // applies. 500.0 appears as "500.0" and 10000000.0 as "1.0E7", while pay_amt goes
				 // through decimalFormat.
				 valueXmlString.append("<net_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(netAmt).append("]]>").append("</net_amt>\r\n");
				 valueXmlString.append("<net_pay_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(netAmt).append("]]>").append("</net_pay_amt>\r\n");

				 BaseLogger.log("3", getUserInfo(), null, "Amount Paid @dev 631 :["+payAmtStr+"]");

				 valueXmlString.append("<pay_amt isSrvCallOnChg='0'>").append("<![CDATA[").append(payAmtStr).append("]]>").append("</pay_amt>\r\n");

				 // The difference is the open balance valued at the voucher rate minus the same
				 // balance valued at the header rate. For example, 500 at 82.0 against 83.5 gives
				 // 41000 - 41750 = -750. It uses payAmt before any override from the detail node.
				 double currDiffrence = (payAmt * exchRate) - (payAmt * hdrExchRate);
				 BaseLogger.log("3", getUserInfo(), null, "currDiffrence :"+currDiffrence);

				 valueXmlString.append("<diff_amt__exch isSrvCallOnChg='0'>").append("<![CDATA[").append(currDiffrence).append("]]>").append("</diff_amt__exch>\r\n");

					payMode = genericUtility.getColumnValue("pay_mode", dom1);
					// pay_amt is read from the current detail node. It replaces payAmt only when it
					// is not blank, and it feeds only the bank charge calculation.
					String payamt = genericUtility.getColumnValueFromNode("pay_amt", currDetail);
					if(payamt!=null && payamt.trim().length()>0){
						payAmt = Double.parseDouble(payamt); 
					}
					bankCode = genericUtility.getColumnValue("bank_code", dom1);
					tranDate = genericUtility.getColumnValue("tran_date", dom1);
					BaseLogger.log("3", getUserInfo() , null , "payAmt  :"+payAmt+" \n bankCode :"+bankCode+" \ntranDate:"+tranDate);
					// Bank charges are worked out per row from the header's bank, pay mode and
					// transaction date, using the amount that may have been replaced from the
					// detail node.
					chngRate = bankChargesCalc(bankCode, payMode, tranDate, payAmt);
					valueXmlString.append("<bank_charges isSrvCallOnChg='0'>").append("<![CDATA[").append(chngRate).append("]]>").append("</bank_charges>\r\n");
					
					// drawn_at is written only for pay modes "D" and "P", compared
					// case-sensitively. A null pay_mode throws a NullPointerException here.
					if (payMode.equals("D") || payMode.equals("P")) { 
						payableAt = payableAt(sundryType, sundryCode, bankCode);
						valueXmlString.append("<drawn_at isSrvCallOnChg='0'>").append("<![CDATA[").append(payableAt).append("]]>").append("</drawn_at>\r\n");
					}
					// The station code is written for every row, whatever the pay mode.
					stanCode = stanDrawn(sundryType, sundryCode);
					valueXmlString.append("<stan_code isSrvCallOnChg='0'>").append("<![CDATA[").append(stanCode).append("]]>").append("</stan_code>\r\n");
			    
			    taxClassHdr =  genericUtility.getColumnValue("tax_class", dom1);
			    taxChapHdr = genericUtility.getColumnValue("tax_chap", dom1);
			    taxEnvHdr = genericUtility.getColumnValue("tax_env", dom1);

			    String itemCode = "";
			    // The tax chapter lookup gets an empty item code and the fixed item series
			    // "M-PAY". code is the header's sundry_code, not the payable row's sundry code.
			    String itemSer = "M-PAY";
			    String code = "";
			    String siteCode = genericUtility.getColumnValue("site_code", dom1);
			    String stationFr = "";
			    String stationTo = "";
			    code = genericUtility.getColumnValue("sundry_code", dom1);
			    // If any one of the three header tax fields is filled in, all three header values
			    // are copied as they stand, even the blank ones. Only when all three are blank is
			    // each value worked out below.
			    if((taxClassHdr != null && taxClassHdr.trim().length() != 0) || (taxChapHdr != null && taxChapHdr.trim().length() != 0) || (taxEnvHdr != null && taxEnvHdr.trim().length() != 0))
			    {
				// header tax values are taken over as they are
				if(taxChap == null || taxChap.trim().length() == 0)
				{
				    valueXmlString.append("<tax_chap isSrvCallOnChg='0'>").append("<![CDATA[").append(taxChapHdr).append("]]>").append("</tax_chap>\r\n");
				}
				if(taxClass == null || taxClass.trim().length() == 0)
				{
				    valueXmlString.append("<tax_class isSrvCallOnChg='0'>").append("<![CDATA[").append(taxClassHdr).append("]]>").append("</tax_class>\r\n");
				}
				if(taxEnv == null || taxEnv.trim().length() == 0)
				{
				    valueXmlString.append("<tax_env isSrvCallOnChg='0'>").append("<![CDATA[").append(taxEnvHdr).append("]]>").append("</tax_env>\r\n");
				}
			    }
			    else
			    {
			    if(taxChap == null || taxChap.trim().length() == 0)
				{
				    if(taxChapHdr != null && taxChapHdr.trim().length() != 0)
				    {
					    valueXmlString.append("<tax_chap isSrvCallOnChg='0'>").append("<![CDATA[").append(taxChapHdr).append("]]>").append("</tax_chap>\r\n");
				    }else
					{
						// getTaxChap and getTaxClass get the fixed type "S", the header sundry
						// code and the site, and they share this method's connection.
						taxChap = disCommon.getTaxChap(itemCode, itemSer, "S", code, siteCode, conn);
						BaseLogger.log("3", getUserInfo(), null, "taxChap :"+taxChap);
						valueXmlString.append("<tax_chap isSrvCallOnChg='0'>").append("<![CDATA[").append(taxChap).append("]]>").append("</tax_chap>\r\n");
					}
				}
				if(taxClass == null || taxClass.trim().length() == 0)
				{
				    if(taxClassHdr != null && taxClassHdr.trim().length() != 0)
					{
					    valueXmlString.append("<tax_class isSrvCallOnChg='0'>").append("<![CDATA[").append(taxClassHdr).append("]]>").append("</tax_class>\r\n");
					}else
					{
						taxClass = disCommon.getTaxClass("S", code, itemCode, siteCode, conn);
						BaseLogger.log("3", getUserInfo(), null, "taxClass :"+taxClass);
						valueXmlString.append("<tax_class isSrvCallOnChg='0'>").append("<![CDATA[").append(taxClass).append("]]>").append("</tax_class>\r\n");
					}
				}

				if(taxEnv == null || taxEnv.trim().length() == 0)
				{
					 if(taxEnvHdr != null && taxEnvHdr.trim().length() != 0)
					 {
						 valueXmlString.append("<tax_env isSrvCallOnChg='0'>").append("<![CDATA[").append(taxEnvHdr).append("]]>").append("</tax_env>\r\n");
					 }else
					 {
						 // The tax environment is worked out from the tax_chap and tax_class in
						 // the current detail node, with null or blank treated as empty. Those
						 // values replace the chapter and class found above. The from-station is
						 // the detail's stan_code, not the value from stanDrawn.
						 taxChap = checkNull(genericUtility.getColumnValueFromNode("tax_chap", currDetail));
						 taxClass = checkNull(genericUtility.getColumnValueFromNode("tax_class", currDetail));
						 stationFr = genericUtility.getColumnValueFromNode("stan_code", currDetail);
						BaseLogger.log("3", getUserInfo(), null, "stationFr :"+stationFr);

						 sql = "SELECT STAN_CODE FROM SITE WHERE SITE_CODE = ?";

						 pstmt = conn.prepareStatement(sql);
						 pstmt.setString(1, siteCode);

						 rs = pstmt.executeQuery();
						 // If the site has no row, stationTo stays empty and getTaxEnv receives
						 // "".
						 if(rs.next())
						 {
							 stationTo = rs.getString(1);
						 }
						 rs.close();rs=null;
						 pstmt.close();	pstmt = null;
						 taxEnv = disCommon.getTaxEnv(stationFr, stationTo, taxChap, taxClass, siteCode, conn);
						 BaseLogger.log("3", getUserInfo(), null, "taxEnv :"+taxEnv);

						 valueXmlString.append("<tax_env isSrvCallOnChg='0'>").append("<![CDATA[").append(taxEnv).append("]]>").append("</tax_env>\r\n");
					 }
				}
			    }
				 valueXmlString.append("</Detail>");
			 }
			 valueXmlString.append("</Root>");
		 }catch(ITMException itme)
		 {
			 throw itme;
		 }catch(Exception e)
		 {
			 throw new ITMException(e);
		 }finally
		 {
			 try
			 {
				 if(rs != null)
				 {
					 rs.close();rs=null;
				 }
				 if(pstmt != null)
				 {
					 pstmt.close();
					 pstmt = null;
				 }
				 BaseLogger.log("3", getUserInfo(), null, "Closing Connection.....");
				 conn.close();
				 conn = null;
			 }catch(Exception ce)
			 {}
		 }
		 BaseLogger.log("3", getUserInfo(), null, "valueXmlString from voucherTransFer():"+valueXmlString.toString());
		 return valueXmlString.toString();
	 	}

	 /**
	  * checkNull() function
	  * @param String inputVal
	  * @return String
	  * @throws none
	  */

	 public String checkNull(String inputVal)
	 {
		 // Null or whitespace-only input becomes "". Any other value is returned untrimmed, so "
		 // A " stays "  A ".
		 if(inputVal == null || inputVal.trim().length() == 0)
		 {
			 inputVal = "";
		 }
		 return inputVal;
	 }

	 /**
	  * Method gives the payable place and bank reference
	  * @param String sundryType,String sundryCode,String bankCode
	  * @return String payableAt
	  * @throws ITMException    
	  */
	 private String payableAt(String sundryType,String sundryCode,String bankCode) throws ITMException {

		 // The party's own payable reference and station are read first. Types P and T both read
		 // TRANSPORTER. Types B, L, R and any other letter run no query, so both values stay "".
		 // The method opens and closes its own connection.
		 Connection conn = null;
		 PreparedStatement pstmt = null;
		 String sql = "";
		 String payableAt = "";
		 String stanCode = "";
		 String bankRef = "";
		 ConnDriver connDriver = new ConnDriver();
		 ResultSet rs = null;

		 try {
			 conn = getConnection();

			 // An empty sundryType throws StringIndexOutOfBoundsException, which the generic catch
			 // turns into an ITMException.
			 char sundryType1= sundryType.charAt(0);
			 switch(sundryType1){
			 case 'C':
				 sql = "SELECT BANK_NAME, STAN_CODE FROM CUSTOMER WHERE CUST_CODE = ?";
				 break;
			 case 'E':
				 sql = "SELECT DD_PAYABLE_BANK, STAN_CODE FROM EMPLOYEE WHERE EMP_CODE = ?";
				 break;
			 case 'P':
			 case 'T':
				 sql = "SELECT PAYABLE_REF, STAN_CODE FROM TRANSPORTER WHERE TRAN_CODE = ?";
				 break;
			 case 'S':
				 sql = "SELECT BANK_REF, STAN_CODE FROM SUPPLIER WHERE SUPP_CODE = ?";
				 break;
			 case 'X':
				 sql = "SELECT BANK_REF, STAN_CODE FROM TAX_AUTHORITY WHERE TAUTH_CODE = ?";
				 break;
			 default:
				 break;
			 }

			 BaseLogger.log("3",getUserInfo(),null,"sql :"+sql);

			 // The query runs only if a case set it.
			 if (sql.length() > 0) {            
				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, sundryCode);
				 rs = pstmt.executeQuery();

				 if (rs.next()) {
					 payableAt = rs.getString(1);
					 stanCode = rs.getString(2);
				 }
				 rs.close();rs=null;
				 pstmt.close();	pstmt=null;
			 }

			 BaseLogger.log("3",getUserInfo(),null,"payableAt :"+payableAt);

			 if(payableAt == null || payableAt.trim().length() == 0)
			 {
				 // When the party has no payable place of its own, a row in BANK_STAN_SERV for
				 // the paying bank and the party's station supplies it.
				 sql = "SELECT DRAWN_AT, BANK_REF FROM BANK_STAN_SERV WHERE BANK_CODE = ?" + "	AND STAN_CODE = ?";

				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, bankCode);
				 pstmt.setString(2, stanCode);
				 rs = pstmt.executeQuery();

				 if (rs.next()) {
					 payableAt = rs.getString(1);
					 BaseLogger.log("3",getUserInfo(),null,"payableAt  :"+payableAt);

					 bankRef = rs.getString(2);
					 BaseLogger.log("3",getUserInfo(),null,"bankRef :"+bankRef);
				 }
				 rs.close();	rs=null;
				 pstmt.close();	pstmt=null;

				 // When a bank reference was found, it is added after the payable place. For
				 // example, DRAWN_AT "CITY" and BANK_REF "REF7" give "CITY, REF7", and a null
				 // DRAWN_AT gives just "REF7".
				 if(bankRef != null)
				 {
					 payableAt = ((payableAt == null) ? "" : payableAt.trim() + ", ")+ bankRef.trim();
					 BaseLogger.log("3",getUserInfo(),null,"payableAt  :"+payableAt);
				 }
			 }

		 }catch (SQLException sqx) {
			 BaseLogger.log("3",getUserInfo(),null,"The sqlException occure in MiscPayActEJB :"+ sqx);
			 throw new ITMException(sqx);
		 } catch (Exception e) {
			 BaseLogger.log("3",getUserInfo(),null,"The Exception occure in MiscPayActEJB :"+ e);
			 throw new ITMException(e);
		 } finally {
			 try {
				 if(rs != null){
					 rs.close();	rs = null;
				 }
				 if(pstmt != null){
					 pstmt.close();	pstmt = null;
				 }
				 BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
				 conn.close();
				 conn = null;
			 } catch (Exception ce) {
			 }
		 }
		 return payableAt;         
	 }

	 /**
	  * Method gives the station code.
	  * @param String sundryType,String sundryCode
	  * @return String stanCode
	  * @throws ITMException    
	  */
	 private String stanDrawn(String sundryType,String sundryCode) throws ITMException {

		 // The station code of the party is returned. For type P the sales person is first mapped
		 // to an employee through SALES_PERS. When an employee code is found, STAN_CODE is read
		 // from EMPLOYEE for that code. Types B, R and any other letter run no query and return
		 // "".
		 Connection conn = null;
		 PreparedStatement pstmt = null;
		 PreparedStatement pstmt1 = null;
		 String sql = "";
		 String empCode="";
		 String stanCode = "";
		 ConnDriver connDriver = new ConnDriver();
		 ResultSet rs = null;
		 ResultSet rs1 = null;

		 try {
			 conn = getConnection();

			 char sundryType1= sundryType.charAt(0);

			 switch(sundryType1){
			 case 'C':						
				 sql = "SELECT STAN_CODE FROM CUSTOMER WHERE CUST_CODE = ?";
				 break;
			 case 'E':
				 sql = "SELECT STAN_CODE FROM EMPLOYEE WHERE EMP_CODE = ?";
				 break;
			 case 'L':
				 sql = "SELECT STAN_CODE FROM LOANPARTY WHERE PARTY_CODE = ?";
				 break;
			 case 'P':
				 sql = "SELECT EMP_CODE FROM SALES_PERS WHERE SALES_PERS = ? ";
				 pstmt1 = conn.prepareStatement(sql);
				 pstmt1.setString(1, sundryCode);
				 rs1 = pstmt1.executeQuery();
				 rs1 = pstmt1.executeQuery();
				 if(rs1.next()) {
					 empCode = rs1.getString(1);
				 }
				 rs1.close();rs1=null;
				 pstmt1.close();	pstmt1=null;
				 if(empCode == null || empCode.trim().length() <= 0)
				 {
					 break;
				 }
				 sql = "SELECT STAN_CODE FROM EMPLOYEE WHERE EMP_CODE = ?";
				 // Only the local copy of the parameter is changed, so the caller's sundry code is
				 // untouched.
				 sundryCode = empCode;
				 break;
			 case 'S':
				 sql = "SELECT STAN_CODE FROM SUPPLIER WHERE SUPP_CODE = ?";
				 break;
			 case 'T':
				 sql = "SELECT STAN_CODE FROM TRANSPORTER WHERE TRAN_CODE = ?";
				 break;
			 case 'X':
				 sql = "SELECT STAN_CODE FROM TAX_AUTHORITY WHERE TAUTH_CODE = ?";
				 break;
			 default:
				 break;
			 }

			 if (sql.length() > 0) {            
				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, sundryCode);
				 rs = pstmt.executeQuery();

				 if (rs.next()) {
					 stanCode = rs.getString(1);
				 }
				 rs.close();rs=null;
				 pstmt.close();	pstmt=null;
			 }
			 BaseLogger.log("3",getUserInfo(),null,"stanCode :"+stanCode);

		 }catch (SQLException sqx) {
			 BaseLogger.log("3",getUserInfo(),null,"The sqlException occure in MiscPayActEJB :"+ sqx);
			 throw new ITMException(sqx);
		 } catch (Exception e) {
			 BaseLogger.log("3",getUserInfo(),null,"The Exception occure in MiscPayActEJB :"+ e);
			 throw new ITMException(e);
		 } finally {
			 try {
				 if(rs != null){
					 rs.close();	rs = null;
				 }
				 if(pstmt != null){
					 pstmt.close();	pstmt = null;
				 }
				 if(rs1 != null){
					 rs1.close();	rs1 = null;
				 }
				 if(pstmt1 != null){
					 pstmt1.close();	pstmt1 = null;
				 }
				 BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
				 conn.close();
				 conn = null;
			 } catch (Exception ce) {
			 }
		 }
		 return stanCode;         
	 }

	 /**
	  * Method gives the bank charges for the paid amount
	  * @param String bankCode,String payMode,String tranDate,double payAmt
	  * @return double bankCharges
	  * @throws ITMException    
	  */
	 private double bankChargesCalc(String bankCode,String payMode, String tranDate,double payAmt) throws ITMException {

		 // The method finds the BANK_CHARGES slab for the bank and pay mode whose effective and
		 // expiry dates cover tranDate and whose MIN_AMT to MAX_AMT range, inclusive, covers
		 // payAmt. Only the first row returned is used, and the query has no ORDER BY. It returns
		 // the charge after rounding, or 0 when nothing applies.
		 BaseLogger.log("3",getUserInfo(),null,"bankCode :"+bankCode+" \n payMode :"+payMode+" \n tranDate :"+tranDate+" \n payAmt :"+payAmt);

		 Connection conn = null;
		 PreparedStatement pstmt = null;
		 ResultSet rs = null;
		 String sql = "";
		 String cumulative = "";
		 String round = "";
		 String changeType = "";

		 double bankCharges = 0.0;
		 double roundTo = 0.0;
		 double minAmt = 0.0;
		 double maxAmt = 0.0;
		 double charges = 0.0;

		 ConnDriver connDriver = new ConnDriver();
		 ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		 E12GenericUtility genericUtility = new E12GenericUtility();

		 try {
			 conn = getConnection();

			 sql = "SELECT BANK_CHARGES, CUMULATIVE, ROUND, ROUND_TO, CHARGE_TYPE "
				 + "FROM BANK_CHARGES WHERE BANK_CODE = ? "
				 + "AND PAY_MODE = ? AND EFF_DATE <= ? "
				 + "AND EXP_DATE >= ? AND MIN_AMT <= ? "
				 + "AND MAX_AMT >= ? ";

			 pstmt = conn.prepareStatement(sql);
			 pstmt.setString(1, bankCode);
			 pstmt.setString(2, payMode);
			 // The application-format date is converted to the database format and passed to
			 // Timestamp.valueOf. That call needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
			 // IllegalArgumentException otherwise.
			 pstmt.setTimestamp(3, Timestamp.valueOf(genericUtility.getValidDateTimeString(tranDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())));
			 pstmt.setTimestamp(4, Timestamp.valueOf(genericUtility.getValidDateTimeString(tranDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())));
			 pstmt.setDouble(5, payAmt);
			 pstmt.setDouble(6, payAmt);

			 rs = pstmt.executeQuery();

			 if(rs.next()){
				 bankCharges = rs.getDouble(1);
				 cumulative= rs.getString(2);
				 round= rs.getString(3);
				 roundTo= rs.getDouble(4);
				 changeType= rs.getString(5);
			 }

			 rs.close();rs=null;
			 pstmt.close();	pstmt=null;

			 BaseLogger.log("3",getUserInfo(),null,"bankCharges :"+bankCharges+" cumulative :"+cumulative+" round :"+round+" roundTo:"+roundTo+" changeType :"+changeType);

			 // For charge type P the slab value is a percentage of the payment. For example, 0.5
			 // on 20000 gives 100. Any other type keeps the slab value as a flat amount. With no
			 // slab found, changeType stays "" and bankCharges stays 0.
			 if (changeType.equals("P"))
				 bankCharges = payAmt * (bankCharges / 100);

			 BaseLogger.log("3",getUserInfo(),null,"bankCharges :"+bankCharges);

			 // A slab that is not cumulative (CUMULATIVE null, blank or N) keeps the single-slab
			 // amount worked out above. For a slab marked Y that amount is thrown away and the
			 // charge is rebuilt from the cumulative slabs. When the first query finds no slab,
			 // cumulative stays empty and the charge is 0.
			 if (cumulative != null && cumulative.equals("Y")) {
				 bankCharges = 0;
				 // Only slabs marked cumulative and starting below payAmt are selected. The second
				 // OR term also needs MIN_AMT below payAmt, so it adds no rows. Ordering by
				 // MIN_AMT walks the slabs from the lowest upward.
				 sql = "SELECT MIN_AMT, MAX_AMT, CHARGE_TYPE, BANK_CHARGES "
					 + "FROM BANK_CHARGES WHERE BANK_CODE = ? "
					 + "AND PAY_MODE = ? AND EFF_DATE <= ? "
					 + "AND EXP_DATE >= ? AND (MIN_AMT < ? OR ( MIN_AMT < ? AND MAX_AMT > ?)) "
					 + "AND CUMULATIVE = 'Y' ORDER BY MIN_AMT ";

				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, bankCode);
				 pstmt.setString(2, payMode);
				 pstmt.setTimestamp(3, Timestamp.valueOf(genericUtility.getValidDateTimeString(tranDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())));
				 pstmt.setTimestamp(4, Timestamp.valueOf(genericUtility.getValidDateTimeString(tranDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())));
				 pstmt.setDouble(5, payAmt);
				 pstmt.setDouble(6, payAmt);
				 pstmt.setDouble(7, payAmt);

				 rs = pstmt.executeQuery();

				 while(rs.next()){
					 minAmt = rs.getDouble(1);
					 maxAmt = rs.getDouble(2);
					 changeType = rs.getString(3);
					 charges = rs .getDouble(4);

					 // Slabs with a zero charge are skipped whatever their type. F adds the flat
					 // amount. P charges its rate on the part of the payment inside the slab: the
					 // full width when payAmt is above MAX_AMT, otherwise payAmt - MIN_AMT. For
					 // example, with 0-10000 at 1% and 10000-50000 at 0.5%, a payment of 30000
					 // gives 100 + 100 = 200.
					 if(charges != 0) {
						 if(changeType.equals("F"))
							 bankCharges = bankCharges + charges;
						 else if(changeType.equals("P")){
							 if(payAmt > maxAmt)
								 bankCharges = bankCharges + (charges * ((maxAmt - minAmt) / 100));
							 else
								 bankCharges = bankCharges + (charges * ((payAmt - minAmt) / 100));
						 } else {
							 // A non-zero slab of any other charge type ends the calculation with
							 // 0. The handles are closed here, and the finally block still closes
							 // the connection.
							 rs.close();rs=null;
							 pstmt.close();	pstmt = null;
							 return 0;
						 }
					 }

				 }                
				 rs.close();rs=null;
				 pstmt.close();	pstmt=null;

			 }

			 // A zero charge is returned without rounding. Otherwise getRndamt rounds it using the
			 // first character of ROUND and the ROUND_TO step taken from the first slab row.
			 if(bankCharges == 0)
				 return 0;
			 else{
				 char round1 = round.charAt(0) ;

				 bankCharges = itmDBAccessEJB.getRndamt(bankCharges,round1,roundTo);
			 }

		 }catch (SQLException sqx) {
			 BaseLogger.log("3",getUserInfo(),null,"The sqlException occure in MiscPayActEJB :"+ sqx);
			 throw new ITMException(sqx);
		 } catch (Exception e) {
			 BaseLogger.log("3",getUserInfo(),null,"The Exception occure in MiscPayActEJB :"+ e);
			 throw new ITMException(e);
		 } finally {
			 try {
				 if(rs != null){
					 rs.close();	rs = null;
				 }
				 if(pstmt != null){
					 pstmt.close();	pstmt = null;
				 }
				 BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
				 conn.close();
				 conn = null;
			 } catch (Exception ce) {
			 }
		 }
		 // The finally block above has already closed the connection by the time any of the
		 // returns completes, including the early returns of 0.
		 return bankCharges;         
	 }
}
