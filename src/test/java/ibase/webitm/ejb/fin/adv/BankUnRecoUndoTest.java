/*
 * Tests BankUnRecoUndo, which undoes the reconciliation of one bank log row. It returns the log
 * row to E with nothing adjusted, deletes the row's BANKRECO_TRACE links and takes each link's
 * amount off the linked statement line. The cases cover an undo after BankRecoPrc, manual and
 * automatic lines, a link to a line that does not exist, and manual lines returning to open.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BankUnRecoUndoTest {
	private static final String XTRA = BankRecoPrcTest.XTRA;

	@Test
	void undoesAReconciliationOnce() throws Throwable {
		BankRecoPrcTest.load();
		BankRecoPrcTest.reconcileBoth();
		// Undoing BL1 after reconcileBoth deletes its automatic line BS00001 and its trace link,
		// and leaves BL2's untouched.
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL1", XTRA, "N").contains("id=\"VTSUCC\""));
		assertEquals("E|0", TestDb.rows("SELECT STATUS, AMT_ADJ FROM BANKTRAN_LOG WHERE TRAN_ID = 'BL1'").stream().map(r -> r[0] + "|" + ((BigDecimal) r[1]).intValue()).findFirst().get());
		assertEquals("BS00002", TestDb.value("SELECT LISTAGG(TRAN_ID, ',') FROM BANK_STATEMENT"));
		assertEquals("BL2", TestDb.value("SELECT LISTAGG(TRAN_ID__LOG, ',') FROM BANKRECO_TRACE"));
		assertTrue(TestDb.run("BankUnRecoUndo", "confirm", "BL1", XTRA, "N").contains("id=\"VTBCONF\""));
	}

	@Test
	void reversesEachKindOfStatementLine() throws Throwable {
		// BL1 (600) links to a manual line M1 (amount 600), a manual line M2 (amount 900) and an automatic line A1 (amount 800)
		TestDb.fresh("INSERT INTO BANKTRAN_LOG (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS) VALUES ('BL1', 'B01', 600, 600, 'R'), ('BL2', 'B01', 50, 50, 'R')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS, AUTO_ENTRY) VALUES ('M1', 'B01', 100, 100, 'R', 'N'), "
						+ "('M2', 'B01', 900, 400, 'R', NULL), ('A1', 'B01', 800, 800, 'R', 'Y')",
				"INSERT INTO BANKRECO_TRACE (TRAN_ID__STAT, TRAN_ID__LOG, AMOUNT) VALUES ('M1', 'BL1', 100), ('M2', 'BL1', 300), ('A1', 'BL1', 200)");
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL1", XTRA, "N").contains("id=\"VTSUCC\""));
		// A1: 800 - 200 = 600 for both amount and adjusted amount, still R. M1: adjusted 100 - 100
		// = 0 with the amount kept, back to E. M2: adjusted 400 - 300 = 100 of 900, giving P.
		assertEquals("A1 600 600 R|M1 100 0 E|M2 900 100 P", TestDb.rows("SELECT TRAN_ID, AMOUNT, AMT_ADJ, STATUS FROM BANK_STATEMENT ORDER BY 1").stream()
				.map(r -> r[0] + " " + ((BigDecimal) r[1]).intValue() + " " + ((BigDecimal) r[2]).intValue() + " " + r[3]).reduce((a, b) -> a + "|" + b).get());
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM BANKRECO_TRACE"));
		// a log with an adjusted amount but no links changes nothing
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL2", XTRA, "N").contains("id=\"VTSUCC1\""));
		assertEquals("R", TestDb.value("SELECT STATUS FROM BANKTRAN_LOG WHERE TRAN_ID = 'BL2'"));
	}

	@Test
	void missingStatementLineRollsBackTheUndo() throws Throwable {
		TestDb.fresh("INSERT INTO BANKTRAN_LOG (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS) VALUES ('BL1', 'B01', 600, 600, 'R')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS, AUTO_ENTRY) VALUES ('A1', 'B01', 300, 300, 'R', 'Y')",
				"INSERT INTO BANKRECO_TRACE (TRAN_ID__STAT, TRAN_ID__LOG, AMOUNT) VALUES ('A1', 'BL1', 300), ('GONE', 'BL1', 300)");
		// The GONE link has no statement line, so the undo fails and every change it made,
		// including A1's, is rolled back.
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL1", XTRA, "N").contains("id=\"VTRECNF\""));
		assertEquals(2L, TestDb.value("SELECT COUNT(*) FROM BANKRECO_TRACE"));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM BANK_STATEMENT"));
		assertEquals("R", TestDb.value("SELECT STATUS FROM BANKTRAN_LOG"));
	}

	@Test
	void manualLineBackToNoAdjustedAmountIsOpenAgain() throws Throwable {
		// M9 (900) has one link of 300; M10 (1000) has links of 400 (BL1) and 600 (BL2)
		TestDb.fresh("INSERT INTO BANKTRAN_LOG (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS) VALUES ('BL1', 'B01', 700, 700, 'R'), ('BL2', 'B01', 600, 600, 'R')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, BANK_CODE, AMOUNT, AMT_ADJ, STATUS, AUTO_ENTRY) VALUES ('M9', 'B01', 900, 300, 'P', 'N'), ('M10', 'B01', 1000, 1000, 'R', 'N')",
				"INSERT INTO BANKRECO_TRACE (TRAN_ID__STAT, TRAN_ID__LOG, AMOUNT) VALUES ('M9', 'BL1', 300), ('M10', 'BL1', 400), ('M10', 'BL2', 600)");
		String sql = "SELECT LISTAGG(TRAN_ID || ' ' || CAST(AMT_ADJ AS INT) || ' ' || STATUS, '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM BANK_STATEMENT";
		// BL1's links take 300 off M9 (300 to 0, E) and 400 off M10 (1000 to 600, P).
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL1", XTRA, "N").contains("id=\"VTSUCC\""));
		assertEquals("M10 600 P|M9 0 E", TestDb.value(sql));
		// BL2's 600 link then brings M10 to 0, so M10 is E as well.
		assertTrue(TestDb.run("BankUnRecoUndo", "actionHandler", "BL2", XTRA, "N").contains("id=\"VTSUCC\""));
		assertEquals("M10 0 E|M9 0 E", TestDb.value(sql));
	}
}
