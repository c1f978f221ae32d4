/*
 * Runs the BankGauranteeAmdConf confirm action and checks what it does to an LC_VOUCHER row and to
 * its LC_VOUCHER_AMEND row. The test first confirms an open amendment and reads the voucher back,
 * then confirms an amendment that is already confirmed and an unknown id, checking that the
 * voucher is not touched.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BankGauranteeAmdConfTest {
	/**
	 * The caller appends a quoted voucher id. Dates come back as YYYY-MM-DD text so they compare
	 * as strings, and the last column holds the id of the amendment applied.
	 */
	static final String LC = "SELECT TO_CHAR(EFF_DATE, 'YYYY-MM-DD'), NO_DAYS, TO_CHAR(DUE_DATE, 'YYYY-MM-DD'), BANK_NAME_ISS, BANK_ADDRESS, LC_AMT, AMD_NO__LAST FROM LC_VOUCHER WHERE TRAN_ID = ";

	static String confirm(String id) throws Throwable {
		return TestDb.run("BankGauranteeAmdConf", "confirm", id, "loginCode=ADMIN~~loginEmpCode=E001", "");
	}

	@Test
	void copiesTheAmendedTermsOntoTheVoucherOnce() throws Throwable {
		TestDb.fresh("INSERT INTO LC_VOUCHER (TRAN_ID, EFF_DATE, NO_DAYS, DUE_DATE, BANK_NAME_ISS, BANK_ADDRESS, LC_AMT) VALUES ('LC1', DATE '2026-10-01', 90, DATE '2026-12-30', 'First', 'Old St', 1000), ('LC2', DATE '2026-10-01', 30, DATE '2026-10-31', 'Second', 'Old St', 500)",
				"INSERT INTO LC_VOUCHER_AMEND (TRAN_ID, TRAN_ID__LC, CONFIRMED, EFF_DATE, NO_DAYS, DUE_DATE, BANK_NAME_ISS, BANK_ADDRESS, LC_AMT) VALUES ('LA1', 'LC1', 'N', DATE '2026-10-05', 180, DATE '2027-04-03', 'First Ltd', 'New St', 1500), ('LA2', 'LC2', 'Y', DATE '2026-10-01', 60, DATE '2026-11-30', 'Second', 'Old St', 700)");

		assertTrue(confirm("LA1").contains("id=\"VTCNFSUCC\""));
		Object[] lc = TestDb.rows(LC + "'LC1'").get(0);
		assertEquals(0, new BigDecimal(1500).compareTo((BigDecimal) lc[5]));
		// LC_AMT was already compared with compareTo, which ignores scale, so it is blanked here
		// to let the array comparison below treat it as null.
		lc[5] = null;
		assertArrayEquals(new Object[] { "2026-10-05", 180L, "2027-04-03", "First Ltd", "New St", null, "LA1" }, new Object[] { lc[0], ((Number) lc[1]).longValue(), lc[2], lc[3], lc[4], lc[5], lc[6] });
		assertArrayEquals(new Object[] { "Y", "E001", true }, TestDb.rows("SELECT CONFIRMED, EMP_CODE__APRV, CONF_DATE IS NOT NULL FROM LC_VOUCHER_AMEND WHERE TRAN_ID = 'LA1'").get(0));

		assertTrue(confirm("LA2").contains("id=\"VTCONF8\""));
		assertEquals(30L, ((Number) TestDb.value("SELECT NO_DAYS FROM LC_VOUCHER WHERE TRAN_ID = 'LC2'")).longValue());
		assertTrue(confirm("LA9").contains("id=\"VTUNCNFIRM\""));
	}
}
