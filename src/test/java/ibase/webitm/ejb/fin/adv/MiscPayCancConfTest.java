package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscPayCancConfTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void refusesUnknownIdMissingApproverAndAVoucherCancelledElsewhere() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		TestDb.exec("INSERT INTO MISC_PAYMENT_CANC (TRAN_ID, PAYMENT_NO, SITE_CODE, CONFIRMED) VALUES ('MPC00', 'MPAY01', 'S01', 'Y')",
				"INSERT INTO MISC_PAYMENT_CANCDET (TRAN_ID, LINE_NO, TRAN_SER, VOUCH_NO, PAY_AMT) VALUES ('MPC00', 1, 'M-VOUC', 'MV0001', 400)");

		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC00", XTRA, "").contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", "loginCode=ADMIN", "").contains("id=\"EMPAPRV\""));
		// the lines copied from the payment are rolled back with the refusal
		assertTrue(TestDb.run("MiscPayCancConf", "confirm", "MPC01", XTRA, "").contains("id=\"VTPAYM8\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT_CANCDET WHERE TRAN_ID = 'MPC01'"));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM MISC_PAYMENT_CANC WHERE TRAN_ID = 'MPC01'"));
	}
}
