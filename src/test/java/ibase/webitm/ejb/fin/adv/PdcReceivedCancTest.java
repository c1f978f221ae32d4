/*
 * Tests PdcReceivedCanc.actionHandler using the builders and XTRA from PdcReceivedConfTest. CANC
 * logs in as E002, so the header's approver shows who cancelled.
 */
package ibase.webitm.ejb.fin.adv;

import static ibase.webitm.ejb.fin.adv.PdcGivenConfTest.assertAmount;
import static ibase.webitm.ejb.fin.adv.PdcReceivedConfTest.XTRA;
import static ibase.webitm.ejb.fin.adv.PdcReceivedConfTest.header;
import static ibase.webitm.ejb.fin.adv.PdcReceivedConfTest.line;
import static ibase.webitm.ejb.fin.adv.PdcReceivedConfTest.pdc;
import static ibase.webitm.ejb.fin.adv.PdcReceivedConfTest.receivable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PdcReceivedCancTest {
	private static final String CANC = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1~~loginEmpCode=E002";

	@Test
	void cancelAfterConfirmGivesTheAmountsBack() throws Throwable {
		// The confirm raises INV1's PDC from 0 to 1200 and INV2's from 200 to 700. The cancel must
		// bring them back to 0 and 200.
		TestDb.fresh(receivable("INV1", 1, 2000, 500, 0, 0), receivable("INV2", 1, 700, 0, 200, 0), header("R1", "E", 0, 1700, "NULL", "NULL"),
				line("R1", 1, "INV1", "1200"), line("R1", 2, "INV2", "500"));
		assertTrue(TestDb.run("PdcReceivedConf", "confirm", "R1", XTRA, "").contains("id=\"VTCICONF3\""));

		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "R1", CANC, "").contains("id=\"VTCANC1\""));
		assertAmount(0, pdc("INV1", 1));
		assertAmount(200, pdc("INV2", 1));
		Object[] head = TestDb.rows("SELECT STATUS, EMP_CODE__APRV FROM PDC_RECEIVED WHERE TRAN_ID = 'R1'").get(0);
		assertEquals("X", head[0]);
		assertEquals("E002", head[1]);

		// A second cancel is refused with VTCANC2 and leaves INV2 unchanged.
		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "R1", CANC, "").contains("id=\"VTCANC2\""));
		assertAmount(200, pdc("INV2", 1));
	}

	@Test
	void cancelOfUnconfirmedLeavesReceivablesAndRefusesOthers() throws Throwable {
		// RE is unconfirmed, so its cancel only sets status X and leaves INV1's 250. RP is in
		// status P. RM's only line names INV9, which has no receivable.
		TestDb.fresh(receivable("INV1", 1, 1000, 0, 250, 0), header("RE", "E", 0, 100, "NULL", "NULL"), line("RE", 1, "INV1", "100"),
				header("RP", "P", 0, 100, "NULL", "NULL"), header("RM", "E", 0, 100, "NULL", "NULL"), line("RM", 1, "INV9", "100"));

		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "RE", CANC, "").contains("id=\"VTCANC1\""));
		assertAmount(250, pdc("INV1", 1));
		assertEquals("X", TestDb.value("SELECT STATUS FROM PDC_RECEIVED WHERE TRAN_ID = 'RE'"));

		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "RP", CANC, "").contains("id=\"VTPROC\""));
		// On this side an unknown id is expected to give VTLCKERR, the same id as the missing
		// receivable in the next check.
		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "NONE", CANC, "").contains("id=\"VTLCKERR\""));
		assertTrue(TestDb.run("PdcReceivedCanc", "actionHandler", "RM", CANC, "").contains("id=\"VTLCKERR\""));
		assertEquals("E", TestDb.value("SELECT STATUS FROM PDC_RECEIVED WHERE TRAN_ID = 'RM'"));
	}
}
