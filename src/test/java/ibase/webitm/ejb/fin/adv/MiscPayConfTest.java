package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class MiscPayConfTest {
	private static final String XTRA = MiscPayData.XTRA;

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
		assertNum(1018, TestDb.value("SELECT CR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'B' AND SUNDRY_CODE = 'B01'"));
		assertNum(1000, TestDb.value("SELECT DR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'S' AND SUNDRY_CODE = 'SUP01'"));
		Object[] log = TestDb.rows("SELECT TRAN_TYPE, TRAN_SER, AMOUNT, REF_NO FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'").get(0);
		assertEquals("P", log[0]);
		assertEquals("M-PAY", log[1]);
		assertNum(1018, log[2]);
		assertEquals("CHQ101", log[3]);
		List<Object[]> payables = TestDb.rows("SELECT ADJ_AMT, STATUS FROM MISC_PAYABLES ORDER BY TRAN_ID");
		assertNum(650, payables.get(0)[0]);
		assertEquals("P", payables.get(0)[1]);
		assertNum(600, payables.get(1)[0]);
		assertEquals("A", payables.get(1)[1]);
	}

	@Test
	void refusesUnknownOrConfirmedPaymentAndABankOverItsLimit() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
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
		TestDb.exec("UPDATE MISC_PAYMENT SET PAY_TYPE = 'P', SITE_CODE__BILL = 'S02' WHERE TRAN_ID = 'MPAY01'",
				"INSERT INTO IBCA_PAY_CTRL (SITE_CODE__FROM, SITE_CODE__TO, BANK_CODE, FIN_ENTITY__TO, ACCT_CODE__PAY, CCTR_CODE__PAY, LINK_TYPE, AUTO_CONFIRM) VALUES ('S01', 'S02', 'B02', 'FE2', 'IB01', 'CC01', 'P', 'N')",
				"INSERT INTO COSTCTR (CCTR_CODE) VALUES ('CC02')");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		// lines go to the inter-site account net of tax; the payables stay for the billing site
		assertNum(1000, TestDb.value("SELECT SUM(DR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'IB01'"));
		assertNum(1018, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
		assertNum(1018, TestDb.value("SELECT AMOUNT FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'"));
		assertNum(1018, TestDb.value("SELECT CR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_TYPE = 'B'"));
		assertNum(250, TestDb.value("SELECT ADJ_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP0001'"));
		Object[] copy = TestDb.rows("SELECT p.TRAN_ID, p.SITE_CODE, p.BANK_CODE, p.ACCT_CODE__BAL, p.FIN_ENTITY, p.CONFIRMED FROM MISC_PAYMENT p, MISC_PAYMENT o WHERE o.TRAN_ID = 'MPAY01' AND p.TRAN_ID = o.PARENT__TRAN_ID").get(0);
		assertEquals("MPS0100001", copy[0]);
		assertEquals(List.of("S02", "B02", "BK02", "FE2", "N"), List.of(copy).subList(1, 6));
		List<Object[]> lines = TestDb.rows("SELECT VOUCH_NO, PAY_AMT, NET_PAY_AMT, VOUCH_DATE FROM MISC_PAYDET WHERE TRAN_ID = 'MPS0100001' ORDER BY LINE_NO");
		assertEquals("MV0001", lines.get(0)[0]);
		assertNum(418, lines.get(0)[2]);
		assertEquals("MV0002", lines.get(1)[0]);
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM TAXTRAN WHERE TRAN_ID = 'MPS0100001'"));
	}
}
