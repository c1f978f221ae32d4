/*
 * Confirms misc payments through MiscPayConf.confirm and checks every table the confirm touches.
 * These are the ledger, party balances, bank log, payable adjustments, loans, and the copy made
 * for a billing site. Each test reloads MiscPayData.rows() and edits it to reach one case.
 * assertNum compares amounts by value and is shared with MiscPayCancConfTest.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class MiscPayConfTest {
	private static final String XTRA = MiscPayData.XTRA;

	/**
	 * Converts both sides to BigDecimal and uses compareTo, so 1018 equals 1018.00; the actual
	 * value goes through its string form, so any Number works.
	 */
	static void assertNum(double expected, Object actual) {
		assertEquals(0, BigDecimal.valueOf(expected).compareTo(new BigDecimal(String.valueOf(actual))), "expected " + expected + " got " + actual);
	}

	@Test
	void confirmPostsLedgerBalancesBankLogAndAdjustsPayables() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		Object[] pay = TestDb.rows("SELECT CONFIRMED, EMP_CODE__APRV, NET_AMT FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'").get(0);
		assertEquals("Y", pay[0]);
		assertEquals("E001", pay[1]);
		assertNum(1018, pay[2]);
		// bank credited 1018 = AP 400 + tax 18 + AP 600
		List<Object[]> gl = TestDb.rows("SELECT ACCT_CODE, SUM(DR_AMT), SUM(CR_AMT) FROM GLTRACE WHERE REF_SER = 'M-PAY' AND REF_ID = 'MPAY01' GROUP BY ACCT_CODE ORDER BY 1");
		assertEquals(3, gl.size());
		assertNum(1000, gl.get(0)[1]);
		assertNum(1018, gl.get(1)[2]);
		assertNum(18, gl.get(2)[1]);
		// Only the 'zzzzzz' period rows are checked for the bank's credit and the supplier's
		// debit.
		assertNum(1018, TestDb.value("SELECT CR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'B' AND SUNDRY_CODE = 'B01'"));
		assertNum(1000, TestDb.value("SELECT DR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'S' AND SUNDRY_CODE = 'SUP01'"));
		Object[] log = TestDb.rows("SELECT TRAN_TYPE, TRAN_SER, AMOUNT, REF_NO FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'").get(0);
		assertEquals("P", log[0]);
		assertEquals("M-PAY", log[1]);
		assertNum(1018, log[2]);
		assertEquals("CHQ101", log[3]);
		List<Object[]> payables = TestDb.rows("SELECT ADJ_AMT, STATUS FROM MISC_PAYABLES ORDER BY TRAN_ID");
		// Worked: MP0001 goes from 250 to 250 + 400 = 650 and stays part-paid 'P'; MP0002 goes
		// from 0 to 600 and becomes 'A'.
		assertNum(650, payables.get(0)[0]);
		assertEquals("P", payables.get(0)[1]);
		assertNum(600, payables.get(1)[0]);
		assertEquals("A", payables.get(1)[1]);
	}

	@Test
	void refusesUnknownOrConfirmedPaymentAndABankOverItsLimit() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// An unknown id gives VTMCONF1. Bank credit limit 0 gives VTBKLMIT and leaves the payment
		// unconfirmed. Once it is marked confirmed, VTMCONF1 comes back, and no ledger row is ever
		// written.
		assertTrue(TestDb.run("MiscPayConf", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF1\""));
		TestDb.exec("UPDATE BANK SET CR_LIMIT = 0");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"VTBKLMIT\""));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'"));
		TestDb.exec("UPDATE MISC_PAYMENT SET CONFIRMED = 'Y' WHERE TRAN_ID = 'MPAY01'", "UPDATE BANK SET CR_LIMIT = 50000");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"VTMCONF1\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
	}

	@Test
	void paymentForTheBillingSiteGoesThroughPostSuppPayAndIsCopiedThere() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// The control row for S01 to S02 supplies the billing site's bank B02, entity FE2 and
		// inter-site account IB01.
		TestDb.exec("UPDATE MISC_PAYMENT SET PAY_TYPE = 'P', SITE_CODE__BILL = 'S02', TRAN_TYPE = 'J' WHERE TRAN_ID = 'MPAY01'",
				"INSERT INTO IBCA_PAY_CTRL (SITE_CODE__FROM, SITE_CODE__TO, BANK_CODE, FIN_ENTITY__TO, ACCT_CODE__PAY, CCTR_CODE__PAY, LINK_TYPE, AUTO_CONFIRM) VALUES ('S01', 'S02', 'B02', 'FE2', 'IB01', 'CC01', 'P', 'N')",
				"INSERT INTO COSTCTR (CCTR_CODE) VALUES ('CC02')");
		// a J payment with an amount is refused before any billing payment is made
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"VTPAYJVAMT\""));
		// The refusal leaves the payment unconfirmed with no parent payment linked.
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT WHERE CONFIRMED = 'N' AND PARENT__TRAN_ID IS NULL"));
		TestDb.exec("UPDATE MISC_PAYMENT SET TRAN_TYPE = 'PAY'");
		// With tran type PAY the confirm succeeds and writes one EDI batch row.
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD"));

		// lines go to the inter-site account net of tax; the payables stay for the billing site
		assertNum(1000, TestDb.value("SELECT SUM(DR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'IB01'"));
		assertNum(1018, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
		assertNum(1018, TestDb.value("SELECT AMOUNT FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'"));
		assertNum(1018, TestDb.value("SELECT CR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'B'"));
		// The payable keeps its 250 because the billing site's copy will settle it.
		assertNum(250, TestDb.value("SELECT ADJ_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP0001'"));
		Object[] copy = TestDb.rows("SELECT p.TRAN_ID, p.SITE_CODE, p.BANK_CODE, p.ACCT_CODE__BAL, p.FIN_ENTITY, p.CONFIRMED FROM MISC_PAYMENT p, MISC_PAYMENT o WHERE o.TRAN_ID = 'MPAY01' AND p.TRAN_ID = o.PARENT__TRAN_ID").get(0);
		// The copy is unconfirmed at S02 with B02, BK02 and FE2. Its first line nets 400 + 18 =
		// 418, and only that taxed line's tax is copied.
		assertEquals("MPS0100001", copy[0]);
		assertEquals(List.of("S02", "B02", "BK02", "FE2", "N"), List.of(copy).subList(1, 6));
		List<Object[]> lines = TestDb.rows("SELECT VOUCH_NO, PAY_AMT, NET_PAY_AMT, VOUCH_DATE FROM MISC_PAYDET WHERE TRAN_ID = 'MPS0100001' ORDER BY LINE_NO");
		assertEquals("MV0001", lines.get(0)[0]);
		assertNum(418, lines.get(0)[2]);
		assertEquals("MV0002", lines.get(1)[0]);
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM TAXTRAN WHERE TRAN_ID = 'MPS0100001'"));
		assertEquals("MV0001", TestDb.value("SELECT d.VOUCH_NO FROM MISC_PAYDET d, TAXTRAN t WHERE t.TRAN_ID = 'MPS0100001' AND d.TRAN_ID = t.TRAN_ID AND d.LINE_NO = t.LINE_NO"));
	}

	@Test
	void detailPostingCarriesRemarksAndTheTaxRecoveryDefaultAndPaysALoanVoucher() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// RECO_AMOUNT 6 with no recovery account falls back to the TAXRECO account 1412 and cost
		// centre CC19. MP0002 becomes a P-VOUC loan voucher for LN02 of 600 in two instalments of
		// 300.
		TestDb.exec("UPDATE TAXTRAN SET RECO_AMOUNT = 6", "INSERT INTO ACCT_DETR (PURPOSE, TRAN_TYPE, ACCT_CODE, CCTR_CODE) VALUES ('TAXRECO', 'PAY', '1412', 'CC19')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'ADM_FIN_LINK', 'Y')",
				"UPDATE MISC_PAYABLES SET TRAN_SER = 'P-VOUC' WHERE TRAN_ID = 'MP0002'", "UPDATE MISC_PAYDET SET TRAN_SER = 'P-VOUC' WHERE LINE_NO = 2",
				"INSERT INTO PAYR_VOUCHER (TRAN_ID, TRAN_TYPE, REF_NO) VALUES ('MV0002', 'LN', 'LN02')",
				"INSERT INTO LOANS (LOAN_NO, LOAN_AMT, NO_INST, INST_AMT, START_RECO, START_DEDN) VALUES ('LN02', 600, 2, 300, DATE '2026-11-01', 'N')");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		// every entry, the AP, tax and recovery ones too, carries the payment's remarks
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE WHERE REMARKS <> 'Payment'"));
		assertEquals(List.of("1412", "CC19"), List.of(TestDb.rows("SELECT ACCT_CODE, CCTR_CODE FROM GLTRACE WHERE DR_AMT = 6").get(0)));
		// Paying the loan voucher starts deduction and creates one row per instalment.
		assertEquals("Y", TestDb.value("SELECT START_DEDN FROM LOANS WHERE LOAN_NO = 'LN02'"));
		assertEquals(2L, TestDb.value("SELECT COUNT(*) FROM LOAN_INST WHERE LOAN_NO = 'LN02'"));
	}

	@Test
	void payingExactlyTheDecimalOutstandingSettlesThePayable() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// Worked: 1000.30 - 700.10 = 300.20 outstanding; paying exactly 300.20 must mark the
		// payable 'A'.
		TestDb.exec("DELETE FROM MISC_PAYDET", "DELETE FROM TAXTRAN", "UPDATE MISC_PAYABLES SET TOT_AMT = 1000.30, ADJ_AMT = 700.10 WHERE TRAN_ID = 'MP0001'",
				MiscPayData.detail(1, "MV0001", 300, 0), "UPDATE MISC_PAYDET SET PAY_AMT = 300.20, NET_PAY_AMT = 300.20", "UPDATE MISC_PAYMENT SET NET_AMT = 300.20");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		assertEquals("A", TestDb.value("SELECT STATUS FROM MISC_PAYABLES WHERE TRAN_ID = 'MP0001'"));
	}

	@Test
	void bankChargesInAnotherCurrencyCreditTheBank() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// Worked: 200 USD at 80 gives base 16000, and the charges add 25, so debits and credits
		// both reach 16025.
		TestDb.exec("DELETE FROM MISC_PAYDET", "DELETE FROM TAXTRAN", "INSERT INTO ACCOUNTS (ACCT_CODE, DESCR, ACTIVE) VALUES ('BC01', 'Charges', 'Y')",
				"UPDATE MISC_PAYMENT SET NET_AMT = 200, CURR_CODE = 'USD', EXCH_RATE = 80, BANK_CHARGES = 25, ACCT_CODE__BC = 'BC01', CCTR_CODE__BC = 'CC01'",
				MiscPayData.detail(1, "MV0001", 200, 0), "UPDATE MISC_PAYDET SET CURR_CODE = 'USD', EXCH_RATE = 80, EXCH_RATE__VOUCH = 80");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		Object[] sums = TestDb.rows("SELECT SUM(DR_AMT__BASE), SUM(CR_AMT__BASE) FROM GLTRACE").get(0);
		assertNum(16025, sums[0]);
		assertNum(16025, sums[1]);
		// The charges are credited to the bank as a separate INR row.
		assertNum(25, TestDb.value("SELECT CR_AMT FROM GLTRACE WHERE ACCT_CODE = 'BK01' AND CURR_CODE = 'INR'"));
	}

	@Test
	void futureDatedPaymentIsRedatedAndListedPayModeChecksEachVoucher() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// Ledger posting on confirm and a period stretched past today+5 let the future-dated
		// payment confirm. Pay mode W is listed in PAY_MOD_REFVAL while REF_NO is cleared.
		TestDb.exec("UPDATE TRANSETUP SET LEDG_POST_CONF = 'Y'", "UPDATE PERIOD SET FR_DATE = LEAST(FR_DATE, CURRENT_DATE), TO_DATE = GREATEST(TO_DATE, CURRENT_DATE + 5)",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'PAY_MOD_REFVAL', 'W')", "DELETE FROM MISC_PAYABLES", "DELETE FROM MISC_PAYDET", "DELETE FROM TAXTRAN",
				"UPDATE MISC_PAYMENT SET TRAN_DATE = CURRENT_DATE + 5, PAY_MODE = 'W', REF_NO = NULL, NET_AMT = 1000",
				MiscPayData.payable("MP0001", "MV0001", 150, 0), MiscPayData.payable("MP0002", "MV0002", 1000, 0), MiscPayData.detail(1, "MV0001", 100, 0), MiscPayData.detail(2, "MV0002", 900, 0));
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		// Confirming moves the payment's date back to today.
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT WHERE TRUNC(TRAN_DATE) = CURRENT_DATE"));
		List<Object[]> payables = TestDb.rows("SELECT ADJ_AMT FROM MISC_PAYABLES ORDER BY TRAN_ID");
		// Each voucher is adjusted by exactly its own line, 100 and 900.
		assertNum(100, payables.get(0)[0]);
		assertNum(900, payables.get(1)[0]);
	}
}
