/*
 * Stand-in for the host platform's transaction id generator. The id is a prefix built from the
 * key string, then the next number of that series and prefix, kept in the table TRAN_SEQ. The key
 * string is a comma-separated list of parts: a part naming an element of the transaction XML
 * gives that element's value, YY and MM give the year and month of today, any other part is
 * copied as it is. An empty key string makes the series itself the prefix.
 */
package ibase.webitm.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import ibase.utility.E12GenericUtility;

public class TransIDGenerator {
	private final String xmlValues;

	public TransIDGenerator(String xmlValues, String userId, String dbName) {
		this.xmlValues = xmlValues;
	}

	/** The next id of the series, or ERROR when it cannot be made. */
	public String generateTranSeqID(String tranSer, String keyCol, String keyString, Connection conn) {
		try {
			Document dom = new E12GenericUtility().parseString(xmlValues);
			StringBuilder prefix = new StringBuilder();
			if (keyString == null || keyString.trim().length() == 0) {
				prefix.append(tranSer.replace("-", ""));
			} else {
				for (String part : keyString.split(",")) {
					part = part.trim();
					NodeList nodes = dom.getElementsByTagName(part);
					if (nodes.getLength() > 0) {
						prefix.append(nodes.item(0).getTextContent().trim());
					} else if (part.equals("YY") || part.equals("MM")) {
						prefix.append(new SimpleDateFormat(part.equals("YY") ? "yy" : "MM").format(new Date()));
					} else {
						prefix.append(part);
					}
				}
			}
			long next = 1;
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT LAST_NO FROM TRAN_SEQ WHERE TRAN_SER = ? AND PREFIX = ? FOR UPDATE")) {
				pstmt.setString(1, tranSer);
				pstmt.setString(2, prefix.toString());
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						next = rs.getLong(1) + 1;
					}
				}
			}
			String sql = next == 1 ? "INSERT INTO TRAN_SEQ (LAST_NO, TRAN_SER, PREFIX) VALUES (?, ?, ?)"
					: "UPDATE TRAN_SEQ SET LAST_NO = ? WHERE TRAN_SER = ? AND PREFIX = ?";
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setLong(1, next);
				pstmt.setString(2, tranSer);
				pstmt.setString(3, prefix.toString());
				pstmt.executeUpdate();
			}
			return prefix + String.format("%05d", next);
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}
