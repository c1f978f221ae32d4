/*
 * Tests PdcGivenConf.confirm and holds static helpers that the cancel tests reuse. The helpers
 * build INSERT text for payable, header and line rows, read back a payable's PDC_AMOUNT, and
 * compare BigDecimals by value. Confirm adds each line's amount to its payable's PDC amount as one
 * unit: an overrun on any line undoes the earlier lines and leaves the header unconfirmed.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PdcGivenConfTest {
	/**
	 * Logs in as E001, which the tests expect to find as the header's approver.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1~~loginEmpCode=E001";

	/** A payable VOUCH/refNo with the amounts; a PDC given header; a PDC given line. */
	static String payable(String refNo, int tot, int adj, int pdc, int pdcAdj) {
		// Sets TRAN_ID and REF_NO both to refNo under series VOUCH, the same series that line()
		// writes.
		return "INSERT INTO MISC_PAYABLES (TRAN_ID, TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT, PDC_AMOUNT, PDC_AMOUNT_ADJ) VALUES ('" + refNo + "', 'VOUCH', '" + refNo + "', "
				+ tot + ", " + adj + ", " + pdc + ", " + pdcAdj + ")";
	}

	static String header(String tranId, String status, int advAmt, int amount) {
		return "INSERT INTO PDC_GIVEN (TRAN_ID, STATUS, ADV_AMT, AMOUNT) VALUES ('" + tranId + "', '" + status + "', " + advAmt + ", " + amount + ")";
	}

	static String line(String tranId, int lineNo, String refNo, int amount) {
		return "INSERT INTO PDC_GIVENDET (TRAN_ID, LINE_NO, REF_SER, REF_NO, AMOUNT) VALUES ('" + tranId + "', " + lineNo + ", 'VOUCH', '" + refNo + "', " + amount + ")";
	}

	static BigDecimal pdc(String refNo) throws Exception {
		// Assumes one payable row per reference and casts the value to BigDecimal.
		return (BigDecimal) TestDb.value("SELECT PDC_AMOUNT FROM MISC_PAYABLES WHERE REF_NO = '" + refNo + "'");
	}

	static void assertAmount(double expected, BigDecimal actual) {
		// compareTo ignores scale, so 600 matches 600.00, which BigDecimal.equals would not.
		assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "amount " + actual);
	}

	@Test
	void confirmAddsEachLineToItsPayableAndMarksHeaderOnce() throws Throwable {
		// VP1 goes from 0 + 600 to 600 and VP2 from 100 + 500 to 600. The header amount of 1100
		// equals the two lines, 600 + 500.
		TestDb.fresh(payable("VP1", 1000, 200, 0, 0), payable("VP2", 800, 0, 100, 0), header("G1", "E", 0, 1100), line("G1", 1, "VP1", 600), line("G1", 2, "VP2", 500));

		assertTrue(TestDb.run("PdcGivenConf", "confirm", "G1", XTRA, "").contains("id=\"VTCICONF3\""));
		assertAmount(600, pdc("VP1"));
		assertAmount(600, pdc("VP2"));
		Object[] head = TestDb.rows("SELECT STATUS, EMP_CODE__APRV, STATUS_DATE IS NOT NULL FROM PDC_GIVEN WHERE TRAN_ID = 'G1'").get(0);
		assertEquals("C", head[0]);
		assertEquals("E001", head[1]);
		assertEquals(Boolean.TRUE, head[2]);

		// Re-confirming is refused with VTMCONF1, and no amount is added twice.
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "G1", XTRA, "").contains("id=\"VTMCONF1\""));
		assertAmount(600, pdc("VP1"));
	}

	@Test
	void lineOverOpenBalanceRollsBackEarlierLines() throws Throwable {
		// VP2 has 800 - 0 - 300 + 100 = 600 open: a line of 601 is refused, 600 would pass.
		TestDb.fresh(payable("VP1", 1000, 0, 0, 0), payable("VP2", 800, 0, 300, 100), header("G1", "E", 0, 701), line("G1", 1, "VP1", 100), line("G1", 2, "VP2", 601));

		// VP1's 100 would already have been added before VP2's line was rejected; the rollback
		// must return it to 0.
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "G1", XTRA, "").contains("id=\"VTAMT\""));
		assertAmount(0, pdc("VP1"));
		assertEquals("E", TestDb.value("SELECT STATUS FROM PDC_GIVEN WHERE TRAN_ID = 'G1'"));

		TestDb.exec("UPDATE PDC_GIVENDET SET AMOUNT = 600 WHERE LINE_NO = 2");
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "G1", XTRA, "").contains("id=\"VTCICONF3\""));
		// VP2 goes from 300 to 300 + 600 = 900.
		assertAmount(900, pdc("VP2"));
	}

	@Test
	void refusesBadHeadersUnknownIdsAndMissingPayables() throws Throwable {
		// Each header is meant to hit a different check: a negative advance, a zero amount,
		// cancelled status X, status P, an unknown id, and a line that names no payable.
		TestDb.fresh(payable("VP1", 1000, 0, 0, 0), header("GADV", "E", -5, 100), header("GZERO", "E", 0, 0), header("GX", "X", 0, 100),
				header("GP", "P", 0, 100), header("GREF", "E", 0, 200), line("GREF", 1, "VP1", 100), line("GREF", 2, "NOSUCH", 100));

		assertTrue(TestDb.run("PdcGivenConf", "confirm", "GADV", XTRA, "").contains("id=\"VTPDCADV\""));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "GZERO", XTRA, "").contains("id=\"VMAMT\""));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "GX", XTRA, "").contains("id=\"VTCANC02\""));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "GP", XTRA, "").contains("id=\"VTPROC\""));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "NONE", XTRA, "").contains("id=\"VTLCKERR\""));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "GREF", XTRA, "").contains("id=\"VTLCKERR\""));
		// GREF's valid line for VP1 must not have stuck once its second line was rejected.
		assertAmount(0, pdc("VP1"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM PDC_GIVEN WHERE STATUS = 'C'"));
	}
}
