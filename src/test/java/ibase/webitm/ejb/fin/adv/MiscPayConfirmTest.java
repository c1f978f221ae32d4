/*
 * Drives MiscPayConfirm's confirm action on payment MPAY01 and then reads back the rows it writes:
 * the confirmed flag, GLTRACE postings, BANKTRAN_LOG, SUNDRYBAL, payable adjustments and loan
 * recovery. Each test first rebuilds the database from the MiscPayData rows. It then alters only
 * the rows its case needs, runs confirm with the shared XTRA string, and reads success from
 * id="CONFSUCCES" or a refusal from another message id.
 */
package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.MiscPayConfTest.assertNum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MiscPayConfirmTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void confirmPostsWithThePayablesBillAsPartyReferenceAndReversesTypeTVouchers() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// MV0001 is of type T, so its one detail of 150 must be reversed. It is debited to RV01
		// and credited to RC01, the ACCT_CODE__RECO that ACCOUNTS gives for RV01.
		TestDb.exec("INSERT INTO MISC_VOUCHER (TRAN_ID, VOUCH_TYPE) VALUES ('MV0001', 'T')",
				"INSERT INTO MISC_VOUCHDET (TRAN_ID, LINE_NO, AMOUNT, ACCT_CODE__REVR, CCTR_CODE__REVR) VALUES ('MV0001', 1, 150, 'RV01', 'CC01')",
				"INSERT INTO ACCOUNTS (ACCT_CODE, ACCT_CODE__RECO) VALUES ('RV01', 'RC01')");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		assertEquals("Y", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'"));
		// Rows are sorted by DR_AMT, so get(0) is the smallest AP01 debit, the 400, whose party
		// reference must be B-MV0001.
		List<Object[]> ap = TestDb.rows("SELECT DR_AMT, PARTY_DOC_REF FROM GLTRACE WHERE ACCT_CODE = 'AP01' ORDER BY DR_AMT");
		assertNum(400, ap.get(0)[0]);
		assertEquals("B-MV0001", ap.get(0)[1]);
		// The bank's GLTRACE credits and the BANKTRAN_LOG amount must both be 1018, so the log
		// records the same total the ledger posts.
		assertNum(1018, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
		assertNum(1018, TestDb.value("SELECT AMOUNT FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'"));
		assertNum(1000, TestDb.value("SELECT DR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_CODE = 'SUP01'"));
		assertNum(650, TestDb.value("SELECT ADJ_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP0001'"));
		assertNum(150, TestDb.value("SELECT DR_AMT FROM GLTRACE WHERE ACCT_CODE = 'RV01'"));
		assertNum(150, TestDb.value("SELECT CR_AMT FROM GLTRACE WHERE ACCT_CODE = 'RC01'"));
	}

	@Test
	void aDiscountIsNettedFromTheBankAndCreditedToTheDiscountAccount() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// With a discount of 20 and NET_AMT 998, the bank is credited only 998 and DS01 takes the
		// 20. The AP01 debit total stays at 1000, so the discount lowers only the bank side.
		TestDb.exec("INSERT INTO ACCOUNTS (ACCT_CODE, DESCR, ACTIVE) VALUES ('DS01', 'Discount', 'Y')", "UPDATE MISC_PAYMENT SET DISCOUNT_AMT = 20, NET_AMT = 998",
				"UPDATE MISC_PAYDET SET DISCOUNT_AMT = 20, ACCT_CODE__DISC = 'DS01', CCTR_CODE__DISC = 'CC01' WHERE LINE_NO = 1");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		assertNum(998, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
		assertNum(20, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'DS01'"));
		assertNum(1000, TestDb.value("SELECT SUM(DR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'AP01'"));
	}

	@Test
	void payingALoanVoucherStartsTheLoansRecovery() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// ADM_FIN_LINK is switched on, and MISC_PAYDET and TAXTRAN are emptied. The only line paid
		// is then loan voucher PV001 for 3000, whose PAYR_VOUCHER row of type LN points at loan
		// LN01.
		TestDb.exec("UPDATE ADMPARM SET VAR_VALUE = 'Y' WHERE VAR_NAME = 'ADM_FIN_LINK'",
				"INSERT INTO PAYR_VOUCHER (TRAN_ID, TRAN_TYPE, REF_NO) VALUES ('PV001', 'LN', 'LN01')",
				"INSERT INTO LOANS (LOAN_NO, LOAN_AMT, NO_INST, INST_AMT, START_RECO, START_DEDN) VALUES ('LN01', 3000, 3, 1000, DATE '2026-11-01', 'N')",
				"INSERT INTO MISC_PAYABLES (TRAN_ID, TRAN_SER, REF_NO, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, CURR_CODE, TOT_AMT, ADJ_AMT) VALUES ('MP0010', 'P-VOUC', 'PV001', 'S01', 'E', 'E100', 'INR', 3000, 0)",
				"DELETE FROM MISC_PAYDET", "DELETE FROM TAXTRAN",
				"INSERT INTO MISC_PAYDET (TRAN_ID, LINE_NO, TRAN_SER, VOUCH_NO, VOUCH_DATE, PAY_AMT, CURR_CODE, EXCH_RATE__VOUCH, ACCT_CODE__AP, SUNDRY_TYPE, SUNDRY_CODE, STAN_CODE) VALUES ('MPAY01', 1, 'P-VOUC', 'PV001', DATE '2026-11-20', 3000, 'INR', 1, 'LA01', 'E', 'E100', 'ST1')");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		// Paid on 2026-11-20, the loan's START_RECO moves from 2026-11-01 to 2026-12-01, and
		// DATE__INTEREST takes the same date. START_DEDN turns to Y, and three LOAN_INST rows
		// appear, matching NO_INST 3 (3000 at 1000 each).
		Object[] loan = TestDb.rows("SELECT START_RECO, DATE__INTEREST, START_DEDN FROM LOANS WHERE LOAN_NO = 'LN01'").get(0);
		assertEquals("2026-12-01", String.valueOf(loan[0]).substring(0, 10));
		assertEquals("2026-12-01", String.valueOf(loan[1]).substring(0, 10));
		assertEquals("Y", loan[2]);
		assertEquals(3L, TestDb.value("SELECT COUNT(*) FROM LOAN_INST WHERE LOAN_NO = 'LN01'"));
	}

	@Test
	void refusesUnknownPaymentAWindowWithoutSetupAndAMissingFinanceLink() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// The checks share one database and each strips more setup. An unknown id gives VTMCONF1.
		// An empty ADMPARM gives VSENVAR1 and leaves MPAY01 unconfirmed with no GLTRACE rows.
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF1\""));
		TestDb.exec("DELETE FROM ADMPARM");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"VSENVAR1\""));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
		// ADMPARM is still empty here, so getting VTSEQ rather than VSENVAR1 shows that a missing
		// TRANSETUP row is reported ahead of the missing finance parameter.
		TestDb.exec("DELETE FROM TRANSETUP");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"VTSEQ\""));
	}

	@Test
	void withEdiOnThePaymentIsConfirmedAndExported() throws Throwable {
		// Both EDI options run, each on a rebuilt database. Either way the payment is confirmed
		// with approver E001, posts the same 1018 bank credit and leaves exactly one
		// EDI_BATCH_LOAD row.
		for (int ediOption = 1; ediOption <= 2; ediOption++) {
			TestDb.fresh(MiscPayData.rows());
			TestDb.exec("UPDATE TRANSETUP SET EDI_OPTION = " + ediOption);
			assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
			assertEquals(List.of("Y", "E001"), List.of(TestDb.rows("SELECT CONFIRMED, EMP_CODE__APRV FROM MISC_PAYMENT WHERE CONF_DATE IS NOT NULL").get(0)));
			assertNum(1018, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
			assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD"));
		}
	}
}
