/*
 * Tests PdcGivenCanc.actionHandler using the row builders, XTRA and assertAmount from
 * PdcGivenConfTest. CANC logs in as a different employee, E002, so the header's approver field
 * shows that the cancel, not the confirm, wrote it last.
 */
package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.XTRA;
import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.assertAmount;
import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.header;
import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.line;
import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.payable;
import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.pdc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PdcGivenCancTest {
	private static final String CANC = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1~~loginEmpCode=E002";

	@Test
	void cancelAfterConfirmGivesTheAmountsBack() throws Throwable {
		// The confirm first raises VP1's PDC from 0 to 600 and VP2's from 100 to 600. The cancel
		// must take each line back off, leaving 0 and 100.
		TestDb.fresh(payable("VP1", 1000, 200, 0, 0), payable("VP2", 800, 0, 100, 0), header("G1", "E", 0, 1100), line("G1", 1, "VP1", 600), line("G1", 2, "VP2", 500));
		assertTrue(TestDb.run("PdcGivenConf", "confirm", "G1", XTRA, "").contains("id=\"VTCICONF3\""));

		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "G1", CANC, "").contains("id=\"VTCANC1\""));
		assertAmount(0, pdc("VP1"));
		assertAmount(100, pdc("VP2"));
		Object[] head = TestDb.rows("SELECT STATUS, EMP_CODE__APRV FROM PDC_GIVEN WHERE TRAN_ID = 'G1'").get(0);
		assertEquals("X", head[0]);
		assertEquals("E002", head[1]);

		// A second cancel is refused with VTCANC2 and does not subtract again.
		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "G1", CANC, "").contains("id=\"VTCANC2\""));
		assertAmount(100, pdc("VP2"));
	}

	@Test
	void cancelOfUnconfirmedLeavesPayablesAndRefusesOthers() throws Throwable {
		// GE is unconfirmed (E), so cancelling it only sets status X and leaves VP1's 250 alone.
		// GP is in status P. GM's only line names a payable that does not exist.
		TestDb.fresh(payable("VP1", 1000, 0, 250, 0), header("GE", "E", 0, 100), line("GE", 1, "VP1", 100), header("GP", "P", 0, 100),
				header("GM", "E", 0, 100), line("GM", 1, "NOSUCH", 100));

		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "GE", CANC, "").contains("id=\"VTCANC1\""));
		assertAmount(250, pdc("VP1"));
		assertEquals("X", TestDb.value("SELECT STATUS FROM PDC_GIVEN WHERE TRAN_ID = 'GE'"));

		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "GP", CANC, "").contains("id=\"VTPROC\""));
		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "NONE", CANC, "").contains("id=\"VTMCONF20\""));
		// A line with no payable gives VTLCKERR, and the header keeps status E.
		assertTrue(TestDb.run("PdcGivenCanc", "actionHandler", "GM", CANC, "").contains("id=\"VTLCKERR\""));
		assertEquals("E", TestDb.value("SELECT STATUS FROM PDC_GIVEN WHERE TRAN_ID = 'GM'"));
	}
}
