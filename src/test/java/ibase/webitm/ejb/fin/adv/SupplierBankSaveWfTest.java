/*
 * Checks the workflow updates on supplier banks. updateSupplierBank makes the named bank the
 * supplier's active, confirmed one and deactivates that supplier's other banks. updateOnReject
 * marks a bank R. Both return 1 on success and 0 when no row matches.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SupplierBankSaveWfTest {
	/**
	 * User XML sent as the first argument, carrying the login code and transDB.
	 */
	static final String USER = "<Root><loginCode>ADMIN</loginCode><transDB>DriverITM</transDB></Root>";

	static String banks() throws Exception {
		StringBuilder out = new StringBuilder();
		List<Object[]> rows = TestDb.rows("SELECT BANK_CODE__BEN, ACTIVE_YN, CONFIRMED, WF_STATUS FROM SUPPLIER_BANK ORDER BY BANK_CODE__BEN");
		for (Object[] r : rows) {
			// Each row becomes its bank code, ACTIVE_YN, CONFIRMED and WF_STATUS run together, for
			// example B1YYC.
			out.append(r[0]).append(r[1]).append(r[2]).append(r[3]).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	void makesOneBankActiveAndMarksARejection() throws Throwable {
		TestDb.fresh("INSERT INTO SUPPLIER_BANK (SUPP_CODE, BANK_CODE__BEN, ACTIVE_YN, CONFIRMED, WF_STATUS) VALUES ('S1', 'B1', 'Y', 'Y', 'C'), ('S1', 'B2', 'N', 'N', 'S'), ('S1', 'B3', 'N', 'N', 'S'), ('S2', 'B1', 'Y', 'Y', 'C')");

		assertEquals("1", TestDb.run("SupplierBankSaveWf", "updateSupplierBank", USER, "S1", "B2"));
		assertEquals("1", TestDb.run("SupplierBankSaveWf", "updateOnReject", USER, "S1", "B3"));
		// S1's B1 is now inactive, B2 is active and confirmed with WF_STATUS still S, and B3 is
		// rejected; S2's B1 is untouched.
		assertEquals("B1NYC B1YYC B2YYS B3NNR", banks());
	}

	@Test
	void anUnknownBankFailsAndLeavesTheOtherBanksActive() throws Throwable {
		TestDb.fresh("INSERT INTO SUPPLIER_BANK (SUPP_CODE, BANK_CODE__BEN, ACTIVE_YN, CONFIRMED, WF_STATUS) VALUES ('S1', 'B1', 'Y', 'Y', 'C')");

		// An unknown bank answers with a message that says records not present.
		assertTrue(TestDb.run("SupplierBankSaveWf", "updateSupplierBank", USER, "S1", "B9").contains("records not present"));
		assertEquals("0", TestDb.run("SupplierBankSaveWf", "updateOnReject", USER, "S1", "B9"));
		// An empty bank code makes updateOnReject return text starting with #### Exception instead
		// of 0 or 1.
		assertTrue(TestDb.run("SupplierBankSaveWf", "updateOnReject", USER, "S1", "").startsWith("#### Exception"));
		assertEquals("B1YYC", banks());
	}
}
