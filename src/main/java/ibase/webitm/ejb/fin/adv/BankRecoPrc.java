/*
 * Reconciles bank transaction log entries against a bank statement in two XML-driven steps.
 * getData lists a bank's BANKTRAN_LOG rows in status P or E up to a reference date, one Detail2
 * element per row. process takes the selected Detail2 rows back, refuses them if any is already
 * reconciled, and hands them to updateTable. updateTable creates one BANK_STATEMENT row per entry
 * under a newly generated id, links it in bankreco_trace, marks the log row R and commits row by
 * row, with getBanklogExchRate supplying currency and rate from the source document when a log row
 * holds a zero rate. Methods given a null connection open their own and close it at the end; a
 * passed-in connection is left open. Outcomes come back as message text looked up by code, and
 * failures are wrapped in ITMException.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ProcessEJB;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless bean exposed through local and remote interfaces. It holds no fields, so every call
 * works only from its arguments and the connection it is given or opens.
 */
@Stateless
public class BankRecoPrc extends ProcessEJB implements BankRecoPrcLocal, BankRecoPrcRemote{
	
	public BankRecoPrc() {
	}
	
	/**
	 * This argument-free entry point does no work and always returns an empty string. The
	 * reconciliation runs through the four- and five-argument process overloads.
	 */
	@Override
	public String process() throws RemoteException, ITMException {
		String result = "";
		return result;
	}

