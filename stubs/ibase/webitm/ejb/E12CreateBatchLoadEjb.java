/*
 * Stand-in for the host platform's EDI batch load: it takes the transaction XML in for the object
 * named by storing it in the table EDI_BATCH_LOAD, and answers SUCCESS.
 */
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.w3c.dom.Document;

import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

public class E12CreateBatchLoadEjb {
	public String createBatchLoad(Document dom, String objName, String ediOption, String xtraParams, Connection conn) throws ITMException {
		try (PreparedStatement pstmt = conn.prepareStatement(
				"INSERT INTO EDI_BATCH_LOAD (OBJ_NAME, EDI_OPTION, LOGIN_CODE, DATA_XML, CREATED) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
			E12GenericUtility utility = new E12GenericUtility();
			pstmt.setString(1, objName);
			pstmt.setString(2, ediOption);
			pstmt.setString(3, utility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
			pstmt.setString(4, utility.serializeDom(dom));
			pstmt.executeUpdate();
			return "SUCCESS";
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
}
