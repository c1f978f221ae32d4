/*
 * Checks the workflow confirm of supplier banks, keyed as supplier:effective from:valid upto, with
 * the employee, a header XML naming the supplier, and SUPAPRV or SUPREJECT. Approval has the same
 * effect as SupplierBankConf's confirm: the start moves to today and the approver is recorded.
 * Rejection marks the row R. A key that matches no row changes nothing.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class SupplierBankWfConfTest {
	static final String XML = "<Root><Detail1><supp_code>S1</supp_code></Detail1></Root>";

	static Object[] row(String bank) throws Exception {
		// Looks a row up by bank code alone, which is unique in each fixture.
		return TestDb.rows("SELECT TO_CHAR(EFF_FROM, 'YYYY-MM-DD'), CONFIRMED, ACTIVE_YN, WF_STATUS, EMP_CODE__APRV FROM SUPPLIER_BANK WHERE BANK_CODE__BEN = '" + bank + "'").get(0);
	}

	@Test
	void approvesThroughSupplierBankConfAndRejects() throws Throwable {
		TestDb.fresh("INSERT INTO USERS (CODE, EMP_CODE) VALUES ('ADMIN', 'E001')",
				"INSERT INTO SUPPLIER_BANK (SUPP_CODE, BANK_CODE__BEN, EFF_FROM, VALID_UPTO, CONFIRMED, ACTIVE_YN, WF_STATUS) VALUES ('S1', 'B1', DATE '2026-12-01', DATE '2099-12-31', 'N', 'N', 'S'), ('S1', 'B2', DATE '2026-12-02', DATE '2099-12-31', 'N', 'N', 'S')");

		// The key's dates match B1's EFF_FROM and VALID_UPTO, so B1 is approved and the call
		// returns Y.
		assertEquals("Y", TestDb.run("SupplierBankWfConf", "confirm", "S1:01/12/2026:31/12/2099", "E001", XML, "SUPAPRV"));
		assertArrayEquals(new Object[] { LocalDate.now().toString(), "Y", "Y", "C", "E001" }, row("B1"));

		assertEquals("Y", TestDb.run("SupplierBankWfConf", "confirm", "S1:02/12/2026:31/12/2099", "E001", XML, "SUPREJECT"));
		// Rejected B2 keeps its start date and gets WF_STATUS R with no approver.
		assertArrayEquals(new Object[] { "2026-12-02", "N", "N", "R", null }, row("B2"));
	}

	@Test
	void anUnknownKeyIsNeitherApprovedNorRejected() throws Throwable {
		TestDb.fresh("INSERT INTO TRANSETUP (TRAN_WINDOW, EDI_OPTION) VALUES ('w_supplier_bank', '0')",
				"INSERT INTO SUPPLIER_BANK (SUPP_CODE, BANK_CODE__BEN, EFF_FROM, VALID_UPTO, CONFIRMED, ACTIVE_YN, WF_STATUS) VALUES ('S1', 'B1', DATE '2026-12-01', DATE '2099-12-31', 'N', 'N', 'S')");

		// No row starts on the key's date, so approve returns VTMCONF20 and reject returns an
		// empty string.
		assertTrue(TestDb.run("SupplierBankWfConf", "confirm", "S1:05/12/2026:31/12/2099", "E001", XML, "SUPAPRV").contains("id=\"VTMCONF20\""));
		assertEquals("", TestDb.run("SupplierBankWfConf", "confirm", "S1:05/12/2026:31/12/2099", "E001", XML, "SUPREJECT"));
		assertArrayEquals(new Object[] { "2026-12-01", "N", "N", "S", null }, row("B1"));
	}
}
