package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscPayConfirmTest {
	private static final String XTRA = MiscPayData.XTRA;

	@Test
	void refusesUnknownOrConfirmedPaymentAndAWindowWithoutSetup() throws Throwable {
		TestDb.fresh(MiscPayData.rows());
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "NOSUCH", XTRA, "").contains("id=\"VTMCONF1\""));
		TestDb.exec("DELETE FROM TRANSETUP");
		assertTrue(TestDb.run("MiscPayConfirm", "confirm", "MPAY01", XTRA, "").contains("id=\"VTSEQ\""));
	}
}
