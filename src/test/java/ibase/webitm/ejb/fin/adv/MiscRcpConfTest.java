/*
 * Confirms miscellaneous receipts through MiscRcpConf's confirm and checks what gets written:
 * GLTRACE entries under REF_SER M-RCP, the bank sundry balance, BANKTRAN_LOG, the receipt's flag
 * and approver, and payables adjusted through MISC_PAY_RCP_TRACE. Most tests load masters with
 * load and add rows from the builders receipt, line and trace. gl then flattens a receipt's
 * base-currency postings into one string, so a whole posting is compared at once. Success is the
 * VMTRANSACN message id.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscRcpConfTest {
	/**
	 * loginEmpCode E01 becomes the receipt's EMP_CODE__APRV; run without it, confirm refuses with
	 * EMPAPRV.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~loginEmpCode=E01~~termId=T1";

	@Test
	void postsTheReceiptAndAppliesThePayableAdjustment() throws Throwable {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, FIN_ENTITY) VALUES ('S01', 'Head office', 'FE1')", "INSERT INTO BANK (BANK_CODE, BANK_NAME) VALUES ('B01', 'City Bank')",
				"INSERT INTO ACCOUNTS (ACCT_CODE, DESCR) VALUES ('BK01', 'Bank'), ('INC01', 'Rent'), ('INC02', 'Sundry income')",
				"INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				"INSERT INTO MISC_RECEIPT (TRAN_ID, TRAN_DATE, EFF_DATE, SITE_CODE, FIN_ENTITY, BANK_CODE, RCP_MODE, REF_NO, CURR_CODE, EXCH_RATE, NET_AMT, ACCT_CODE__BAL, CCTR_CODE__BAL, REMARKS, DIFF_AMT__EXCH, CONFIRMED) "
						+ "VALUES ('MR1', DATE '2026-12-05', DATE '2026-12-05', 'S01', 'FE1', 'B01', 'Q', 'CHQ1', 'INR', 1, 1000, 'BK01', 'CC1', 'Rent received', 0, 'N')",
				"INSERT INTO MISC_RCPDET (TRAN_ID, LINE_NO, ACCT_CODE, CCTR_CODE, AMOUNT, SUNDRY_TYPE) VALUES ('MR1', 1, 'INC01', 'CC1', 600, 'O'), ('MR1', 2, 'INC02', 'CC1', 400, 'O')",
				"INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT) VALUES ('M-VOUC', 'MP1', 300, 0)",
				"INSERT INTO MISC_PAY_RCP_TRACE (TRAN_SER__PAY, REF_NO__PAY, TRAN_ID__RCP, ADJ_AMT, CONFIRMED) VALUES ('M-VOUC', 'MP1', 'MR1', 300, 'N')");

		// BK01 is debited the 1000 net, and the two lines credit INC01 600 and INC02 400. The same
		// 1000 lands as a B-type sundry debit for B01 in period 202612, which holds 2026-12-05,
		// and as an R entry in BANKTRAN_LOG.
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR1", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:1000.0:0.0 INC01:0.0:600.0 INC02:0.0:400.0",
				TestDb.value("SELECT LISTAGG(ACCT_CODE || ':' || DR_AMT || ':' || CR_AMT, ' ') WITHIN GROUP (ORDER BY ACCT_CODE) FROM GLTRACE WHERE REF_SER = 'M-RCP' AND REF_ID = 'MR1'"));
		assertEquals("B01:1000.0", TestDb.value("SELECT SUNDRY_CODE || ':' || DR_AMT FROM SUNDRYBAL WHERE SUNDRY_TYPE = 'B' AND PRD_CODE = '202612'"));
		assertEquals("R:1000.0", TestDb.value("SELECT TRAN_TYPE || ':' || AMOUNT FROM BANKTRAN_LOG WHERE TRAN_SER = 'M-RCP' AND TRAN_NO = 'MR1'"));
		// The trace row's 300 goes to the receipt's ADJ_AMT and to payable MP1. That fills MP1's
		// TOT_AMT of 300, giving status A, and the trace row is marked confirmed.
		assertEquals("Y:E01:300.0", TestDb.value("SELECT CONFIRMED || ':' || EMP_CODE__APRV || ':' || ADJ_AMT FROM MISC_RECEIPT WHERE TRAN_ID = 'MR1'"));
		assertEquals("A:300.0:Y", TestDb.value("SELECT P.STATUS || ':' || P.ADJ_AMT || ':' || T.CONFIRMED FROM MISC_PAYABLES P, MISC_PAY_RCP_TRACE T WHERE P.REF_NO = T.REF_NO__PAY"));
	}

	/** Masters of S01/S02 and bank B01, period 202612, POST_ON_LINE Y (so every posting must balance), then the rows. */
	private static void load(String... rows) throws Exception {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, FIN_ENTITY) VALUES ('S01', 'Head office', 'FE1'), ('S02', 'Branch', 'FE1')", "INSERT INTO BANK (BANK_CODE, BANK_NAME) VALUES ('B01', 'City Bank')",
				"INSERT INTO ACCOUNTS (ACCT_CODE, DESCR) VALUES ('BK01', 'Bank')", "INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')");
		TestDb.exec(rows);
	}

	/** An unconfirmed receipt of S01 into B01 (amount null: no adjustment path), for site siteFor ('' = its own). */
	private static String receipt(String id, int net, String amount, int rate, String siteFor) {
		// amount is spliced in as raw SQL text, so "null" may be passed. rate becomes EXCH_RATE,
		// which scales the base-currency postings. The party is fixed as customer C01 with AR
		// account AR01.
		return "INSERT INTO MISC_RECEIPT (TRAN_ID, TRAN_DATE, EFF_DATE, SITE_CODE, FIN_ENTITY, BANK_CODE, RCP_MODE, CURR_CODE, EXCH_RATE, NET_AMT, AMOUNT, ACCT_CODE__BAL, DIFF_AMT__EXCH, CONFIRMED,"
				+ " SITE_CODE__FOR, SUNDRY_TYPE__FOR, SUNDRY_CODE__FOR, ACCT_CODE__AR) VALUES ('" + id + "', DATE '2026-12-05', DATE '2026-12-05', 'S01', 'FE1', 'B01', 'Q', 'INR', " + rate + ", " + net
				+ ", " + amount + ", 'BK01', 0, 'N', '" + siteFor + "', 'C', 'C01', 'AR01')";
	}

	private static String line(String id, int lineNo, int amount, String sundryType, String sundryCode) {
		return "INSERT INTO MISC_RCPDET (TRAN_ID, LINE_NO, ACCT_CODE, CCTR_CODE, AMOUNT, SUNDRY_TYPE, SUNDRY_CODE) VALUES ('" + id + "', " + lineNo + ", 'INC01', 'CC1', " + amount + ", '" + sundryType + "', '"
				+ sundryCode + "')";
	}

	/** A payable with a trace row linking it to receipt id. */
	private static String[] trace(String id, String ser, String ref, int tot, int adj, int rate) {
		// The payable's own ADJ_AMT starts at 0 whatever adj is; adj and rate go only on the trace
		// row.
		return new String[] { "INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT) VALUES ('" + ser + "', '" + ref + "', " + tot + ", 0)",
				"INSERT INTO MISC_PAY_RCP_TRACE (TRAN_SER__PAY, REF_NO__PAY, TRAN_ID__RCP, ADJ_AMT, EXCH_RATE, CONFIRMED) VALUES ('" + ser + "', '" + ref + "', '" + id + "', " + adj + ", " + rate + ", 'N')" };
	}

	/** The receipt's GLTRACE entries in base currency, in the order posted. */
	private static Object gl(String id) throws Exception {
		return TestDb.value("SELECT LISTAGG(ACCT_CODE || ':' || DR_AMT__BASE || ':' || CR_AMT__BASE, ' ') WITHIN GROUP (ORDER BY TRAN_ID) FROM GLTRACE WHERE REF_SER = 'M-RCP' AND REF_ID = '" + id + "'");
	}

	@Test
	void adjustingReceiptCreditsEveryTraceRowAtItsRateAndTheRestOnce() throws Throwable {
		// MR1 runs at rate 2. The bank gets 800 × 2 = 1600, the trace's 500 becomes 1000, and the
		// rest, 800 - 500 = 300, becomes 600. MR2 at rate 1 credits its traces 250 and 150
		// separately, then the rest, 900 - 250 - 150 = 500, once.
		load(receipt("MR1", 800, "800", 2, ""), line("MR1", 1, 800, "O", ""), receipt("MR2", 900, "900", 1, ""), line("MR2", 1, 900, "O", ""));
		TestDb.exec(trace("MR1", "M-VOUC", "MP1", 500, 500, 2));
		TestDb.exec(trace("MR2", "M-VOUC", "MP2", 250, 250, 1));
		TestDb.exec(trace("MR2", "M-VOUC", "MP3", 150, 150, 1));

		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR1", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:1600.0:0.0 INC01:0.0:1000.0 INC01:0.0:600.0", gl("MR1"));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR2", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:900.0:0.0 INC01:0.0:250.0 INC01:0.0:150.0 INC01:0.0:500.0", gl("MR2"));
		assertEquals("MP1:A MP2:A MP3:A", TestDb.value("SELECT LISTAGG(REF_NO || ':' || STATUS, ' ') WITHIN GROUP (ORDER BY REF_NO) FROM MISC_PAYABLES"));
	}

	@Test
	void taxedLinePostsTheTaxNetOfRecoveryAndTheRecovery() throws Throwable {
		// The tax of 90 carries a recovery of 30. TAX01 is credited 90 - 30 = 60 and RECO1, the
		// TAXTRAN row's own recovery account, 30, so 500 + 60 + 30 matches the 590 bank debit. The
		// ACCT_DETR account RECO9 goes unused.
		load(receipt("MR3", 590, "null", 1, ""), line("MR3", 1, 500, "O", ""), "INSERT INTO ACCT_DETR (PURPOSE, ACCT_CODE, CCTR_CODE) VALUES ('TAXRECO', 'RECO9', 'CC9')",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_AMT, ACCT_CODE, CCTR_CODE, RECO_AMOUNT, EFFECT, ACCT_CODE__RECO, CCTR_CODE__RECO) VALUES ('M-RCP', 'MR3', 1, 90, 'TAX01', 'CC1', 30, '+', 'RECO1', 'CC1')");

		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR3", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:590.0:0.0 INC01:0.0:500.0 TAX01:0.0:60.0 RECO1:0.0:30.0", gl("MR3"));
	}

	@Test
	void receiptForAnotherSitePostsItsArEntriesAndLogsTheFirstLinesSundry() throws Throwable {
		// With SITE_CODE__FOR S02, the 300 is both debited and credited to AR01, and SUNDRYBAL for
		// C01 shows 300 on each side. BANKTRAN_LOG takes E/E01 from the first detail line, not
		// from the O-type second one.
		load(receipt("MR4", 300, "null", 1, "S02"), line("MR4", 1, 200, "E", "E01"), line("MR4", 2, 100, "O", ""), "UPDATE MISC_RECEIPT SET CCTR_CODE__AR = 'CC7' WHERE TRAN_ID = 'MR4'");

		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR4", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:300.0:0.0 AR01:300.0:0.0 AR01:0.0:300.0 INC01:0.0:200.0 INC01:0.0:100.0", gl("MR4"));
		assertEquals("AR01:300.0:300.0", TestDb.value("SELECT ACCT_CODE || ':' || DR_AMT || ':' || CR_AMT FROM SUNDRYBAL WHERE SUNDRY_CODE = 'C01' AND PRD_CODE = '202612'"));
		assertEquals("E:E01", TestDb.value("SELECT SUNDRY_TYPE || ':' || SUNDRY_CODE FROM BANKTRAN_LOG WHERE TRAN_NO = 'MR4'"));
	}

	@Test
	void fullRefundOfNegativeAdvanceOrVoucherMarksItAdjusted() throws Throwable {
		load(receipt("MR5", 800, "null", 1, ""), line("MR5", 1, 800, "O", ""));
		// These payables have negative totals of -500 and -300 but positive trace adjustments of
		// 500 and 300. After confirm, each ADJ_AMT equals its negative total and the status is A.
		TestDb.exec(trace("MR5", "P-ADV", "PA81", -500, 500, 1));
		TestDb.exec(trace("MR5", "VOUCH", "VO83", -300, 300, 1));

		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR5", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("PA81:A:-500.0 VO83:A:-300.0", TestDb.value("SELECT LISTAGG(REF_NO || ':' || STATUS || ':' || ADJ_AMT, ' ') WITHIN GROUP (ORDER BY REF_NO) FROM MISC_PAYABLES"));
	}

	@Test
	void refusesUnknownConfirmedOrUnapprovedReceipts() throws Throwable {
		// No masters are loaded, since each refusal comes before any posting. The unknown id gives
		// VTMCONF20, the already confirmed MR8 gives VTMCONF1, and MR9 run with only loginCode
		// gives EMPAPRV.
		TestDb.fresh("INSERT INTO MISC_RECEIPT (TRAN_ID, SITE_CODE, NET_AMT, CONFIRMED) VALUES ('MR8', 'S01', 10, 'Y'), ('MR9', 'S01', 10, 'N')");
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "NOSUCH", XTRA).contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR8", XTRA).contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR9", "loginCode=ADMIN").contains("id=\"EMPAPRV\""));
	}
}
