/*
 * Checks BankStatRecoAct on one open statement line. The first run sets status R, makes the
 * adjusted amount the full 1500.5 and stamps today as the statement date. A second run is refused.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BankStatRecoActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";

	@Test
	void reconcilesOnceThenRefusesAgain() throws Throwable {
		TestDb.fresh("INSERT INTO BANK_STATEMENT (TRAN_ID, BANK_CODE, TRAN_DATE, AMOUNT, AMT_ADJ, STATUS) VALUES ('BS1', 'B01', DATE '2026-12-01', 1500.5, 0, 'N')");

		assertTrue(TestDb.run("BankStatRecoAct", "actionHandler", "BS1", XTRA, "").contains("id=\"VTRECOSUC\""));
		Object[] row = TestDb.rows("SELECT STATUS, AMT_ADJ, TRUNC(STAT_DATE) = TRUNC(SYSDATE) FROM BANK_STATEMENT WHERE TRAN_ID = 'BS1'").get(0);
		assertEquals("R", row[0]);
		assertEquals(0, new BigDecimal("1500.5").compareTo((BigDecimal) row[1]));
		assertEquals(Boolean.TRUE, row[2]);

		// Once the adjusted amount is nonzero the line is refused, and AMT_ADJ keeps the 7 written
		// here.
		TestDb.exec("UPDATE BANK_STATEMENT SET AMT_ADJ = 7 WHERE TRAN_ID = 'BS1'");
		assertTrue(TestDb.run("BankStatRecoAct", "actionHandler", "BS1", XTRA, "").contains("id=\"VTEPYREV03\""));
		assertEquals(0, BigDecimal.valueOf(7).compareTo((BigDecimal) TestDb.value("SELECT AMT_ADJ FROM BANK_STATEMENT WHERE TRAN_ID = 'BS1'")));
	}
}
