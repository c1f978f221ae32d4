/*
 * Stand-in for the host platform's export of a transaction as XML: the row of the object's table
 * whose key column holds the id, one element per column under Root/Detail1.
 */
package ibase.webitm.ejb.sys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import ibase.webitm.utility.ITMException;

public class CreateRCPXML {
	/** The table behind each object (screen) that the jobs export. */
	private static final Map<String, String> TABLES = Map.of("w_misc_pay", "MISC_PAYMENT", "w_misc_pay_canc", "MISC_PAYMENT_CANC",
			"w_fundtransfer", "FUNDTRANSFER", "w_payment_exp", "PAYMENT_EXP", "w_supplier_bank", "SUPPLIER_BANK");
	private final String objName;
	private final String keyCol;

	public CreateRCPXML(String objName, String keyCol) {
		this.objName = objName;
		this.keyCol = keyCol;
	}

	public String getTranXML(String tranId, Connection conn) throws ITMException {
		String table = TABLES.getOrDefault(objName, objName.replaceFirst("^w_", ""));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><Root><Header0><objName>" + objName + "</objName></Header0>");
		try (PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + table + " WHERE " + keyCol + " = ?")) {
			pstmt.setString(1, tranId);
			try (ResultSet rs = pstmt.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					xml.append("<Detail1>");
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						String name = meta.getColumnName(i).toLowerCase();
						String value = rs.getString(i);
						xml.append('<').append(name).append("><![CDATA[").append(value == null ? "" : value).append("]]></").append(name).append('>');
					}
					xml.append("</Detail1>");
				}
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
		return xml.append("</Root>").toString();
	}
}
