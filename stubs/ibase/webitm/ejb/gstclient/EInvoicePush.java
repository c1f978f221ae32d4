/*
 * Stand-in for the government e-invoice portal and its client's push. It checks each invoice as
 * the portal does (seller and buyer GSTIN in the 15-character format, a document number, a
 * positive invoice value, the document not registered before), and records the answer for the
 * caller to read back: on E_INVOICE_UPDATE the IRN (the SHA-256 of seller GSTIN, financial year,
 * document type and number, as the portal computes it), its acknowledgement and reg_stat 1, or
 * reg_stat 0 with the error text; on E_INVOICE the proc_stat S (registered) or R (rejected). The
 * answer is committed, as the portal has given it whatever the caller does next. The result is ""
 * when every invoice is registered, and a PRCTRNREJ text naming the errors otherwise.
 */
package ibase.webitm.ejb.gstclient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EInvoicePush {
	private static final String GSTIN = "[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]";

	public String invoicePush(HashMap argDataMap, Connection conn) throws Exception {
		StringBuilder rejected = new StringBuilder();
		for (Object item : (ArrayList) argDataMap.get("DATA")) {
			JSONObject invoice = (JSONObject) item;
			JSONObject doc = invoice.getJSONObject("DocDtls");
			String seller = invoice.getJSONObject("SellerDtls").getString("Gstin");
			String error = "";
			if (!seller.matches(GSTIN)) {
				error += "Invalid seller GSTIN [" + seller + "]. ";
			}
			if (!invoice.getJSONObject("BuyerDtls").getString("Gstin").matches(GSTIN)) {
				error += "Invalid buyer GSTIN [" + invoice.getJSONObject("BuyerDtls").getString("Gstin") + "]. ";
			}
			if (doc.getString("No").trim().length() == 0) {
				error += "Document number missing. ";
			}
			if (invoice.getJSONObject("ValDtls").getDouble("TotInvVal") <= 0) {
				error += "Invoice value must be positive. ";
			}
			String[] date = doc.getString("Dt").split("/");
			int year = Integer.parseInt(date[2]), fyStart = Integer.parseInt(date[1]) >= 4 ? year : year - 1;
			String irn = sha256(seller + (fyStart + "-" + (fyStart + 1) % 100) + doc.getString("Typ") + doc.getString("No").toUpperCase());
			if (error.isEmpty() && registered(irn, conn)) {
				error = "Duplicate IRN: the document is already registered. ";
			}
			record(invoice, error.isEmpty() ? irn : null, error, conn);
			if (!error.isEmpty()) {
				rejected.append(invoice.getString("REF_ID")).append(": ").append(error);
			}
		}
		conn.commit();
		return rejected.length() == 0 ? "" : "PRCTRNREJ " + rejected.toString().trim();
	}

	private boolean registered(String irn, Connection conn) throws Exception {
		try (PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM E_INVOICE_UPDATE WHERE IRN = ? AND REG_STAT = '1'")) {
			pstmt.setString(1, irn);
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	private void record(JSONObject invoice, String irn, String error, Connection conn) throws Exception {
		try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO E_INVOICE_UPDATE (TRAN_ID, REF_SER, REF_ID, REG_STAT, IRN, ACK_NO, ACK_DATE, ERR_MSG) "
				+ "VALUES (?, ?, ?, ?, ?, ?, CASE WHEN ? IS NULL THEN NULL ELSE SYSDATE END, ?)")) {
			pstmt.setString(1, invoice.getString("TRAN_ID"));
			pstmt.setString(2, invoice.getString("REF_SER"));
			pstmt.setString(3, invoice.getString("REF_ID"));
			pstmt.setString(4, irn == null ? "0" : "1");
			pstmt.setString(5, irn);
			pstmt.setString(6, irn == null ? null : Long.toString(Long.parseLong(irn.substring(0, 12), 16)));
			pstmt.setString(7, irn);
			pstmt.setString(8, irn == null ? error.trim() : null);
			pstmt.executeUpdate();
		}
		try (PreparedStatement pstmt = conn.prepareStatement("UPDATE E_INVOICE SET PROC_STAT = ? WHERE TRAN_ID = ?")) {
			pstmt.setString(1, irn == null ? "R" : "S");
			pstmt.setString(2, invoice.getString("TRAN_ID"));
			pstmt.executeUpdate();
		}
	}

	private static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
