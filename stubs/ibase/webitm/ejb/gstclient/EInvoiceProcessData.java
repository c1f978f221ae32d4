/*
 * Stand-in for the government e-invoice portal client's payload builder. For each E_INVOICE row
 * listed it reads the document it refers to (a sales invoice of series S-INV from INVOICE, a
 * debit/credit receipt note from DRCR_RCP, or a misc one from MISC_DRCR_RCP), the seller's site
 * and the buyer (CUSTOMER), and builds the invoice JSON: document details, seller and buyer with
 * their GSTIN (TAX_REG), and the values. Rows whose document is missing are left out and named in
 * the trace message.
 */
package ibase.webitm.ejb.gstclient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EInvoiceProcessData {
	/** The document tables: series, table, key column, document type. */
	private static final String[][] DOCUMENTS = {
			{ "S-INV", "INVOICE", "INVOICE_ID", "INV" },
			{ null, "DRCR_RCP", "TRAN_ID", null },
			{ null, "MISC_DRCR_RCP", "TRAN_ID", null } };

	public HashMap getProcessData(ArrayList<String> tranIdList, String xtraParams, Connection conn) throws Exception {
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		StringBuilder trace = new StringBuilder();
		for (String tranId : tranIdList) {
			JSONObject invoice = null;
			String refSer = "", refId = "";
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT REF_SER, REF_ID FROM E_INVOICE WHERE TRAN_ID = ?")) {
				pstmt.setString(1, tranId);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						refSer = rs.getString(1);
						refId = rs.getString(2);
						invoice = document(tranId, refSer, refId, conn);
					}
				}
			}
			if (invoice == null) {
				trace.append("no document ").append(refSer).append('/').append(refId).append(" for e-invoice ").append(tranId).append("; ");
			} else {
				data.add(invoice);
			}
		}
		HashMap result = new HashMap();
		result.put("DATA", data);
		result.put("TRACE_MSG", trace.toString());
		return result;
	}

	private JSONObject document(String tranId, String refSer, String refId, Connection conn) throws Exception {
		for (String[] doc : DOCUMENTS) {
			if (doc[0] != null && !doc[0].equals(refSer)) {
				continue;
			}
			String sql = "SELECT D.TRAN_DATE, D.NET_AMT, D.TAX_AMT, S.TAX_REG, S.DESCR, C.TAX_REG, C.CUST_NAME, D.DRCR_FLAG FROM "
					+ doc[1] + " D LEFT JOIN SITE S ON S.SITE_CODE = D.SITE_CODE LEFT JOIN CUSTOMER C ON C.CUST_CODE = D.CUST_CODE WHERE D."
					+ doc[2] + " = ?";
			if (doc[0] == null) {
				sql = sql + " AND D.TRAN_SER = ?";
			} else {
				sql = sql.replace("D.DRCR_FLAG", "'" + doc[3] + "'");
			}
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setString(1, refId);
				if (doc[0] == null) {
					pstmt.setString(2, refSer);
				}
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						double assVal = rs.getDouble(2) - rs.getDouble(3);
						String type = rs.getString(8);
						return new JSONObject()
								.put("TRAN_ID", tranId).put("REF_SER", refSer).put("REF_ID", refId)
								.put("DocDtls", new JSONObject().put("Typ", "D".equals(type) ? "DBN" : "C".equals(type) ? "CRN" : type)
										.put("No", refId).put("Dt", new SimpleDateFormat("dd/MM/yyyy").format(rs.getTimestamp(1))))
								.put("SellerDtls", new JSONObject().put("Gstin", value(rs.getString(4))).put("LglNm", value(rs.getString(5))))
								.put("BuyerDtls", new JSONObject().put("Gstin", value(rs.getString(6))).put("LglNm", value(rs.getString(7))))
								.put("ValDtls", new JSONObject().put("AssVal", assVal).put("TotInvVal", rs.getDouble(2)));
					}
				}
			}
		}
		return null;
	}

	private static String value(String s) {
		return s == null ? "" : s.trim();
	}
}
