/*
 * Checks that approving a service order stores the approving user's employee code once. It also
 * checks the refusals for a repeat approval, an unconfirmed order and a user without an employee
 * code.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SrvOrderApproveTest {
	static String approve(String tranId, String user) throws Throwable {
		// The same user name is sent as both loginCode and userId.
		return TestDb.run("SrvOrderApprove", "actionHandler", tranId, "loginCode=" + user + "~~userId=" + user, "");
	}

	@Test
	void recordsTheApproverOnceOnAConfirmedOrder() throws Throwable {
		// ADMIN maps to employee E001 and CLERK to none; SO2 has CONFIRMED null rather than N.
		TestDb.fresh("INSERT INTO USERS (CODE, EMP_CODE) VALUES ('ADMIN', 'E001'), ('CLERK', NULL)",
				"INSERT INTO SRV_ORDER (TRAN_ID, CONFIRMED) VALUES ('SO1', 'Y'), ('SO2', NULL), ('SO3', 'Y')");

		assertTrue(approve("SO1", "ADMIN").contains("id=\"VTPOAPRV\""));
		assertEquals("E001", TestDb.value("SELECT EMP_CODE__APRV FROM SRV_ORDER WHERE TRAN_ID = 'SO1'"));
		assertTrue(approve("SO1", "ADMIN").contains("id=\"VTPOAPRV1\""));
		assertTrue(approve("SO2", "ADMIN").contains("id=\"VTPONCONF\""));
		assertTrue(approve("SO3", "CLERK").contains("id=\"VTEMPNULL\""));
		// Only SO1 was written, so the refusals left EMP_CODE__APRV null on SO2 and SO3.
		assertEquals(1L, ((Number) TestDb.value("SELECT COUNT(*) FROM SRV_ORDER WHERE EMP_CODE__APRV IS NOT NULL")).longValue());
	}
}
