/*
 * Generates an e-invoice for one drcr_rcp transaction by pushing its pending e_invoice row to the
 * GST client, and returns a message string. actionEinvoiceGen reads the row's tran_ser on a
 * short-lived connection and passes the id and series to generateEinvoice. generateEinvoice checks
 * that e_invoice rows exist and takes the first pending one. It skips that row when
 * e_invoice_update already records a registered IRN; otherwise it builds the JSON through
 * EInvoiceProcessData and sends it through EInvoicePush. Outcomes become messages through
 * getErrorString, and a connection the method opened itself is committed, or rolled back after a
 * caught exception, then closed.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.gstclient.EInvoiceProcessData;
import ibase.webitm.ejb.gstclient.EInvoicePush;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DrCrEinvoiceGenAct extends ActionHandlerEJB {

	E12GenericUtility genericUtility = new E12GenericUtility();

	/**
	 * Entry point for the action: returns whatever generateEinvoice returns, and logs and wraps
	 * any exception from the lookup or from that call in a new ITMException.
	 */
	public String actionEinvoiceGen(String tranId, String xtraParams,
			String forcedFlag) throws RemoteException, ITMException {

		Connection conn = null;
		String retString = "";

		System.out.println("inside DrCrEinvoiceGenAct.actionEinvoiceGen tranId:::"
				+ tranId);
		String sql = "";
		String refSer = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			sql = "select tran_ser from drcr_rcp where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();

			// Only the first matching row is read; when tranId has no drcr_rcp row, refSer stays
			// empty and is still passed on.
			if (rs.next()) {
				refSer = rs.getString(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			conn.close();
			conn = null;
			
			System.out.println("inside actionEinvoiceGen refSer:::"+refSer);
			// The connection passed here is null, so generateEinvoice opens, commits or rolls
			// back, and closes its own.
			retString = generateEinvoice(tranId, refSer,xtraParams, conn);
			System.out.println("inside actionEinvoiceGen retString:::"+retString);
			return retString;
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", this.getUserInfo(), null,"Exception actionEinvoiceGen.actionEinvoiceGen::" + e.getMessage());
			throw new ITMException(e);
		} finally {
			try {
				// This finds an open connection only when the lookup failed before the explicit
				// close above.
				if (conn != null && !conn.isClosed()) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the caller's connection when one is given and leaves its commit and close to the
	 * caller. Returns NOEINVOICE when no e_invoice row matches, an empty string when no row is
	 * pending or a registered IRN exists, and otherwise a message from the push step.
	 */
	public String generateEinvoice(String refId, String refSer, String xtraParams, Connection conn)
			throws RemoteException, ITMException {

		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		String sql = "";
		String retString = "";

		int count = 0;
		boolean isError = false;
		boolean isLocConn = false;

		ArrayList<String> tranIdList = null;
		HashMap processDataMap = null;
		ArrayList<JSONObject> invoiceJsonObjList = new ArrayList<JSONObject>();
		String traceMsg = "";
		String refNo = "";
		String siteCodeShip = "";
		String procStatus = "";
		String tranId = "";
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

		try {
			if (conn == null) {
				conn = this.getConnection();
				isLocConn = true;
			}
			System.out.println("inside generateEinvoice refId:::..."+refId +" ref_ser::"+refSer);

			sql = "select count(*) from e_invoice where ref_id = ? and ref_ser = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, refId);
			pstmt.setString(2, refSer);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// No e_invoice row exists for this reference, so nothing is pushed.
			if (count == 0) {
				retString = itmDBAccessEJB.getErrorString("", "NOEINVOICE", "",
						"", conn);
			} else {

				System.out.println("inside generateEinvoice refId:::::["
						+ refId + "]");

				// Matches on ref_id and ref_ser and handles just the first pending ('N') row. refSer
				// below is then taken from that row. With no pending row, retString stays empty.
				sql = "select tran_id, ref_id, ref_ser, site_code__ship from e_invoice "
						+ "where ref_id = ? and ref_ser = ? and proc_stat = 'N' ";

				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, refId);
				pstmt.setString(2, refSer);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					int invoiceUpdtCnt = 0;
					
					refNo = rs.getString("ref_id");
					refSer = rs.getString("ref_ser");
					siteCodeShip = rs.getString("site_code__ship");					
					tranId = rs.getString("tran_id");

					BaseLogger.log("3", null, null, "refNo:::"+refNo+ "tranId::::"+tranId);
					
					// Counts update rows for the same reference whose reg_stat is "1"; any count
					// above zero takes the skip branch below and leaves retString empty.
					sql = "select count(*) as updtCnt from e_invoice_update where ref_id = ? and ref_ser = ? and reg_stat = ?";
					pstmt1 = conn.prepareStatement(sql);
					pstmt1.setString(1, refNo);
					pstmt1.setString(2, refSer);
					pstmt1.setString(3, "1");
					rs1 = pstmt1.executeQuery();
					if (rs1.next()) {
						invoiceUpdtCnt = rs1.getInt("updtCnt");
					}
					
					if(pstmt1 != null){
						pstmt1.close();
						pstmt1 = null;
					}
					
					if(rs1 != null){
						rs1.close();
						rs1 = null;
					}
					
					// skip generation when a successful IRN already exists
					if(invoiceUpdtCnt > 0){
						BaseLogger.log("3", null, null,"EinvoiceProcessSchedule: Successful IRN is already present against ref_id::"+refNo+" and ref_ser::"+refSer);						
					} else {
					tranIdList = new ArrayList<String>();
					tranIdList.add(tranId);
					// The returned map is read for DATA, a list of invoice JSON objects, and
					// TRACE_MSG, text describing data that could not be built. If DATA is absent,
					// the isEmpty call throws and the general catch returns EINVFAILED.
					EInvoiceProcessData eInvoiceProcessData = new EInvoiceProcessData();
					processDataMap = eInvoiceProcessData.getProcessData(
							tranIdList, "", conn);
					invoiceJsonObjList = (ArrayList<JSONObject>) processDataMap
							.get("DATA");
					traceMsg = (String) processDataMap.get("TRACE_MSG");
					BaseLogger.log("3", null, null, "invoiceJsonObjList:::"+invoiceJsonObjList +"traceMsg::::"+traceMsg);
					if (invoiceJsonObjList.isEmpty()) {	
						
						retString = itmDBAccessEJB.getErrorString("", "NULLJSON",
								"", "", conn);
						// Swaps the text between <trace> and </trace> for the trace message, e.g.
						// "<a><trace>t</trace></a>" with traceMsg "M" becomes "<a><trace>
						// following data is incorrect: M</trace></a>".
						if (retString.indexOf("<trace>") != -1) {
							String xmlStr1 = retString.substring(0,
									retString.indexOf("<trace>"));
							String xmlStr2 = retString
									.substring(retString
											.indexOf("</trace>")
											+ "</trace>".length());
							retString = xmlStr1
									+ "<trace> following data is incorrect: "
									+ traceMsg + "</trace>" + xmlStr2;

						}
					} else {
						HashMap argDataMap = new HashMap();
						argDataMap.put("DATA", invoiceJsonObjList);
						argDataMap.put("SITE_CODE", siteCodeShip);
						// procStatus is never reassigned in this method, so PROCESS_STATUS is
						// always the empty string.
						argDataMap.put("PROCESS_STATUS", procStatus);

						EInvoicePush eInvoicePush = new EInvoicePush();
						retString = eInvoicePush.invoicePush(argDataMap, conn);
						BaseLogger.log("3", null, null, "retString after calling invoicePush::::"+retString);

						// A null or blank reply from invoicePush becomes EINVGENSUC, a reply
						// containing PRCTRNREJ becomes EINVGENREJ, and any other reply is returned
						// unchanged.
						if ((retString == null
								|| retString.trim().length() == 0) && !isError) {
							BaseLogger.log("3", null, null, "inside SUCCESS FIRST if ");
							retString = itmDBAccessEJB.getErrorString("", "EINVGENSUC",
									"", "", conn);
						} else if (retString.contains("PRCTRNREJ")
								&& !isError) {
							BaseLogger.log("3", null, null, "inside PRCTRNREJ second if ");
							retString = itmDBAccessEJB.getErrorString("",
									"EINVGENREJ", "", "", conn);
						}
						
					}
				  }
				}

				BaseLogger.log("3", null, null,"tranIdList is:::"+tranIdList);
				
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
		} catch (SQLException e1) {
			// Flags the error so a locally opened connection is rolled back in finally before the
			// wrapped exception reaches the caller.
			isError = true;
			e1.printStackTrace();
			BaseLogger.log("3", this.getUserInfo(), null, "Exception ::"
					+ e1.getMessage());
			throw new ITMException(e1);
		}catch (Exception e) {			
			// Other exceptions are not rethrown: the connection is still open here, so the
			// EINVFAILED message can be looked up before finally rolls back.
			isError = true;
			e.printStackTrace();
			BaseLogger.log("3", this.getUserInfo(), null,"Exception in generateEinvoice ::" + e.getMessage());
			retString = itmDBAccessEJB.getErrorString("", "EINVFAILED", "", "",
					conn);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				// Only a connection opened in this method is committed or rolled back; the commit
				// also runs on the NOEINVOICE and skip paths.
				if (isLocConn) {
					if (isError) {
						BaseLogger.log("3", this.getUserInfo(), null,
								"EinvoiceGenAct::Rollback from finally.");
						conn.rollback();
					} else {
						BaseLogger.log("3", this.getUserInfo(), null,
								"EinvoiceGenAct::Commit from finally.");
						conn.commit();
					}
					if (conn != null && !conn.isClosed()) {
						conn.close();
						conn = null;
					}

				}
			}  catch (Exception e) {
				e.printStackTrace();
				BaseLogger.log("3", this.getUserInfo(), null,
						"Exception generateEinvoice::" + e.getMessage());
				throw new ITMException(e);
			}
		}

		return retString;
	}

}
