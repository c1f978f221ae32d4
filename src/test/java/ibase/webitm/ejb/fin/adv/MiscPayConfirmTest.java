package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.MiscPayConfTest.assertNum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MiscPayConfirmTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void confirmPostsWithThePayablesBillAsPartyReference() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"CONFSUCCES\""));

		assertEquals("Y", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'"));
		List<Object[]> ap = TestDb.rows("SELECT DR_AMT, PARTY_DOC_REF FROM GLTRACE WHERE ACCT_CODE = 'AP01' ORDER BY DR_AMT");
		assertNum(400, ap.get(0)[0]);
		assertEquals("B-MV0001", ap.get(0)[1]);
		assertNum(1018, TestDb.value("SELECT SUM(CR_AMT) FROM GLTRACE WHERE ACCT_CODE = 'BK01'"));
		assertNum(1018, TestDb.value("SELECT AMOUNT FROM BANKTRAN_LOG WHERE TRAN_NO = 'MPAY01'"));
		assertNum(1000, TestDb.value("SELECT DR_AMT FROM SUNDRYBAL WHERE PRD_CODE = 'zzzzzz' AND SUNDRY_CODE = 'SUP01'"));
		assertNum(650, TestDb.value("SELECT ADJ_AMT FROM MISC_PAYABLES WHERE TRAN_ID = 'MP0001'"));
	}

	@Test
	void refusesUnknownPaymentAWindowWithoutSetupAndAMissingFinanceLink() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF1\""));
		TestDb.exec("DELETE FROM ADMPARM");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"VSENVAR1\""));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT WHERE TRAN_ID = 'MPAY01'"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
		TestDb.exec("DELETE FROM TRANSETUP");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"VTSEQ\""));
	}
}
