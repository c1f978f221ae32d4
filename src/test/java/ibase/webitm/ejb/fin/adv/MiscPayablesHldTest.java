/*
 * Runs MiscPayablesHld's actionHandler on a single MISC_PAYABLES row built by payable, then checks
 * the returned message id and the HOLD_AMT left behind.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MiscPayablesHldTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	/**
	 * Builds the insert for one S-type payable of SUP01 at site S01. hold is spliced in as raw SQL
	 * text, so callers pass "NULL" or a number; MiscPayablesRlsTest reuses this builder.
	 */
	static String payable(String id, int tot, int adj, String hold) {
		return "INSERT INTO MISC_PAYABLES (TRAN_ID, TRAN_SER, REF_NO, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, CURR_CODE, TOT_AMT, ADJ_AMT, HOLD_AMT) VALUES ('"
				+ id + "', 'M-VOUC', 'R" + id + "', 'S01', 'S', 'SUP01', 'INR', " + tot + ", " + adj + ", " + hold + ")";
	}

	@Test
	void holdsTheUnsettledBalanceOnceThenRefuses() throws Throwable {
		TestDb.fresh(payable("MP1", 1000, 250, "NULL"));

		// The hold is TOT_AMT minus ADJ_AMT, 1000 - 250 = 750, and the call answers VTHOLD2.
		assertTrue(TestDb.run("MiscPayablesHld", "actionHandler", "MP1", XTRA).contains("id=\"VTHOLD2\""));
		assertEquals(0, BigDecimal.valueOf(750).compareTo((BigDecimal) TestDb.value("SELECT HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP1'")));

		// Raising ADJ_AMT to 300 would make the balance 700. Yet the second call gives VTHOLD4 and
		// keeps 750, so an existing hold is refused rather than recomputed.
		TestDb.exec("UPDATE MISC_PAYABLES SET ADJ_AMT = 300 WHERE TRAN_ID = 'MP1'");
		assertTrue(TestDb.run("MiscPayablesHld", "actionHandler", "MP1", XTRA).contains("id=\"VTHOLD4\""));
		assertEquals(0, BigDecimal.valueOf(750).compareTo((BigDecimal) TestDb.value("SELECT HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP1'")));
	}

	@Test
	void settledOrUnknownPayableHasNoBalanceToHold() throws Throwable {
		TestDb.fresh(payable("MP2", 500, 500, "0"));

		// A fully adjusted payable (500 of 500) and a missing id both give VTBAL2, and HOLD_AMT
		// stays 0.
		assertTrue(TestDb.run("MiscPayablesHld", "actionHandler", "MP2", XTRA).contains("id=\"VTBAL2\""));
		assertTrue(TestDb.run("MiscPayablesHld", "actionHandler", "NOSUCH", XTRA).contains("id=\"VTBAL2\""));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) TestDb.value("SELECT HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP2'")));
	}
}
