/*
 * Checks portal approval of a supplier amendment. For a known amendment, the supplier's fields are
 * overwritten from the XML, the amendment is marked A and the call returns Y. For an unknown
 * amendment, the call returns N and the supplier stays as it was.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SupplierInetPortalAprvTest {
	/**
	 * The five SUPPLIER columns that the amendment XML can set.
	 */
	static final String SUPPLIER = "SELECT TELE1, PAN_NO, EMAIL_ADDR, FAX, TAX_REG_ST FROM SUPPLIER WHERE SUPP_CODE = 'S1'";

	static String xml(String tranId) {
		// Detail XML with a new telephone, PAN, email and tax registration, and no fax element.
		return "<Root><Detail1><tran_id>" + tranId + "</tran_id><supp_code>S1</supp_code><tele1>555-01</tele1><pan_no>PAN9</pan_no>"
				+ "<email_addr>ap@s1.test</email_addr><tax_reg_st>TR7</tax_reg_st></Detail1></Root>";
	}

	@Test
	void copiesTheAmendedFieldsAndApprovesTheAmendmentOrUndoesBoth() throws Throwable {
		TestDb.fresh("INSERT INTO SUPPLIER (SUPP_CODE, TELE1, PAN_NO, EMAIL_ADDR, FAX) VALUES ('S1', '111', 'PAN1', 'old@s1.test', '999')",
				"INSERT INTO SUPP_AMD (TRAN_ID, SUPP_CODE, WF_STATUS) VALUES ('SA1', 'S1', 'S')");

		// SA9 has no SUPP_AMD row, so the call returns N and S1 keeps its old values.
		assertEquals("N", TestDb.run("SupplierInetPortalAprv", "confirm", "SA9", "E001", xml("SA9"), "P1", "Y"));
		assertArrayEquals(new Object[] { "111", "PAN1", "old@s1.test", "999", null }, TestDb.rows(SUPPLIER).get(0));

		// a field the XML leaves out (fax) is blanked
		assertEquals("Y", TestDb.run("SupplierInetPortalAprv", "confirm", "SA1", "E001", xml("SA1"), "P1", "Y"));
		assertArrayEquals(new Object[] { "555-01", "PAN9", "ap@s1.test", null, "TR7" }, TestDb.rows(SUPPLIER).get(0));
		// The amendment's WF_STATUS moves from S to A.
		assertEquals("A", TestDb.value("SELECT WF_STATUS FROM SUPP_AMD WHERE TRAN_ID = 'SA1'"));
	}
}
