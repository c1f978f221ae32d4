/*
 * Tests BankPifRtgsprc on statement lines in status M, reusing BankPiFprcTest's seed data and
 * login context. A line whose confirmation fails keeps status M and gets a remark. A line whose
 * receipt is already confirmed gets no remark. With two receipts sharing a reference, the line's
 * date and amount decide which one is used. The second test checks that a confirmation refused for
 * exceeding the receivable leaves no ledger or bank log rows, and that it succeeds once the
 * balance allows it.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankPifRtgsprcTest {
	@Test
	void matchesStatementRowsInStatusM() throws Throwable {
		// stat_no holds the customer; R2 is confirmed already, CHQ999 has no receipt
		BankPiFprcTest.load("('M1', 'S01', '123', DATE '2026-12-01', NULL, 'C01', 2500, 'M'), ('M2', 'S01', 'CHQ777', DATE '2026-12-01', NULL, 'C01', 900, 'M'), "
				+ "('M3', 'S01', 'CHQ999', DATE '2026-12-01', NULL, 'C01', 10, 'M'), ('M4', 'S01', '123', DATE '2026-12-01', NULL, NULL, 2500, 'M')");
		String xtra = BankPiFprcTest.XTRA.replace("loginEmpCode=E01", "");
		assertTrue(TestDb.run("BankPifRtgsprc", "actionHandler", "0", xtra).contains("id=\"VTBPRC1\""));
		// The middle part of this remark is empty, where BankPiFprc's remark places the message
		// id.
		assertEquals("M|Rcp No-R1::Approver missing", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'M1'"));
		assertEquals("M|No Data Found", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'M3'"));
		// M2, whose receipt is confirmed, and M4, which has no statement number, both end with no
		// remark.
		assertEquals("M4", TestDb.value("SELECT LISTAGG(TRAN_ID) FROM BANK_STATEMENT WHERE TRAN_ID IN ('M2', 'M4') AND REMARKS IS NULL"));
		assertTrue(TestDb.run("BankPifRtgsprc", "actionHandler", "0", xtra.replace("S01", "S77")).contains("id=\"NORECFND\""));
		// a second receipt with the same reference: the line's date and amount pick it
		TestDb.exec("INSERT INTO RECEIPT (TRAN_ID, SITE_CODE, CUST_CODE, REF_NO, REF_DATE, CHQ_AMT, ENTRY_BATCH_NO, CONFIRMED) VALUES ('R3', 'S02', 'C01', '000123', DATE '2026-12-02', 700, 'EB1', 'N')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, SITE_CODE, REF_NO, REF_DATE, EDI_REF, STAT_NO, AMOUNT, STATUS) VALUES ('M5', 'S01', '123', DATE '2026-12-02', NULL, 'C01', 700, 'M')");
		TestDb.run("BankPifRtgsprc", "actionHandler", "0", xtra);
		assertEquals("M|Rcp No-R3::Approver missing", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'M5'"));
	}

	@Test
	void aFailedConfirmationLeavesNoPostingsBehind() throws Throwable {
		BankPiFprcTest.loadPostable("('M1', 'S01', '123', DATE '2026-12-01', NULL, 'C01', 2500, 'M')");
		// With 600 already adjusted, 2000 - 600 = 1400 is open, which is less than the 2000
		// detail, so confirmation is refused.
		TestDb.exec("UPDATE RECEIVABLES SET ADJ_AMT = 600");
		TestDb.run("BankPifRtgsprc", "actionHandler", "0", BankPiFprcTest.XTRA);
		assertEquals("M|Rcp No-R1::Amount exceeds balance", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT"));
		assertEquals("N:0:0", TestDb.value("SELECT CONFIRMED || ':' || (SELECT COUNT(*) FROM GLTRACE) || ':' || (SELECT COUNT(*) FROM BANKTRAN_LOG) FROM RECEIPT WHERE TRAN_ID = 'R1'"));

		TestDb.exec("UPDATE RECEIVABLES SET ADJ_AMT = 0");
		TestDb.run("BankPifRtgsprc", "actionHandler", "0", BankPiFprcTest.XTRA);
		assertEquals("Z|Receipt No - R1:confirm Successfully", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT"));
		// Three ledger rows: the bank debit and the two receivable credits.
		assertEquals("Y:3", TestDb.value("SELECT CONFIRMED || ':' || (SELECT COUNT(*) FROM GLTRACE) FROM RECEIPT WHERE TRAN_ID = 'R1'"));
	}
}
