/*
 * Runs MiscPayablesRls's actionHandler on payables built with MiscPayablesHldTest.payable, then
 * checks the message id and the HOLD_AMT that remains.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MiscPayablesRlsTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	@Test
	void releasesTheHoldOnceThenRefuses() throws Throwable {
		TestDb.fresh(MiscPayablesHldTest.payable("MP1", 1000, 250, "750"), MiscPayablesHldTest.payable("MP2", 400, 400, "100"));

		// MP1 holds 750. The first call clears it to 0 with VTHOLD1, and a second call on the now
		// zero hold gives VTHOLD5.
		assertTrue(TestDb.run("MiscPayablesRls", "actionHandler", "MP1", XTRA).contains("id=\"VTHOLD1\""));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) TestDb.value("SELECT HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP1'")));
		assertTrue(TestDb.run("MiscPayablesRls", "actionHandler", "MP1", XTRA).contains("id=\"VTHOLD5\""));

		// a settled payable is refused before its hold is looked at
		assertTrue(TestDb.run("MiscPayablesRls", "actionHandler", "MP2", XTRA).contains("id=\"VTBAL2\""));
		assertEquals(0, BigDecimal.valueOf(100).compareTo((BigDecimal) TestDb.value("SELECT HOLD_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP2'")));
	}
}
