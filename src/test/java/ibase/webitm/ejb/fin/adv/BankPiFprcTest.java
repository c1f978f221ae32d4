/*
 * Tests the BankPiFprc action, which takes bank statement lines in status E and confirms the
 * unconfirmed receipt that each line matches. load seeds sites, two receipts and the statement
 * lines, which the caller passes as SQL value tuples. loadPostable adds the bank, customer,
 * period, posting parameter, receipt detail and receivable that a confirmation needs before it can
 * post. The tests read back each line's status and remark, the receipt's approval, the receivable
 * adjustment, and the ledger, customer balance and bank log rows that confirmation writes.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ibase.webitm.utility.ITMException;

class BankPiFprcTest {
	/**
	 * Tilde-separated key=value login context. Tests derive variants from it by text replacement,
	 * such as dropping the employee code or switching the site.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginSite=S01~~loginEmpCode=E01~~termId=T1";

	/**
	 * Each tuple follows the BANK_STATEMENT column order: id, site, reference, reference date, EDI
	 * reference, statement number, amount, status. R1 sits at S02 and R2 at S01, both in entity
	 * FE1, while S09 belongs to FE2.
	 */
	static void load(String lines) throws Exception {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, FIN_ENTITY) VALUES ('S01', 'Head office', 'FE1'), ('S02', 'Branch', 'FE1'), ('S09', 'Other', 'FE2')",
				"INSERT INTO RECEIPT (TRAN_ID, SITE_CODE, CUST_CODE, REF_NO, REF_DATE, CHQ_AMT, ENTRY_BATCH_NO, CONFIRMED) VALUES "
						+ "('R1', 'S02', 'C01', '000123', DATE '2026-12-01', 2500, 'EB1', 'N'), ('R2', 'S01', 'C01', 'CHQ777', DATE '2026-12-01', 900, 'EB1', 'Y')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, SITE_CODE, REF_NO, REF_DATE, EDI_REF, STAT_NO, AMOUNT, STATUS) VALUES " + lines);
	}

	/** R1 (2500) settles INV1 (2000) and leaves 500 with the customer as an advance. */
	static void loadPostable(String lines) throws Exception {
		load(lines);
		// The period covers the receipt date and POST_ON_LINE is Y. The receipt detail pays 2000
		// against the 2000 receivable, so R1's cheque of 2500 leaves 500 over.
		TestDb.exec("INSERT INTO BANK (BANK_CODE, BANK_NAME) VALUES ('B01', 'City Bank')", "INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME) VALUES ('C01', 'Asha')",
				"INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				"UPDATE RECEIPT SET TRAN_DATE = DATE '2026-12-05', FIN_ENTITY = 'FE1', BANK_CODE = 'B01', CURR_CODE = 'INR', EXCH_RATE = 1, ACCT_CODE__BAL = 'BK01', "
						+ "CCTR_CODE__BAL = 'CC1', ACCT_CODE__AR = 'AR01', CCTR_CODE__AR = 'CC1' WHERE TRAN_ID = 'R1'",
				"INSERT INTO RCPDET (TRAN_ID, LINE_NO, REF_SER, REF_NO, LINE_NO__REF, RCP_AMT, ACCT_CODE__AR, CCTR_CODE__AR) VALUES ('R1', 1, 'S-INV', 'INV1', '1', 2000, 'AR01', 'CC1')",
				"INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, LINE_NO__REF, CUST_CODE, TOT_AMT, ADJ_AMT) VALUES ('S-INV', 'INV1', '1', 'C01', 2000, 0)");
	}

	@Test
	void confirmsTheMatchingReceipt() throws Throwable {
		// The lines carry reference 123, yet they match R1, whose reference is 000123. The second
		// line is an identical copy.
		loadPostable("('L1', 'S01', '123', NULL, 'EB1', NULL, 2500, 'E'), ('L1B', 'S01', '123', NULL, 'EB1', NULL, 2500, 'E')");
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA).contains("id=\"VTBPRC1\""));
		// the duplicate line is gone, the other is done
		assertEquals("Z|Receipt No - R1:confirm Successfully", TestDb.value("SELECT LISTAGG(STATUS || '|' || REMARKS) FROM BANK_STATEMENT"));
		// The approver recorded on the receipt is the loginEmpCode from XTRA.
		assertEquals("Y:E01", TestDb.value("SELECT CONFIRMED || ':' || EMP_CODE__APRV FROM RECEIPT WHERE TRAN_ID = 'R1'"));
		// INV1's adjusted amount goes from 0 to the 2000 paid, which clears it.
		assertEquals("A:2000.0", TestDb.value("SELECT STATUS || ':' || ADJ_AMT FROM RECEIVABLES WHERE REF_NO = 'INV1'"));
		// Bank account BK01 is debited 2500, and the receivable account is credited 2000 for INV1
		// and 500 for the advance, ordered by account and then credit amount.
		assertEquals("AR01:0.0:500.0 AR01:0.0:2000.0 BK01:2500.0:0.0",
				TestDb.value("SELECT LISTAGG(ACCT_CODE || ':' || DR_AMT || ':' || CR_AMT, ' ') WITHIN GROUP (ORDER BY ACCT_CODE, CR_AMT) FROM GLTRACE WHERE REF_SER = 'RCP' AND REF_ID = 'R1'"));
		// The customer's period balance takes the full 2500 credit, of which 500 is the unapplied
		// advance.
		assertEquals("2500.0:500.0", TestDb.value("SELECT CR_AMT || ':' || ADV_AMT FROM SUNDRYBAL WHERE SUNDRY_TYPE = 'C' AND PRD_CODE = '202612'"));
		assertEquals("R:2500.0", TestDb.value("SELECT TRAN_TYPE || ':' || AMOUNT FROM BANKTRAN_LOG WHERE TRAN_SER = 'RCP' AND TRAN_NO = 'R1'"));
		// the advance reaches the receipt screens as the customer's R-ADV receivable
		String credit = TestDb.run("ReceiptAdvAct", "actionHandler", "default", ReceiptAdvActTest.HDR.replace("S01", "S02"), "3", XTRA);
		assertTrue(credit.contains("<ref_no><![CDATA[R1]]>") && credit.contains("<adj_amt><![CDATA[500.0]]>"), credit);
	}

	@Test
	void confirmsAReceiptThatExactlyClearsTheBalance() throws Throwable {
		loadPostable("('L1', 'S01', '123', NULL, 'EB1', NULL, 2500, 'E')");
		// The receivable left open is 2100.1 - 100.2 = 1999.9, exactly the detail amount, so it is
		// cleared and ADJ_AMT becomes 100.2 + 1999.9 = 2100.1.
		TestDb.exec("UPDATE RECEIVABLES SET TOT_AMT = 2100.1, ADJ_AMT = 100.2", "UPDATE RCPDET SET RCP_AMT = 1999.9");
		TestDb.run("BankPiFprc", "actionHandler", "0", XTRA);
		assertEquals("Z|Receipt No - R1:confirm Successfully", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT"));
		assertEquals("A:2100.1", TestDb.value("SELECT STATUS || ':' || ADJ_AMT FROM RECEIVABLES WHERE REF_NO = 'INV1'"));
	}

	@Test
	void recordsEachLinesOutcome() throws Throwable {
		// unknown reference: stays E with a remark; receipt already confirmed: the line goes
		load("('L2', 'S01', 'CHQ999', NULL, 'EB1', NULL, 10, 'E'), ('L3', 'S02', 'CHQ777', NULL, 'EB1', NULL, 900, 'E')");
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA).contains("id=\"VTBPRC1\""));
		assertEquals("E|No Data Found", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'L2'"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM BANK_STATEMENT WHERE TRAN_ID = 'L3'"));

		// a failed confirmation: the line keeps E with the message id; a receipt of another
		// financial entity than the login site's stops the run
		load("('L1', 'S01', '123', NULL, 'EB1', NULL, 2500, 'E'), ('L9', 'S09', '123', NULL, 'EB1', NULL, 2500, 'E')");
		// Without loginEmpCode the confirmation fails. The remark then holds the receipt id, the
		// message id and its text.
		TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("loginEmpCode=E01", ""));
		assertEquals("E|Rcp No-R1:EMPAPRV:Approver missing", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'L1'"));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM RECEIPT WHERE TRAN_ID = 'R1'"));
		// Login site S09 lies in another entity and S77 has no SITE row; both runs end with the
		// same reply id.
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("S01", "S09")).contains("id=\"NORECFND\""));
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("S01", "S77")).contains("id=\"NORECFND\""));

		// same reference and amount in another entry batch: the line's batch picks the receipt
		load("('L4', 'S01', '123', NULL, 'EB2', NULL, 2500, 'E')");
		// R3 repeats R1's reference and amount but is in entry batch EB2, matching L4's EDI_REF,
		// so the failure remark names R3 rather than R1.
		TestDb.exec("INSERT INTO RECEIPT (TRAN_ID, SITE_CODE, CUST_CODE, REF_NO, REF_DATE, CHQ_AMT, ENTRY_BATCH_NO, CONFIRMED) VALUES ('R3', 'S02', 'C01', '000123', DATE '2026-12-01', 2500, 'EB2', 'N')");
		TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("loginEmpCode=E01", ""));
		assertEquals("E|Rcp No-R3:EMPAPRV:Approver missing", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'L4'"));

		// a short reference that is no number fails the run
		load("('L5', 'S01', 'AB1', NULL, 'EB1', NULL, 10, 'E')");
		// The error escapes actionHandler as ITMException instead of being written as a remark on
		// L5.
		assertThrows(ITMException.class, () -> TestDb.run("BankPiFprc", "actionHandler", "0", XTRA));
	}
}
