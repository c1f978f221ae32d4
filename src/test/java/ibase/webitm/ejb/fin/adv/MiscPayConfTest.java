package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscPayConfTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void refusesUnknownOrConfirmedPayment() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		assertTrue(TestDb.run("MiscPayConf", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF1\""));
		TestDb.exec("UPDATE MISC_PAYMENT SET CONFIRMED = 'Y' WHERE TRAN_ID = 'MPAY01'");
		assertTrue(TestDb.run("MiscPayConf", "confirm", "MPAY01", XTRA, "").contains("id=\"VTMCONF1\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
	}
}
