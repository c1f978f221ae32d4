/*
 * Tests PdcReceivedConf.confirm and holds static builders that the cancel tests reuse. Confirm
 * adds each line's amount to one receivable line of its invoice, checking the open balance at two
 * decimals. An overrun undoes the lines already added and leaves the header in status E.
 */
package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PdcReceivedConfTest {
	/**
	 * Logs in as E001, which the tests expect to find as the header's approver.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1~~loginEmpCode=E001";

	/** A receivable S-INV/refNo (line_no__ref 1 unless given); a PDC received header; a line. */
	static String receivable(String refNo, int lineNoRef, int tot, int adj, int pdc, int pdcAdj) {
		// TRAN_ID is refNo with lineNoRef appended, so two lines of one invoice get different ids.
		return "INSERT INTO RECEIVABLES (TRAN_ID, TRAN_SER, REF_NO, LINE_NO__REF, TOT_AMT, ADJ_AMT, PDC_AMOUNT, PDC_AMOUNT_ADJ) VALUES ('" + refNo + lineNoRef + "', 'S-INV', '" + refNo
				+ "', " + lineNoRef + ", " + tot + ", " + adj + ", " + pdc + ", " + pdcAdj + ")";
	}

	static String header(String tranId, String status, int advAmt, int amount, String acctAdv, String cctrAdv) {
		// acctAdv and cctrAdv are inserted as raw SQL text: callers pass quoted literals or NULL.
		return "INSERT INTO PDC_RECEIVED (TRAN_ID, STATUS, ADV_AMT, AMOUNT, ACCT_CODE__ADV, CCTR_CODE__ADV) VALUES ('" + tranId + "', '" + status + "', " + advAmt + ", " + amount + ", "
				+ acctAdv + ", " + cctrAdv + ")";
	}

	static String line(String tranId, int lineNo, String refNo, String amount) {
		// The amount is passed as text so that values such as 600.004 reach the row exactly.
		return "INSERT INTO PDC_RECDET (TRAN_ID, LINE_NO, REF_SER, REF_NO, AMOUNT) VALUES ('" + tranId + "', " + lineNo + ", 'S-INV', '" + refNo + "', " + amount + ")";
	}

	static BigDecimal pdc(String refNo, int lineNoRef) throws Exception {
		return (BigDecimal) TestDb.value("SELECT PDC_AMOUNT FROM RECEIVABLES WHERE REF_NO = '" + refNo + "' AND LINE_NO__REF = " + lineNoRef);
	}

	@Test
	void confirmAddsEachLineToTheFirstReceivableLine() throws Throwable {
		TestDb.fresh(receivable("INV1", 1, 2000, 500, 0, 0), receivable("INV1", 2, 900, 0, 0, 0), receivable("INV2", 1, 700, 0, 200, 0),
				header("R1", "E", 0, 1700, "NULL", "NULL"), line("R1", 1, "INV1", "1200"), line("R1", 2, "INV2", "500"));

		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "R1", XTRA, "").contains("id=\"VTCICONF3\""));
		assertAmount(1200, pdc("INV1", 1));
		assertAmount(0, pdc("INV1", 2));
		assertAmount(700, pdc("INV2", 1));
		Object[] head = TestDb.rows("SELECT STATUS, EMP_CODE__APRV, STATUS_DATE IS NOT NULL FROM PDC_RECEIVED WHERE TRAN_ID = 'R1'").get(0);
		assertEquals("C", head[0]);
		assertEquals("E001", head[1]);
		assertEquals(Boolean.TRUE, head[2]);

		// Re-confirming is refused with VTMCONF1, and no amount is added twice.
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "R1", XTRA, "").contains("id=\"VTMCONF1\""));
		assertAmount(1200, pdc("INV1", 1));
	}

	@Test
	void balanceIsComparedAtTwoDecimalsAndAnOverrunRollsBack() throws Throwable {
		// INV2 has 1000 - 200 - 300 + 100 = 600 open: 600.004 passes at two decimals, 600.01 does not.
		TestDb.fresh(receivable("INV1", 1, 1000, 0, 0, 0), receivable("INV2", 1, 1000, 200, 300, 100), header("R1", "E", 0, 700, "NULL", "NULL"),
				line("R1", 1, "INV1", "100"), line("R1", 2, "INV2", "600.01"));

		// INV1's 100 would have been added before INV2's line was rejected; the rollback must undo
		// it.
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "R1", XTRA, "").contains("id=\"VTAMT\""));
		assertAmount(0, pdc("INV1", 1));
		assertEquals("E", TestDb.value("SELECT STATUS FROM PDC_RECEIVED WHERE TRAN_ID = 'R1'"));

		// 600.004 rounds to 600.00 at two decimals, which does not exceed the 600 open, so it
		// passes. The stored PDC becomes 300 + 600.004 = 900.004, with no rounding.
		TestDb.exec("UPDATE PDC_RECDET SET AMOUNT = 600.004 WHERE LINE_NO = 2");
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "R1", XTRA, "").contains("id=\"VTCICONF3\""));
		assertAmount(900.004, pdc("INV2", 1));
	}

	@Test
	void refusesBadHeadersAndMissingReceivables() throws Throwable {
		// RNEG has a negative advance and RZERO a zero amount. RACCT has an advance with no
		// account, and RCCTR has an advance with a blank cost centre. RX is cancelled. RADV clears
		// those header checks, but its second line names INV9, which has no receivable.
		TestDb.fresh(receivable("INV1", 1, 1000, 0, 0, 0), header("RNEG", "E", -1, 100, "'A1'", "'C1'"), header("RZERO", "E", 0, 0, "NULL", "NULL"),
				header("RACCT", "E", 50, 100, "NULL", "'C1'"), header("RCCTR", "E", 50, 100, "'A1'", "' '"), header("RX", "X", 0, 100, "NULL", "NULL"),
				header("RADV", "E", 50, 100, "'A1'", "'C1'"), line("RADV", 1, "INV1", "100"), line("RADV", 2, "INV9", "10"));

		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RNEG", XTRA, "").contains("id=\"VTRCPADV1\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RZERO", XTRA, "").contains("id=\"VMAMT\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RACCT", XTRA, "").contains("id=\"VTACCADV1\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RCCTR", XTRA, "").contains("id=\"VTCCTADV1\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RX", XTRA, "").contains("id=\"VTCANC02\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "NONE", XTRA, "").contains("id=\"VTLCKERR\""));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "RADV", XTRA, "").contains("id=\"VTLCKERR\""));
		// RADV's valid line must not have stuck, and no header reached status C.
		assertAmount(0, pdc("INV1", 1));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM PDC_RECEIVED WHERE STATUS = 'C'"));
	}
}
