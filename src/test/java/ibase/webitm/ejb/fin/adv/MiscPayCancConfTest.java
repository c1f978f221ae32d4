/*
 * Confirms a misc payment and then its cancellation, and checks that the cancellation undoes the
 * ledger, party balances, bank log and payable adjustments. All data comes from
 * MiscPayData.rows(), and the payment MPAY01 must be confirmed before MPC01 can reverse it. Other
 * tests blank the cancellation total so it is derived from the copied lines, refuse bad
 * cancellations, and export both documents through EDI. assertNum is shared with MiscPayConfTest
 * so amounts compare by value whatever their scale.
 */
package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.MiscPayConfTest.assertNum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MiscPayCancConfTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void cancellingAConfirmedPaymentReversesEveryPosting() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// Confirming the payment first gives the cancellation something to reverse.
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "").contains("id=\"VTCICONF3\""));

		Object[] canc = TestDb.rows("SELECT CONFIRMED, EMP_CODE__APRV FROM MISC_PAYMENT_CANC WHERE TRAN_ID = 'MPC01'").get(0);
		assertEquals("Y", canc[0]);
		assertEquals("E001", canc[1]);
		assertEquals(2L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT_CANCDET WHERE TRAN_ID = 'MPC01'"));
		// The four ledger rows the cancellation writes under series MPCANC reverse the payment's
		// postings.
		assertEquals(4L, TestDb.value("SELECT COUNT(*) FROM GLTRACE WHERE REF_SER = 'MPCANC' AND REF_ID = 'MPC01'"));
		// every account, party balance and payable is back where it was
		for (Object[] acct : TestDb.rows("SELECT ACCT_CODE, SUM(DR_AMT) - SUM(CR_AMT) FROM GLTRACE GROUP BY ACCT_CODE")) {
			assertNum(0, acct[1]);
		}
		// Each party balance row ends with debits equal to credits.
		for (Object[] bal : TestDb.rows("SELECT DR_AMT, CR_AMT FROM SUNDRYBAL")) {
			assertNum(((Number) bal[0]).doubleValue(), bal[1]);
		}
		List<Object[]> log = TestDb.rows("SELECT TRAN_TYPE, TRAN_SER, AMOUNT FROM BANKTRAN_LOG ORDER BY TRAN_ID");
		// Ordered by TRAN_ID, the payment's P entry comes first and the cancellation's R entry
		// second, for the 1018 paid.
		assertEquals(List.of("P", "R"), List.of(log.get(0)[0], log.get(1)[0]));
		assertEquals("MPCANC", log.get(1)[1]);
		assertNum(1018, log.get(1)[2]);
		List<Object[]> payables = TestDb.rows("SELECT ADJ_AMT, STATUS FROM MISC_PAYABLES ORDER BY TRAN_ID");
		// MP0001 returns to its pre-payment 250, and MP0002 returns to 0 with status D.
		assertNum(250, payables.get(0)[0]);
		assertNum(0, payables.get(1)[0]);
		assertEquals("D", payables.get(1)[1]);
	}

	@Test
	void aCancellationWithoutTotalsTakesTheCopiedLinesTaxAndExchangeDifference() throws Throwable {
		// the payment's lines pay 400 + tax 18 and 600; the bank gives back 1018
		TestDb.fresh(MiscPayData.rows());
		// A zero NET_AMT makes the cancellation total its copied lines: 400 + 18 + 600 = 1018,
		// used for both amounts and the bank log.
		TestDb.exec("UPDATE MISC_PAYMENT_CANC SET NET_AMT = 0");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		String ret = TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "");
		assertTrue(ret.contains("id=\"VTCICONF3\""), ret);
		Object[] canc = TestDb.rows("SELECT NET_AMT, NET_AMT__BC FROM MISC_PAYMENT_CANC WHERE TRAN_ID = 'MPC01'").get(0);
		assertNum(1018, canc[0]);
		assertNum(1018, canc[1]);
		assertNum(1018, TestDb.value("SELECT AMOUNT FROM BANKTRAN_LOG WHERE TRAN_SER = 'MPCANC'"));

		// 300 USD at 82 and 200 USD at 81 paid at 80: the bank's 40000 and the difference 600 + 200 balance the lines' 40800
		TestDb.fresh(MiscPayData.rows());
		// Worked: lines at voucher rates give 300 × 82 + 200 × 81 = 24600 + 16200 = 40800; the
		// bank at 80 gives 500 × 80 = 40000. The differences 600 + 200 = 800 are debited to
		// ACCT_CODE__CF FX01.
		TestDb.exec("DELETE FROM TAXTRAN", "UPDATE MISC_PAYDET SET PAY_AMT = 300, TAX_AMT = 0, EXCH_RATE__VOUCH = 82, DIFF_AMT__EXCH = 600 WHERE LINE_NO = 1",
				"UPDATE MISC_PAYDET SET PAY_AMT = 200, EXCH_RATE__VOUCH = 81, DIFF_AMT__EXCH = 200 WHERE LINE_NO = 2",
				"UPDATE MISC_PAYMENT_CANC SET NET_AMT = 0, CURR_CODE = 'USD', EXCH_RATE = 80, ACCT_CODE__CF = 'FX01'");
		ret = TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "");
		assertTrue(ret.contains("id=\"VTCICONF3\""), ret);
		assertNum(800, TestDb.value("SELECT DR_AMT FROM GLTRACE WHERE ACCT_CODE = 'FX01'"));
		assertNum(40800, TestDb.value("SELECT SUM(DR_AMT__BASE) FROM GLTRACE WHERE REF_SER = 'MPCANC'"));
	}

	@Test
	void refusesUnknownIdMissingApproverAndAVoucherCancelledElsewhere() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// A confirmed cancellation MPC00 of the same payment already covers voucher MV0001.
		TestDb.exec("INSERT INTO MISC_PAYMENT_CANC (TRAN_ID, PAYMENT_NO, SITE_CODE, CONFIRMED) VALUES ('MPC00', 'MPAY01', 'S01', 'Y')",
				"INSERT INTO MISC_PAYMENT_CANCDET (TRAN_ID, LINE_NO, TRAN_SER, VOUCH_NO, PAY_AMT) VALUES ('MPC00', 1, 'M-VOUC', 'MV0001', 400)");

		// Unknown id gives VTMCONF20, confirmed MPC00 gives VTMCONF1, and a login without an
		// employee gives EMPAPRV.
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC00", XTRA, "").contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", "loginCode=ADMIN", "").contains("id=\"EMPAPRV\""));
		// the lines copied from the payment are rolled back with the refusal
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "").contains("id=\"VTPAYM8\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT_CANCDET WHERE TRAN_ID = 'MPC01'"));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT_CANC WHERE TRAN_ID = 'MPC01'"));
	}

	@Test
	void withEdiOnThePaymentAndItsCancellationAreExported() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		// The payment's window takes EDI option 2 and the cancellation's window option 1; both
		// produce one batch row, read back ordered by object name.
		TestDb.exec("UPDATE TRANSETUP SET EDI_OPTION = 2 WHERE TRAN_WINDOW = 'w_misc_pay'",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, EDI_OPTION) VALUES ('w_misc_pay_canc', 1)");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "").contains("id=\"VTCICONF3\""));
		List<Object[]> loads = TestDb.rows("SELECT OBJ_NAME, CAST(DATA_XML AS VARCHAR) FROM EDI_BATCH_LOAD ORDER BY OBJ_NAME");
		assertEquals(List.of("w_misc_pay", "w_misc_pay_canc"), List.of(loads.get(0)[0], loads.get(1)[0]));
		assertTrue(((String) loads.get(0)[1]).contains("MPAY01") && ((String) loads.get(1)[1]).contains("MPC01"));
	}
}
