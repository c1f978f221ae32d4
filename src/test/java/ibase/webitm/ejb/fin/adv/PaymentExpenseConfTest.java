/*
 * Tests PaymentExpenseConf.confirm, which posts a payment expense to GLTRACE, SUNDRYBAL and
 * BANKTRAN_LOG. Each test first calls payments() to rebuild the database, then adjusts some rows.
 * It checks the message id in the reply and the rows that were written, or that nothing was
 * written.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PaymentExpenseConfTest {
	/**
	 * Login fields are joined by ~~. One test leaves out loginEmpCode to show the confirm needs
	 * it.
	 */
	private static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001~~loginSiteCode=S01~~termId=T1";
	private static final String HDR = "INSERT INTO PAYMENT_EXP (TRAN_ID, TRAN_DATE, EFF_DATE, TRAN_TYPE, SUNDRY_TYPE, SUNDRY_CODE, SITE_CODE, FIN_ENTITY, PAY_MODE, REF_DATE, BANK_CODE,"
			+ " CURR_CODE, NET_AMT, ACCT_CODE__BAL, CCTR_CODE__BAL, CONFIRMED, REMARKS, EXCH_RATE, NET_AMT__PAID) VALUES ";

	/**
	 * E1's net of 1270 equals its detail nets 1180 + 90. Its 180 tax goes to account 2600 through
	 * a TAXTRAN row keyed by E-PAY and the padded line number '  1'. E2's header of 500 does not
	 * match its single detail line of 400.
	 */
	private static void payments() throws Exception {
		TestDb.fresh("INSERT INTO BANK (BANK_CODE, ACCT_CODE__BAL, CR_LIMIT) VALUES ('B01', '1200', 50000)",
				"INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO ACCOUNTS (ACCT_CODE) VALUES ('1200'), ('6100'), ('6200')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				HDR + "('E1', DATE '2026-12-10', DATE '2026-12-10', 'E', 'S', 'SUP1', 'S01', 'FE1', 'Q', DATE '2026-12-10', 'B01', 'INR', 1270, '1200', 'CC0', 'N', 'dec', 1, 0), "
						+ "('E2', DATE '2026-12-11', DATE '2026-12-11', 'E', 'O', ' ', 'S01', 'FE1', 'Q', DATE '2026-12-11', 'B01', 'INR', 500, '1200', 'CC0', 'N', 'gap', 1, 0)",
				"INSERT INTO PAYDET_EXP (TRAN_ID, LINE_NO, ACCT_CODE, CCTR_CODE, AMOUNT, REMARKS, TAX_AMT, NET_AMT) VALUES ('E1', 1, '6100', 'CC1', 1000, 'taxi', 180, 1180), "
						+ "('E1', 2, '6200', 'CC1', 90, NULL, 0, 90), ('E2', 1, '6100', 'CC1', 400, NULL, 0, 400)",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_AMT, ACCT_CODE, RECO_AMOUNT, EFFECT) VALUES ('E-PAY', 'E1', '  1', 180, '2600', 0, '+')");
	}

	@Test
	void confirmPostsBankLinesAndTaxThenRefusesAgain() throws Throwable {
		payments();
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("Y E001", TestDb.value("SELECT CONFIRMED || ' ' || EMP_CODE__APRV FROM PAYMENT_EXP WHERE TRAN_ID = 'E1'"));
		assertEquals("1200 0 1270 dec|6100 1000 0 taxi|2600 180 0 -|6200 90 0 dec",
				TestDb.value("SELECT LISTAGG(ACCT_CODE || ' ' || CAST(DR_AMT AS INT) || ' ' || CAST(CR_AMT AS INT) || ' ' || COALESCE(REMARKS, '-'), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM GLTRACE WHERE REF_SER = 'E-PAY'"));
		// SUNDRYBAL for the period shows 1270 against bank B01. Supplier SUP1 shows 1090, the sum
		// of the two line amounts 1000 + 90.
		assertEquals("B01 1270|SUP1 1090", TestDb.value("SELECT LISTAGG(SUNDRY_CODE || ' ' || CAST(DR_AMT + CR_AMT AS INT), '|') WITHIN GROUP (ORDER BY SUNDRY_CODE) FROM (SELECT SUNDRY_CODE, SUM(DR_AMT) DR_AMT, SUM(CR_AMT) CR_AMT FROM SUNDRYBAL WHERE PRD_CODE = '202612' GROUP BY SUNDRY_CODE)"));
		// Exactly one bank log row is expected, of type P, for the whole net 1270.
		assertEquals("P B01 E-PAY E1 1270", TestDb.value("SELECT TRAN_TYPE || ' ' || BANK_CODE || ' ' || TRAN_SER || ' ' || TRAN_NO || ' ' || CAST(AMOUNT AS INT) FROM BANKTRAN_LOG"));
		// Confirming again is refused with VTMCONF1.
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", XTRA).contains("id=\"VTMCONF1\""));
	}

	@Test
	void aNegativeTaxTakesItsRecoveryOffTheTaxCredit() throws Throwable {
		payments();
		// E2 is reshaped to a gross of 1000 with tax of -180, giving a net of 820. Its TAXTRAN row
		// has a recovery of -60 against account 2700.
		TestDb.exec("INSERT INTO ACCOUNTS (ACCT_CODE) VALUES ('2600'), ('2700')", "UPDATE PAYMENT_EXP SET NET_AMT = 820 WHERE TRAN_ID = 'E2'",
				"UPDATE PAYDET_EXP SET AMOUNT = 1000, TAX_AMT = -180, NET_AMT = 820 WHERE TRAN_ID = 'E2'",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_AMT, ACCT_CODE, RECO_AMOUNT, ACCT_CODE__RECO, EFFECT) VALUES ('E-PAY', 'E2', '  1', -180, '2600', -60, '2700', '+')");
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E2", XTRA).contains("id=\"VTCICONF3\""));
		// The credits are 820 to bank, 120 to 2600 (180 less the 60 recovery) and 60 to 2700.
		// Together they balance the 1000 debit to 6100.
		assertEquals("1200 0 820|2600 0 120|2700 0 60|6100 1000 0", TestDb.value("SELECT LISTAGG(ACCT_CODE || ' ' || CAST(DR_AMT AS INT) || ' ' || CAST(CR_AMT AS INT), '|') WITHIN GROUP (ORDER BY ACCT_CODE) FROM GLTRACE"));
	}

	@Test
	void checksAmountsPaidStateAndApproverBeforePosting() throws Throwable {
		payments();
		// These calls are each refused in turn: E2's mismatch gives VTPOST2, the unknown E9 gives
		// VTMCONF20, and a login without loginEmpCode gives EMPAPRV.
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E2", XTRA).contains("id=\"VTPOST2\""));
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E9", XTRA).contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", "loginCode=ADMIN~~loginSiteCode=S01").contains("id=\"EMPAPRV\""));
		TestDb.exec("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'DIRECT_PAY_PAID', 'Y')");
		// With DIRECT_PAY_PAID on, an E1 not yet marked paid gives VTPAID1. Once it is P with 1000
		// paid against a net of 1270, it gives VTPAYDIFF.
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", XTRA).contains("id=\"VTPAID1\""));
		TestDb.exec("UPDATE PAYMENT_EXP SET CONFIRMED = 'P', NET_AMT__PAID = 1000 WHERE TRAN_ID = 'E1'");
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", XTRA).contains("id=\"VTPAYDIFF\""));
		// None of the refused confirms wrote any GL row.
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
	}

	@Test
	void anEdiOptionBatchLoadsThePaymentAndStillCommits() throws Throwable {
		payments();
		// An EDI option on w_payment_exp must not block the confirm. The payment is still
		// confirmed, and one EDI_BATCH_LOAD row holds its XML with tran_id E1.
		TestDb.exec("INSERT INTO TRANSETUP (TRAN_WINDOW, EDI_OPTION) VALUES ('w_payment_exp', '1')");
		assertTrue(TestDb.run("PaymentExpenseConf", "confirm", "E1", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("Y", TestDb.value("SELECT CONFIRMED FROM PAYMENT_EXP WHERE TRAN_ID = 'E1'"));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD WHERE OBJ_NAME = 'w_payment_exp' AND DATA_XML LIKE '%<tran_id><![CDATA[E1]]>%'"));
	}
}