	/**
	 * Parses the header XML (xmlString) and the detail XML (xmlString2) only when they are
	 * non-blank, leaving the matching Document null otherwise. It then delegates with a null
	 * connection, so the Document overload opens and closes its own.
	 */
	@Override
	public String getData(String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException {
		String rtrStr = "";

		Document Testdom = null;
		Document dom1 = null;
		
		E12GenericUtility genericUtility = new E12GenericUtility();
		Connection conn =null;
		try{
			BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc:: IN getData 1::");

			if (xmlString != null && xmlString.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::XML String :"+xmlString);
				Testdom = genericUtility.parseString(xmlString);
								
			}			

			if (xmlString2 != null && xmlString2.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::XML String :"+xmlString2);
				dom1 = genericUtility.parseString(xmlString2);
			}
			rtrStr = getData(Testdom, dom1, windowName, xtraParams, conn);
			BaseLogger.log("3",getUserInfo(),null,"rtrStr ["+rtrStr+"]");

		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :getData(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			// Every exception, including an ITMException already raised by the delegate, is logged
			// and wrapped again in ITMException.
			throw new ITMException(e);
		} finally {
			genericUtility = null;
		}
		return rtrStr;
	}

	/**
	 * Builds the selection list for reconciliation from bank_code, eff_date and ref_date read from
	 * the header Document (dom2 is not read here). It returns either the XML list of matching
	 * BANKTRAN_LOG rows or an error message string. Rows are nested as Detail2 inside
	 * DocumentRoot/group0/Header0, the element name that process and updateTable later scan for.
	 */
	public String getData(Document dom, Document dom2, String windowName, String xtraParams, Connection conn) throws RemoteException, ITMException {
		String getDataSql = "";
		String bankCode = "";
		String effDate = "";
		String refDate = "";
		String resultString = "";
		String errString = "", errCode = "";
		String entryBatchNo = "";
		String refNo ="";
		String tranNo = "";
		String tranSer ="";
		String bankCodeTo = "";
		String bankName ="";
		ResultSet rs = null;
		PreparedStatement pstmt = null;	
		int cnt = 0;
		Timestamp refDateTs = null;
		// The envelope is opened before the query so rows can be appended in one pass. It is
		// closed only when at least one row was found, because an empty result is replaced by an
		// error message.
		StringBuffer retTabSepStrBuff = new StringBuffer("<?xml version = \"1.0\"?>");
		retTabSepStrBuff.append("<DocumentRoot>");
		retTabSepStrBuff.append("<description>").append("Datawindow Root").append("</description>");

		retTabSepStrBuff.append("<group0>");
		retTabSepStrBuff.append("<description>").append("Group0 description").append("</description>");
		retTabSepStrBuff.append("<Header0>");

		// ITMDBAccessEJB is used here only to turn error codes into message text.
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		E12GenericUtility genericUtility = new E12GenericUtility();
		SimpleDateFormat sdf = null;
		Timestamp refDate1 = null;
		Timestamp tranDate =  null;
		String refDateStr = "",   tranDateStr = "";
		String whereConditn = "";
		boolean isLocalConn = false;
		
		try {
			BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc:: IN getData 2::");

			// A null connection means this call owns it; isLocalConn lets the finally block close
			// only a connection opened here.
			if (conn == null) {
				conn = getConnection();
				isLocalConn = true;
			}
			bankCode = genericUtility.getColumnValue("bank_code", dom);
			effDate = E12GenericUtility.checkNull(genericUtility.getColumnValue("eff_date", dom));
			BaseLogger.log("3",getUserInfo(),null,"");
			// eff_date is mandatory. Without it nothing is queried and the VTEMPSTS04 message is
			// returned, and because the return passes through finally, a locally opened connection
			// is still closed.
			if(effDate == null || effDate.trim().length() == 0){
				resultString = itmDBAccessEJB.getErrorString("", "VTEMPSTS04", "", "", conn);
				return resultString;
			}

			refDate = genericUtility.getColumnValue("ref_date", dom);
			// sdf formats each row's TRAN_DATE and REF_DATE back into the application date format
			// for display.
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			if(refDate != null){
				// ref_date arrives in the application format. It is converted to the database
				// format and given a midnight time part so Timestamp.valueOf can parse it; this
				// value is the upper bound for TRAN_DATE in the query.
				refDateTs = Timestamp.valueOf(genericUtility.getValidDateString(refDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) + " 00:00:00.0");
			}
			
			// In Schedule mode only receipt entries (TRAN_SER RCP) whose TRAN_NO appears as
			// tran_id__rcp in receipt_form are listed. Any other xtraParams value, including null,
			// leaves this filter off.
			if("Schedule".equals(xtraParams)){
				whereConditn = " AND TRAN_SER = 'RCP' and tran_no in (select tran_id__rcp from receipt_form) ";
			}
			
			// Only entries of the given bank still in status P or E are listed, so rows set to R
			// by updateTable drop out of later lists. Ordering by TRAN_ID keeps the Detail2 order
			// stable, and SUNDRY_NAME is resolved in the query by the database function
			// FN_SUNDRY_NAME.
			getDataSql = " SELECT TRAN_ID, TRAN_TYPE, TRAN_DATE, BANK_CODE, SITE_CODE, TRAN_SER, TRAN_NO, REF_NO, REF_DATE, REF_MODE, AMOUNT, "
					+ "SUNDRY_CODE, ACCT_CODE, CCTR_CODE, STATUS, AMT_ADJ, REMARKS, EXCH_RATE, CURR_CODE, ENTRY_BATCH_NO, "
					+ " FN_SUNDRY_NAME (SUNDRY_TYPE, SUNDRY_CODE, 'L') AS SUNDRY_NAME "
					+ "FROM BANKTRAN_LOG WHERE (BANKTRAN_LOG.BANK_CODE = ? )  AND( BANKTRAN_LOG.STATUS IN ( 'P','E' ) ) "
					+ whereConditn +
					" AND ( BANKTRAN_LOG.TRAN_DATE <= ? ) ORDER BY TRAN_ID";
			BaseLogger.log("3",getUserInfo(),null,"The getDataSql becomes27 :"+ getDataSql);
			pstmt = conn.prepareStatement(getDataSql);
			pstmt.setString(1, bankCode);
			pstmt.setTimestamp(2, refDateTs);
			rs = pstmt.executeQuery();
			
			
			// The first next() separates the empty case, which yields VTNOREC2, from the do-while
			// that emits one Detail2 per row and counts the rows in cnt.
			if (rs.next()) {
				do {
					// checkNull turns a null value, or the text null, into a single space.
					entryBatchNo = checkNull(rs.getString("ENTRY_BATCH_NO"));
					if (entryBatchNo == null) {
						entryBatchNo = " ";
					}
					refDate1 = rs.getTimestamp("REF_DATE");
					tranDate = rs.getTimestamp("TRAN_DATE");
					// refDateStr is cleared for each row, so a row without REF_DATE shows an empty
					// date rather than the previous row's.
					refDateStr = "";
					if (refDate1 != null) {
						refDateStr = sdf.format(refDate1);
						BaseLogger.log("3",getUserInfo(),null,"REF_DATE is [" + refDate1 + "] \t refDateStr is [" + refDateStr + "]");
					}
					if (tranDate != null) {
						tranDateStr = sdf.format(tranDate);
						BaseLogger.log("3",getUserInfo(),null,"TRAN_DATE is [" + tranDate + "] \t tranDateStr is [" + tranDateStr + "]");
					}
					// UtilMethods is fetched through getInstance and used only to format the
					// amount_curr figure.
					UtilMethods utilMethods = UtilMethods.getInstance();
					retTabSepStrBuff.append("<Detail2>");
					retTabSepStrBuff.append("<entry_batch_no>").append("<![CDATA[" + entryBatchNo + "]]>").append("</entry_batch_no>");
					retTabSepStrBuff.append("<ref_no>").append("<![CDATA[" + checkNull(rs.getString("REF_NO") ) + "]]>").append("</ref_no>");
					retTabSepStrBuff.append("<ref_date>").append("<![CDATA[" + refDateStr + "]]>").append("</ref_date>");
					retTabSepStrBuff.append("<amount>").append("<![CDATA[" + checkNull(rs.getString("AMOUNT")) + "]]>").append("</amount>");
					retTabSepStrBuff.append("<curr_code>").append("<![CDATA[" + checkNull(rs.getString("CURR_CODE")) + "]]>").append("</curr_code>");
					// amount_curr is AMOUNT divided by EXCH_RATE, formatted by getReqDecString
					// with 3 as the decimal argument. For example, AMOUNT 1000 at EXCH_RATE 80
					// gives 12.5 before formatting. A zero rate leaves the element empty instead
					// of dividing by zero.
					retTabSepStrBuff.append("<amount_curr>").append("<![CDATA[" + (rs.getDouble("EXCH_RATE") == 0 ? "" : utilMethods.getReqDecString((rs.getDouble("AMOUNT"))/(rs.getDouble("EXCH_RATE")),3)) + "]]>").append("</amount_curr>");
					retTabSepStrBuff.append("<tran_type>").append("<![CDATA[" + checkNull(rs.getString("TRAN_TYPE")) + "]]>").append("</tran_type>");
					
					// for fund transfers the counter bank is shown as the sundry
					tranSer = rs.getString("TRAN_SER").trim();
				   	BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::tranSer::27"+tranSer);
	                // TRAN_SER is trimmed before the comparison, so a value padded with spaces
	                // still matches F-XFR.
	                if (tranSer.equalsIgnoreCase("F-XFR"))
				   	{
	                	BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::IN tranSer::"+tranSer);
	                	tranNo = rs.getString("TRAN_NO");
				   	  	BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::tranNo::"+tranNo);
				   	  	
				   	  	// For an F-XFR row, its TRAN_NO is used as the FUNDTRANSFER TRAN_ID, and
				   	  	// the join to BANK supplies the receiving bank's name. A separate
				   	  	// statement is opened and closed for each fund-transfer row while the
				   	  	// outer result set stays open.
				   	  	String sqlBankTo = "SELECT FT.BANK_CODE__TO, BK.BANK_NAME "
									+ " FROM FUNDTRANSFER FT, BANK BK"
									+ " WHERE FT.TRAN_ID = ? "
									+ " AND BK.BANK_CODE = FT.BANK_CODE__TO";

							PreparedStatement pstmtBankTo = conn.prepareStatement(sqlBankTo);
									ResultSet rsBankTo = null;
									pstmtBankTo.setString(1,tranNo);
									rsBankTo=pstmtBankTo.executeQuery();
									// Both values are reset before the lookup, so a transfer with
									// no matching FUNDTRANSFER or BANK row shows a single space
									// (after checkNull) rather than the previous transfer's bank.
									bankCodeTo = "";
									bankName = "";
									if(rsBankTo.next()){
										bankCodeTo = rsBankTo.getString(1);
										bankName=rsBankTo.getString(2);
									}
									BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc::bankCodeTo::"+bankCodeTo+" ::bankName::"+bankName);
									rsBankTo.close();
									rsBankTo=null;
									pstmtBankTo.close();
									pstmtBankTo = null;
				   	  	
				   	  	  retTabSepStrBuff.append("<sundry_code>").append("<![CDATA[" + checkNull(bankCodeTo) + "]]>").append("</sundry_code>");
				   	  	  retTabSepStrBuff.append("<sundry_name>").append("<![CDATA[" + checkNull(bankName) + "]]>").append("</sundry_name>");
				   	  }
				   	else
				   	  {
						// Rows of other series show their own SUNDRY_CODE and the name resolved by
						// the query.
						retTabSepStrBuff.append("<sundry_code>").append("<![CDATA[" + checkNull(rs.getString("SUNDRY_CODE")) + "]]>").append("</sundry_code>");
						retTabSepStrBuff.append("<sundry_name>").append("<![CDATA[" + checkNull(rs.getString("SUNDRY_NAME")) + "]]>").append("</sundry_name>");
				      }
					retTabSepStrBuff.append("<amt_adj>").append("<![CDATA[" + checkNull(rs.getString("AMT_ADJ")) + "]]>").append("</amt_adj>");
					retTabSepStrBuff.append("<tran_date>").append("<![CDATA[" + tranDateStr + "]]>").append("</tran_date>");
					retTabSepStrBuff.append("<ref_mode>").append("<![CDATA[" + checkNull(rs.getString("REF_MODE")) + "]]>").append("</ref_mode>");
					// tran_ser, tran_no and tran_id are echoed back so process and updateTable can
					// re-read the log row and find its source document for the exchange rate.
					retTabSepStrBuff.append("<tran_ser>").append("<![CDATA[" + checkNull(rs.getString("TRAN_SER") ) + "]]>").append("</tran_ser>");
					retTabSepStrBuff.append("<tran_no>").append("<![CDATA[" + checkNull(rs.getString("TRAN_NO")) + "]]>").append("</tran_no>");
					retTabSepStrBuff.append("<bank_code>").append("<![CDATA[" + checkNull(rs.getString("BANK_CODE")) + "]]>").append("</bank_code>");
					retTabSepStrBuff.append("<site_code>").append("<![CDATA[" + checkNull(rs.getString("SITE_CODE")) + "]]>").append("</site_code>");
					retTabSepStrBuff.append("<acct_code>").append("<![CDATA[" + checkNull(rs.getString("ACCT_CODE")) + "]]>").append("</acct_code>");
					retTabSepStrBuff.append("<cctr_code>").append("<![CDATA[" + checkNull(rs.getString("CCTR_CODE")) + "]]>").append("</cctr_code>");
					retTabSepStrBuff.append("<status>").append("<![CDATA[" + checkNull(rs.getString("STATUS")) + "]]>").append("</status>");
					retTabSepStrBuff.append("<tran_id>").append("<![CDATA[" + checkNull(rs.getString("TRAN_ID")) + "]]>").append("</tran_id>");
					retTabSepStrBuff.append("<remarks>").append("<![CDATA[" + checkNull(rs.getString("REMARKS")) + "]]>").append("</remarks>");
					retTabSepStrBuff.append("<exch_rate>").append("<![CDATA[" + checkNull(rs.getString("EXCH_RATE")) + "]]>").append("</exch_rate>");
					// The header eff_date is copied into every row. updateTable uses this per-row
					// value first and falls back to the header only when it is blank.
					retTabSepStrBuff.append("<eff_date>").append("<![CDATA[" + checkNull(effDate) + "]]>").append("</eff_date>");
					retTabSepStrBuff.append("</Detail2>");

					cnt++;
				} while (rs.next());
				retTabSepStrBuff.append("</Header0>");
				retTabSepStrBuff.append("</group0>");
				retTabSepStrBuff.append("</DocumentRoot>");

				resultString = retTabSepStrBuff.toString();

				BaseLogger.log("3",getUserInfo(),null,"212--resultString:["+resultString+"]");
			} else {
				errCode = "VTNOREC2";
			}
			// errCode is set only on the empty path, so a built row list is never replaced by a
			// message.
			if (errCode != null && errCode.trim().length() > 0) {
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
				resultString = errString;
				BaseLogger.log("3",getUserInfo(),null,"errString: "+errString);
			}
		}
		catch (SQLException e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :getData(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :getData(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		finally {
			// Cleanup failures are swallowed so they cannot replace the result or an exception
			// already leaving the method.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}				
				BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
				// A connection received from the caller is left open for the caller.
				if (isLocalConn) {
					conn.close();
					conn = null;
				}
				genericUtility = null;
			}
			catch (Exception d) {
				;
			}
		}
		return resultString;
	}

	/**
	 * The argument roles are swapped here: xmlString2 is parsed as the detail Document and
	 * xmlString as the header, and the header is passed first. A blank string leaves its Document
	 * null, and the null connection makes the Document overload manage its own.
	 */
	@Override
	public String process(String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException {
		String retStr = "";
		Document tesdom = null;
		Document dom1 = null;
		
		E12GenericUtility genericUtility = new E12GenericUtility();
		Connection conn = null;
		try{
			BaseLogger.log("3",getUserInfo(),null,"BankRecoPrc:: IN process 1::");

			if (xmlString2 != null && xmlString2.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"Detail XML String  :" + xmlString2);
				tesdom = genericUtility.parseString(xmlString2);
			}
			
			if (xmlString != null && xmlString.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"Header XML String :" + xmlString);
				dom1 = genericUtility.parseString(xmlString);
			}
			retStr = process(dom1, tesdom, windowName, xtraParams, conn);

			BaseLogger.log("3",getUserInfo(),null,"return String [Process] :" + retStr);

		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :getData(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			throw new ITMException(e);
		} finally {
			genericUtility = null;
		}
		return retStr;
	}

	/**
	 * Validates the selected Detail2 rows before anything is written. For each row it reads
	 * tran_id, tran_ser and tran_no, looks the row up in BANKTRAN_LOG, and stops with VTRECON1 at
	 * the first row already in status R. Only when no row is reconciled and at least one tran_id
	 * exists in the log does it call updateTable, whose result code is turned into the returned
	 * message.
	 */
	public String process(Document headerDom, Document detailDom, String windowName, String xtraParams, Connection conn) throws RemoteException, ITMException {
		double amount = 0, amount1 = 0, amtAdj = 0, totalAmtBc = 0, totalAmtCurr   = 0;
		int cnt                    = 0;
		double exchRate            = 0;
		String currCode     = "";
		String exchRate1    = "";
		String status              = "";
		String tranId = "", tranSer = "", tranNo = "";
		String sql                 = "";
		String xmlStr       = "";
		String errCode     = "";
		String childNodeName  	   = "";
		String errString           = "";
		ResultSet rs					= null;
		PreparedStatement pstmt = null;
		int childNodeListLength		   = 0;
        int parentNodeListLength          = 0;
        NodeList parentNodeList      = null;
		NodeList childNodeList		= null;
		Node parentNode       = null;
		Node childNode				= null;
        new ConnDriver();
        E12GenericUtility genericUtility = new E12GenericUtility();
        ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		boolean isLocalConn = false;

    	try{
    		if (conn == null) {
				conn = getConnection();
				isLocalConn = true;
			}

  	        // Detail2 is the row element produced by getData, so the detail XML from that list can
  	        // be sent back as it is.
  	        parentNodeList = detailDom.getElementsByTagName("Detail2");
  	        parentNodeListLength = parentNodeList.getLength();
			BaseLogger.log("3",getUserInfo(),null,"parentNodeList : ["+parentNodeList+"]");
  	        // One prepared statement serves all rows; the result set is closed and the parameters
  	        // are cleared at the end of each iteration.
  	        sql = "SELECT AMOUNT, AMT_ADJ, STATUS, EXCH_RATE FROM BANKTRAN_LOG WHERE TRAN_ID = ? ";
  	        pstmt = conn.prepareStatement(sql);

	        for(int header = 0; header < parentNodeListLength; header++){
	        	parentNode = parentNodeList.item(header);
	        	childNodeList = parentNode.getChildNodes();
	        	childNodeListLength = childNodeList.getLength();
	        	for ( int cntr = 0; cntr < childNodeListLength; cntr++ ){
					childNode = childNodeList.item(cntr);
					childNodeName = childNode.getNodeName();
					BaseLogger.log("3",getUserInfo(),null,"childNodeName ["+childNodeName+"]");
					// Only these three children are read here, each taken from the text of the
					// element's first child node.
					if(childNodeName.equals("tran_id")){
						if(childNode.getFirstChild() != null)
						{
							tranId = childNode.getFirstChild().getNodeValue();
							BaseLogger.log("3",getUserInfo(),null,"childNodeName ["+childNodeName+"] NodeValue ["+childNode.getFirstChild().getNodeValue()+"]");
						}
					}
					else if(childNodeName.equals("tran_ser")){
						if(childNode.getFirstChild() != null){
							tranSer = childNode.getFirstChild().getNodeValue();
							BaseLogger.log("3",getUserInfo(),null,"childNodeName ["+childNodeName+"] NodeValue ["+childNode.getFirstChild().getNodeValue()+"]");
						}
					}
					else if(childNodeName.equals("tran_no")){
						if(childNode.getFirstChild() != null){
							tranNo = childNode.getFirstChild().getNodeValue();
							BaseLogger.log("3",getUserInfo(),null,"childNodeName ["+childNodeName+"] NodeValue ["+childNode.getFirstChild().getNodeValue()+"]");
						}
					}
	        	}
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				// A tran_id not found in BANKTRAN_LOG is skipped without error and is not counted
				// in cnt.
				if (rs.next()) {
					amount = rs.getDouble(1);
					amtAdj = rs.getDouble(2);
					status = rs.getString(3);
					exchRate = rs.getDouble(4);
					// A zero stored rate triggers a lookup in the source document through
					// getBanklogExchRate, whose small XML reply is parsed for curr_code and
					// exch_rate.
					if(exchRate == 0){
						xmlStr = getBanklogExchRate(tranSer, tranNo, conn);
						Document dom2 = genericUtility.parseString(xmlStr);
						currCode = genericUtility.getColumnValue("curr_code", dom2);
						exchRate1  = genericUtility.getColumnValue("exch_rate", dom2);
					}
					// a row that is already reconciled stops the process
					if (status.equals("R")) {
						// VTRECON1 is recorded and break leaves the loop, so rows after the first
						// reconciled one are not examined and nothing is written.
						errCode = "VTRECON1";
						break;
					}
					// Each row adds AMOUNT minus AMT_ADJ to a running net amount. For example, a
					// row of 500 with 100 adjusted and a row of 300 with 0 adjusted sum to 700.
					// Both totals are then recomputed from this sum using the current row's rate.
					amount -= amtAdj;
					amount1 += amount;
					totalAmtBc = amount1*exchRate;
					totalAmtCurr =  amount1/exchRate;
					cnt++;
				}
				rs.close();
				rs = null;
				pstmt.clearParameters();
			}
			pstmt.close();
			pstmt = null;
			BaseLogger.log("3",getUserInfo(),null," total cnt :" + cnt);
			// An error found during validation is returned as its message text. A connection
			// opened here is closed before returning.
			if (errCode != null && errCode.trim().length() > 0) {
				errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
				if (isLocalConn) {
					conn.close();
					conn = null;
				}
				return errString;
			}
			// When none of the selected rows exists in BANKTRAN_LOG, an empty string is returned
			// and nothing is written.
			if (cnt <= 0) {
				return "";
			}
			// updateTable re-reads the whole detail Document and writes every Detail2 row in it;
			// cnt is passed only for logging.
			errCode = updateTable(cnt, headerDom, detailDom, conn);
			if(errCode == null && errCode.trim().length() <= 0){
				errString = itmDBAccessEJB.getErrorString("", "VTRECOSUCC", "", "", conn);
				return errString;
			}
			// Turns the code from updateTable into its message text: VTPRC1 after a successful
			// last row, or VTSEQ, VTTRANID or VTBINSF.
			errString = itmDBAccessEJB.getErrorString("", errCode, "", "", conn);
			BaseLogger.log("3",getUserInfo(),null,"errString becomes: "+errString);
			return errString;
		}
		catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :process(String xmlString2, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally {
			// Statements and the result set are closed here as well, because the early returns and
			// the exception path skip the closes in the try block.
			try {
				    BaseLogger.log("3",getUserInfo(),null,"Closing Connection.....");
					if (isLocalConn) {
						conn.close();
						conn = null;
					}
					genericUtility = null;
				  if(rs != null)
					{
						rs.close();
						rs = null;
					}
					if(pstmt != null)
					{
						pstmt.close();
						pstmt = null;
					}
				} catch (Exception d) 	{
					;
				}
			}
		}


	/**
	 * Writes the reconciliation for each Detail2 row. It gets a new BANK_STATEMENT id from the
	 * TRANSETUP key settings, inserts the statement row in status R, records the link in
	 * bankreco_trace, updates the BANKTRAN_LOG row, and commits after each row. It returns a code,
	 * not a message: VTSEQ when the key setup is missing, VTTRANID when no id can be generated,
	 * and otherwise the outcome of the last row processed, VTPRC1 or VTBINSF.
	 */
	private String updateTable(int cnt, Document headerDom, Document detailDom, Connection conn) throws RemoteException, ITMException {
		Document dom1 = null;
		BaseLogger.log("3",getUserInfo(),null,"Counter :["+cnt+"]\n detailDom :["+detailDom+"]\n headerDom :["+headerDom+"]");
		String errCode                    = "";
		String errString           = "";
		String childNodeName       = null;                     
		String tranId              = ""; 
		String tranType            = "" ;
		String tranDate               = "";
		String bankCode              = "";
		String siteCode              = "";
		String tranSer              = "";
		String tranNo            = "";
		String refNo              = "";
		String refDate              = "";
		String refMode              = "";
		String amount             = "";
		String sundryCode               = "";
		String acctCode              = "";
		String cctrCode              = "";
		String amtAdj         = "";
		String remarks              = "";
		String currCode               = "";
		String exchRate         = "";
		String xmlStr           = "";
		String status            = "";
		ArrayList<String> insertedIds    = new ArrayList<String>();
		ArrayList<String> tranIdList    = new ArrayList<String>();
		ArrayList<Double> amtList    = new ArrayList<Double>();
		ResultSet rSet                 = null;
		PreparedStatement pstmt        = null;
		PreparedStatement pstmt1       = null;
		PreparedStatement pstmt2		= null;
		PreparedStatement pstmt3	= null;
		String keyStringQuery = "";
		double amt             = 0d;
	    int childNodeListLength        = 0;
	    int parentNodeListLength = 0;
	    int counter = 0;
	    Date currDate = null;
	    double exchRateValue = 0;
	    double amtAdjBase = 0;
	    double amtCheck = 0;
	    double amount1 = 0;
	    double amt2 = 0;
	    double amt3 = 0;
	    double exch = 0;
	    double adjAmt = 0;
	    double amtLog = 0;
	    double amtAdj1 = 0;
	    int comp =0;
		double exchRateD = 0;
		double amtAdjD = 0;
	    NodeList parentNodeList = null; 
		NodeList childNodeList  = null;
		Node parentNode         = null;
		Node childNode          = null;
String xmlValues="",effDate="",tranSer1="",keyString="",keyCol="";	    
String uniqueKey=null;
String insertSql = "";
String updateSql = "";
int insertCnt = 0;
int updateCnt = 0;
Date effDate1=null;
Date refDate2=null;
	    
E12GenericUtility genericUtility = new E12GenericUtility();
ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
        try {
			// The header's bank_code and ref_date act as starting values; a Detail2 row carrying
			// its own bank_code or ref_date replaces them.
			bankCode = genericUtility.getColumnValue("bank_code", headerDom);
			refDate = genericUtility.getColumnValue("ref_date", headerDom);
			
			// The key string, id column and series configured for the W_BANK_STATEMENT window
			// drive TransIDGenerator. Without that setup the method stops with VTSEQ before
			// touching any row.
			keyStringQuery = "SELECT KEY_STRING, TRAN_ID_COL, REF_SER FROM TRANSETUP WHERE UPPER(TRAN_WINDOW) = 'W_BANK_STATEMENT'";
			pstmt = conn.prepareStatement(keyStringQuery);
			rSet = pstmt.executeQuery();
			if (rSet.next()) 
			{
				    keyString = rSet.getString(1);
		            keyCol = rSet.getString(2);
		            tranSer1 = rSet.getString(3);
			}
		    else
		    {
		    	errCode = "VTSEQ";
		    	return errCode;
		    }
			pstmt.close();
			pstmt = null;
        	parentNodeList = detailDom.getElementsByTagName("Detail2");
        	parentNodeListLength = parentNodeList.getLength();
        	BaseLogger.log("3",getUserInfo(),null,"parentNodeListLength:::::::::"+parentNodeListLength);
        	// Each Detail2 row is handled in turn: its fields are read, an id is generated, the
        	// inserts and the update are run, and the work is committed.
        	for ( int selectedRow = 0; selectedRow < parentNodeListLength; selectedRow++){   
				parentNode = parentNodeList.item(selectedRow);
				childNodeList = parentNode.getChildNodes();
				childNodeListLength = childNodeList.getLength();				
				BaseLogger.log("3",getUserInfo(),null,"childNodeListLength::: "+childNodeListLength+"\n");				
				// Child elements are matched by name. An element that is present but empty gets a
				// default: an empty string, or 0 for amount, amt_adj and exch_rate.
				for ( int childRow = 0; childRow < childNodeListLength; childRow++ ){
						childNode = childNodeList.item(childRow);
						childNodeName = childNode.getNodeName();						
						BaseLogger.log("3",getUserInfo(),null,"Child node"+childNodeName);
						if ( childNodeName.equals( "tran_id" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									tranId = childNode.getFirstChild().getNodeValue();
									BaseLogger.log("3",getUserInfo(),null,"Tran id is:"+tranId);
								}
								else{	
									tranId = "";
								}
							}	
						}
						else if ( childNodeName.equals( "amount" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									amount = childNode.getFirstChild().getNodeValue();
									BaseLogger.log("3",getUserInfo(),null,"Amount is:"+amount);
								}
								else{	
									amount = "0";
								}
							}	
						}
						else if ( childNodeName.equals( "amt_adj" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									amtAdj = childNode.getFirstChild().getNodeValue();
									BaseLogger.log("3",getUserInfo(),null,"Amount Adj is:"+amtAdj);
								}
								else{	
									amtAdj = "0";
								}
							}	
						}						
						else if ( childNodeName.equals( "tran_type" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									tranType = childNode.getFirstChild().getNodeValue();
								}
								else{	
									tranType = "";
								}
							}	
						}
						else if ( childNodeName.equals( "tran_date" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									tranDate = childNode.getFirstChild().getNodeValue();
								}
								else{	
									tranDate = "";
								}
							}	
						} 
						else if ( childNodeName.equals( "bank_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									bankCode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									bankCode = "";
								}
							}	
						}
						else if ( childNodeName.equals( "site_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									siteCode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									siteCode = "";
								}
							}	
						}
						else if ( childNodeName.equals( "tran_ser" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									tranSer = childNode.getFirstChild().getNodeValue();
								}
								else{	
									tranSer = "";
								}
							}	
						}
						else if ( childNodeName.equals( "tran_no" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									tranNo = childNode.getFirstChild().getNodeValue();
								}
								else{	
									tranNo = "";
								}
							}	
						}
						else if ( childNodeName.equals( "ref_no" ) ){							
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
													
									refNo = childNode.getFirstChild().getNodeValue();
								}
								else{	
									refNo = "";
								}
							}	
							// A blank ref_no, or the text null, becomes two spaces before the
							// insert.
							if(refNo == null || refNo.trim().length() == 0 || "null".equals(refNo)){
								refNo = "  ";
							}
						}
						else if ( childNodeName.equals( "ref_date" ) ){
							
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									refDate = childNode.getFirstChild().getNodeValue();
								}
								else{	
									refDate = "";
								}
							}	
						}
						else if ( childNodeName.equals( "ref_mode" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									refMode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									refMode = "";
								}
							}	
						}
						else if ( childNodeName.equals( "sundry_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									sundryCode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									sundryCode = "";
								}
							}	
						}
						else if ( childNodeName.equals( "acct_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									acctCode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									acctCode = "";
								}
							}	
						} 
						else if ( childNodeName.equals( "cctr_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									cctrCode = childNode.getFirstChild().getNodeValue();
								}
								else{	
									cctrCode = "";
								}
							}	
						} 
						else if ( childNodeName.equals( "remarks" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									remarks = childNode.getFirstChild().getNodeValue();
								}
								else{	
									remarks = "";
								}
							}	
						}
						else if ( childNodeName.equals( "curr_code" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									currCode= childNode.getFirstChild().getNodeValue();
								}
								else{	
									currCode = "";
								}
							}	
						}
						else if ( childNodeName.equals( "exch_rate" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null) ){
									exchRate= childNode.getFirstChild().getNodeValue();
								}
								else{	
									exchRate = "0";
								}
							}	
						}
						else if ( childNodeName.equals( "eff_date" ) ){
							if ( childNode != null ){
								if ( (childNode.getFirstChild() != null)){
									if((childNode.getFirstChild().getNodeValue() != null )){
										effDate= childNode.getFirstChild().getNodeValue();
									}
									else{
										effDate = "";
									}
								}
								else{	
									effDate = "";
								}
							}
						}
						
						
						BaseLogger.log("3",getUserInfo(),null,"tranType["+tranType+"]" + "tranDate["+tranDate+"]" + "bankCode["+bankCode+"]" + "siteCode["+siteCode+"]" + "tranSer["+tranSer+"]" +
								"tranNo["+tranNo+"]" + "refNo["+refNo+"]" + "refDate["+refMode+"]" + "sundryCode["+sundryCode+"]" + "acctCode["+acctCode+"]" +
										"cctrCode["+cctrCode+"]" + "remarks["+remarks+"]" + "currCode["+currCode+"]" + "exchRate["+exchRate+"]" + "effDate["+effDate+"]");

				  }
						 
				// The inner try catches only SQLException from this row's writes. It rolls back
				// the uncommitted work before rethrowing, so rows committed earlier stay written.
				try{
				  	/********** START:getting  unique key from KeyString table */
					xmlValues="<?xml version=\"1.0\" encoding=\"utf-8\"?><Root>";
					xmlValues +="<Header></Header>";
					xmlValues+="<Detail1>";
					xmlValues +="</Detail1></Root>";
			
													
					BaseLogger.log("3",getUserInfo(),null,"xmlValues  :["+xmlValues+"]");
					TransIDGenerator tg = new TransIDGenerator( xmlValues, "BASE", "" );
					uniqueKey = tg.generateTranSeqID(tranSer1, keyCol, keyString ,conn);
					BaseLogger.log("3",getUserInfo(),null,"uniqueKey Tran Id :["+uniqueKey+"]");
					// The generator signals failure with the text ERROR. The method then returns
					// VTTRANID, and rows committed earlier in this loop remain in place.
					if(uniqueKey.equals("ERROR"))
					{
	                 errCode = "VTTRANID";
	                 return errCode;
					}
	/********** END:getting  unique key from KeyString table */

						status = "R";

						// A blank exch_rate or amt_adj becomes 0 so that parseDouble does not fail
						// on an empty string.
						exchRate = exchRate != null && exchRate.trim().length() > 0 ? exchRate.trim() : "0";
						amtAdj = amtAdj != null && amtAdj.trim().length() > 0 ? amtAdj.trim() : "0";
						exchRateD = Double.parseDouble(exchRate);
						amtAdjD = Double.parseDouble(amtAdj);

						// A zero rate is replaced by the source document's currency and rate, the
						// same lookup process uses. A null exch_rate in the reply leaves the rate
						// at 0.
						if(exchRateD == 0){
							xmlStr = getBanklogExchRate(tranSer, tranNo, conn);
							dom1 = genericUtility.parseString(xmlStr);
							currCode = checkNull(genericUtility.getColumnValue("curr_code", dom1));
							exchRate = genericUtility.getColumnValue("exch_rate", dom1);
							exchRateD = exchRate == null ? 0 : Double.parseDouble(exchRate);
							 amtAdjBase = amtAdjD * exchRateD;
						}
						else
						{
							amtAdjBase = amtAdjD * exchRateD;	
						}

						// The current date stamps both CHG_DATE and STATUS_DATE of the new
						// statement row.
						currDate = new Date(System.currentTimeMillis());
						
						// The row's eff_date takes precedence; the header's eff_date is used only
						// when the row's value is blank.
						if(effDate == null || effDate.trim().length() == 0){
							effDate = genericUtility.getColumnValue("eff_date",headerDom);
						}
						if(remarks ==null)
						{
							remarks =" ";
						}
						amt = Double.valueOf(amount);
						BaseLogger.log("3",getUserInfo(),null,"Amount@@@@@@@@@@@@"+amt);
						amt3 = Double.valueOf(amtAdj);
						BaseLogger.log("3",getUserInfo(),null,"Adj Amount@@@@@@@@@@@@"+amt3);
						// Dates are converted from the application format to the database format
						// before Date.valueOf. A blank ref_date inserts a null REF_DATE.
						if(effDate != null && effDate.trim().length() > 0){
							effDate1 = Date.valueOf(genericUtility.getValidDateString(effDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()));
						}
						BaseLogger.log("3",getUserInfo(),null,"effDate1 :"+effDate1);
						BaseLogger.log("3",getUserInfo(),null,"refDate :"+(new Date(System.currentTimeMillis())));
						refDate2 = null;
						if(refDate != null && refDate.trim().length() > 0){
							refDate2 = Date.valueOf(genericUtility.getValidDateString(refDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()));
						}
						BaseLogger.log("3",getUserInfo(),null,"refDate2 :"+refDate2);
						// The statement row is inserted already in status R, with AUTO_ENTRY Y and
						// a single space in EDI_REF. The effective date goes into both EFF_DATE
						// and STAT_DATE, and CHG_USER and CHG_TERM are fixed to Base.
						insertSql = "INSERT INTO BANK_STATEMENT(TRAN_ID, BANK_CODE, SITE_CODE, REF_NO, REF_DATE, REF_MODE, AMOUNT, TRAN_TYPE, " +
						"EDI_REF, REMARKS, STATUS, CHG_DATE, CHG_USER, CHG_TERM, AMT_ADJ, EFF_DATE, AUTO_ENTRY, STATUS_DATE, EXCH_RATE, CURR_CODE , STAT_DATE)" +
						" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
						pstmt1 = conn.prepareStatement(insertSql);
						pstmt1.setString(1, uniqueKey);
						pstmt1.setString(2, bankCode);
						pstmt1.setString(3, siteCode);
						pstmt1.setString(4, refNo);
						pstmt1.setDate(5, refDate2);
						pstmt1.setString(6, refMode);
						pstmt1.setDouble(7,amt);
						pstmt1.setString(8, tranType);
						pstmt1.setString(9, " ");
						pstmt1.setString(10, remarks);
						pstmt1.setString(11, status);
						pstmt1.setDate(12, currDate);
						pstmt1.setString(13, "Base");
						pstmt1.setString(14, "Base");
						pstmt1.setDouble(15,amt3);
						pstmt1.setDate(16,effDate1);
						pstmt1.setString(17, "Y");
						pstmt1.setDate(18, currDate);
						pstmt1.setDouble(19, exchRateD);
						pstmt1.setString(20, currCode);
						pstmt1.setDate(21,effDate1);
						insertCnt = pstmt1.executeUpdate();
						BaseLogger.log("3",getUserInfo(),null,"insertCnt :"+insertCnt);
						BaseLogger.log("3",getUserInfo(),null,"counter :"+counter);
						// The trace row and the log update are written only when the statement
						// insert affected a row.
						if(insertCnt!=0)
						{
							
							
							// bankreco_trace links the new statement id to the log tran_id
							// together with the row amount, so each reconciliation can be traced
							// from either side.
							insertSql = "insert into bankreco_trace(tran_id__stat, tran_id__log, amount) values (?, ?, ?)";
							BaseLogger.log("3",getUserInfo(),null,"tranIdList.get(intcnt).toString() :"+tranId);
							pstmt2 = conn.prepareStatement(insertSql);
							pstmt2.setString(1,uniqueKey);
							pstmt2.setString(2,tranId);
							pstmt2.setDouble(3,amt);
							insertCnt = pstmt2.executeUpdate();
									pstmt2.close();
									pstmt2 = null;
					BaseLogger.log("3",getUserInfo(),null,"insertCnt :"+insertCnt);
					BaseLogger.log("3",getUserInfo(),null,"cnt :"+cnt);
									 // The log row moves to status R, which removes it from later
									 // getData lists and makes process refuse it. Its AMT_ADJ
									 // grows by the full AMOUNT (for example, 500 with AMT_ADJ 0
									 // becomes 500), and the rate and currency used for the
									 // statement are stored back.
									 updateSql = "UPDATE BANKTRAN_LOG SET STATUS = ?, AMT_ADJ = AMT_ADJ + ?, EXCH_RATE = ?, CURR_CODE = ? WHERE TRAN_ID = ?";
									 BaseLogger.log("3",getUserInfo(),null,"updateSql  :"+updateSql);
									 pstmt3 = conn.prepareStatement(updateSql);
									 pstmt3.setString(1,status);
									 pstmt3.setDouble(2,amt);
									 pstmt3.setDouble(3,exchRateD);
									 pstmt3.setString(4,currCode);
									 pstmt3.setString(5,tranId);
									 updateCnt = pstmt3.executeUpdate();
									BaseLogger.log("3",getUserInfo(),null,"updateCnt :"+updateCnt);
									pstmt3.close();
									pstmt3 = null;
									// Committing here, row by row, means a failure on a later row
									// cannot undo this one.
									conn.commit();
									// VTPRC1 is overwritten by the next row's outcome, so the
									// returned code reflects only the last row.
									errCode = "VTPRC1";								
									pstmt1.close();
									pstmt1 = null;
						}
						else{
							// An insert that affected no row yields VTBINSF. The loop still moves
							// on, and a later successful row replaces the code.
							errCode = "VTBINSF";
							pstmt1.close();
							pstmt1 = null;
						}
					}
				catch(SQLException d){
						// Rollback undoes only the work since the last commit, which is this
						// row's. If the rollback itself fails, that exception is thrown instead.
						try{
								conn.rollback();
						 }
						catch(Exception e){
								e.printStackTrace();
								errString = e.getMessage();
								throw new ITMException(e);
						}
					BaseLogger.log("3",getUserInfo(),null,"Exception : BankRecoPrc =>: updateTable" + d.toString());
					d.printStackTrace();
					errString = d.getMessage();
					throw new ITMException(d);
				 }
			}
		}
		catch(SQLException e){
						e.printStackTrace();
						throw new ITMException(e);
			}
		catch(Exception e){
						e.printStackTrace();
						throw new ITMException(e);
			}
		finally{
			genericUtility = null;
			// Every statement is closed here too, since the error returns and the exceptions can
			// leave them open.
			try {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (pstmt1 != null) {
					pstmt1.close();
					pstmt1 = null;
				}
				if (pstmt2 != null) {
					pstmt2.close();
					pstmt2 = null;
				}
				if (pstmt3 != null) {
					pstmt3.close();
					pstmt3 = null;
				}
			} catch (Exception d) {
				;
			}
		}
		BaseLogger.log("3",getUserInfo(),null,"errString: "+errCode);		
		return errCode;
	}
    

	/**
	 * Maps a log entry's tran_ser to the table of its source document and reads CURR_CODE and
	 * EXCH_RATE from the row whose TRAN_ID equals the log's tran_no. The values are returned as
	 * Root/Detail XML for getColumnValue. An unrecognised series runs no query and returns a Root
	 * without Detail, and a missing document row gives the same result.
	 */
	private String getBanklogExchRate(String tranSer, String tranNo, Connection conn) throws RemoteException, ITMException {
		BaseLogger.log("3",getUserInfo(),null,"TranSer :" + tranSer);
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>"). append("\r\n<Root>\r\n");
		PreparedStatement pstmt		= null;
		ResultSet rs					= null;
		boolean isSql = false;
		String sql = "";
		String tableName = "";
		try{
			// The table name comes only from the fixed list below; the transaction number is bound
			// as a parameter.
			sql = "SELECT CURR_CODE, EXCH_RATE FROM ";
			if(tranSer.equals("E-PAY")){
				tableName = " PAYMENT_EXP ";
				isSql =true;
			}
			else if(tranSer.equals("F-XFR")){
				tableName = " FUNDTRANSFER ";
				isSql =true;
			}
			else if(tranSer.equals("M-PAY")){
				tableName = " MISC_PAYMENT ";
				isSql =true;
			}
			else if(tranSer.equals("M-RCP")){
				tableName = " MISC_RECEIPT ";
				isSql =true;
			}
			else if(tranSer.equals("MPCANC")){
				tableName = " MISC_PAYMENT_CANC ";
				isSql =true;
			}
			else if(tranSer.equals("R-DIS")){
				tableName = " RCPDISHNR ";
				isSql =true;
			}
			else if(tranSer.equals("RCP")){
				tableName = " RECEIPT ";
				isSql =true;
			}
			else if(tranSer.equals("E-FUND")){
				tableName = " EXPORT_FUND ";
				isSql =true;
			}
			// The WHERE clause is appended even when no table matched; isSql stops that incomplete
			// statement from being prepared.
			sql +=tableName + " WHERE TRAN_ID = ? ";
			if(isSql){
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranNo);
				rs = pstmt.executeQuery();
				// Only the first matching document row is used.
				if(rs.next()){
    				valueXmlString.append("<Detail>\r\n");
					valueXmlString.append("<curr_code>").append(rs.getString(1)). append("</curr_code>\r\n");
					valueXmlString.append("<exch_rate>").append(rs.getString(2)). append("</exch_rate>\r\n");
					valueXmlString.append("</Detail>\r\n");
				}
				rs.close();
				rs=null;
				pstmt.close();
				pstmt = null;
			}
			valueXmlString.append("</Root>\r\n");
		} catch(Exception e) {
               BaseLogger.log("3",getUserInfo(),null,"Exception :ITMDBAccessEJB :getBanklogExchRate(String xmlString, String xmlString2):" + e.getMessage() + ":");
			throw new ITMException(e);
		}

		BaseLogger.log("3",getUserInfo(),null,"valueXmlString---getBanklogExchRate---:["+valueXmlString.toString()+"]");
       return valueXmlString.toString();
	}
	
	/**
	 * Maps null and the text null to a single space and leaves other values, including empty
	 * strings, as they are. As a result, the XML built by getData never carries the word null for
	 * a missing column.
	 */
	private String checkNull (String input){
		if (input == null || "null".equals(input)){
		input = " ";
		}
		return input;
	}

	/**
	 * Works like the four-argument getData but forwards the caller's connection, which the
	 * Document overload then leaves open. Passing null makes that overload open and close its own.
	 */
	public String getData(String xmlString, String xmlString2, String windowName, String xtraParams, Connection conn) throws RemoteException, ITMException {
		String rtrStr = "";

		Document dom = null;
		Document dom1 = null;
		
		E12GenericUtility genericUtility = new E12GenericUtility();
		try
		{
			
			if (xmlString != null && xmlString.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"inside getData XML String :" + xmlString);
				dom = genericUtility.parseString(xmlString);
			}

			if (xmlString2 != null && xmlString2.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"inside getData XML String :" + xmlString2);
				dom1 = genericUtility.parseString(xmlString2);
			}
			rtrStr = getData(dom, dom1, windowName, xtraParams, conn);
			BaseLogger.log("3",getUserInfo(),null,"rtrStr ["+rtrStr+"]");

		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :2getData(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			throw new ITMException(e);
		}
		finally {
			 genericUtility = null;
			}
		return rtrStr;
	}
	/**
	 * Works like the four-argument process, including the swapped header and detail roles, but
	 * forwards the caller's connection. That connection stays open for the caller, although
	 * updateTable has already committed each written row on it.
	 */
	public String process(String xmlString, String xmlString2, String windowName, String xtraParams, Connection conn) throws RemoteException, ITMException {
		String retStr = "";
		Document tesdom = null;
		Document dom1 = null;
		
		E12GenericUtility genericUtility = new E12GenericUtility();
		try{
			
			if (xmlString2 != null && xmlString2.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"inside process Detail XML String  :" + xmlString2);
				tesdom = genericUtility.parseString(xmlString2);
			}
			
			if (xmlString != null && xmlString.trim().length() != 0) {
				BaseLogger.log("3",getUserInfo(),null,"inside process Header XML String :" + xmlString);
				dom1 = genericUtility.parseString(xmlString);
			}
			retStr = process(dom1, tesdom, windowName, xtraParams, conn);

			BaseLogger.log("3",getUserInfo(),null,"return String [Process] :" + retStr);

		} catch (Exception e) {
			BaseLogger.log("3",getUserInfo(),null,"Exception :BankRecoEJB :inside process(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() + ":");
			throw new ITMException(e);
		} finally {
			genericUtility = null;
		}
		return retStr;
	}
}
