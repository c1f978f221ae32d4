/*
 * Runs PayAprvActivityStatus.confirm through TestDb against one freshly seeded database. The last
 * argument chooses the check: CHKUSRCOND, BOTHAPPROVAL or HOD. The sign rows in OBJ_SIGN_TRANS and
 * the workflow rows in WF_PRC_STATUS are shared by every assertion, so the checks after the HOD
 * call see the rows that call changed.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PayAprvActivityStatusTest {
	@Test
	void checksRolesAndBothApprovalsAndEscalatesThePendingSign() throws Throwable {
		// P1 has both of its lines signed ('S'). P2 has every line unsigned, including two ESCHOD
		// lines, and has two open HOD_SIGN workflow rows with status 1. User USR9 maps to employee
		// E9, which is the caller passed in every run.
		TestDb.fresh("INSERT INTO USERS (CODE, EMP_CODE) VALUES ('USR9', 'E9')",
				"INSERT INTO OBJ_SIGN_TRANS (REF_SER, REF_ID, LINE_NO, ROLE_CODE__SIGN, SIGN_STATUS, SIGN_DATE) VALUES ('M-PAY', 'P1', 1, 'RLCDJ2F', 'S', TIMESTAMP '2026-12-01 10:00:00'), "
						+ "('M-PAY', 'P1', 2, 'RLCDJ2S', 'S', TIMESTAMP '2026-12-02 10:00:00'), ('M-PAY', 'P2', 1, 'RLCDJ2L1F', 'U', NULL), "
						+ "('M-PAY', 'P2', 2, 'ESCHOD', 'U', NULL), ('M-PAY', 'P2', 3, 'ESCHOD', 'U', NULL)",
				"INSERT INTO WF_PRC_STATUS (REF_SER, REF_ID, PROCESS_ID, INSTANCE_ID, ACTIVITY_ID, SEQ_ID, PROCESS_STATUS) VALUES ('M-PAY', 'P2', 'PR', 'IN', 'HOD_SIGN', 1, 1), ('M-PAY', 'P2', 'PR', 'IN', 'HOD_SIGN', 2, 1)");
		assertEquals("1", TestDb.run("PayAprvActivityStatus", "confirm", "P1", "E9", "x", "PR:IN", "CHKUSRCOND"));
		assertEquals("0", TestDb.run("PayAprvActivityStatus", "confirm", "P2", "E9", "x", "PR:IN", "CHKUSRCOND"));
		assertEquals("RLCDJ2S", TestDb.run("PayAprvActivityStatus", "confirm", "P1", "E9", "x", "PR:IN", "BOTHAPPROVAL"));
		assertEquals("NA", TestDb.run("PayAprvActivityStatus", "confirm", "P2", "E9", "x", "PR:IN", "BOTHAPPROVAL"));

		assertEquals("Y", TestDb.run("PayAprvActivityStatus", "confirm", "P2", "E9", "x", "PR:IN", "HOD"));
		assertEquals("1 U null|2 U null|3 V USR9", TestDb.value("SELECT LISTAGG(LINE_NO || ' ' || SIGN_STATUS || ' ' || COALESCE(USER_ID__SIGN, 'null'), '|') WITHIN GROUP (ORDER BY LINE_NO) FROM OBJ_SIGN_TRANS WHERE REF_ID = 'P2'"));
		assertEquals("1 -|4 Escalated -> Completing :PR:IN Invoked :PR:IN", TestDb.value("SELECT LISTAGG(PROCESS_STATUS || ' ' || COALESCE(STATUS_REMARKS, '-'), '|') WITHIN GROUP (ORDER BY SEQ_ID) FROM WF_PRC_STATUS"));
		// P1 has no unsigned ESCHOD line left, so HOD answers N.
		assertEquals("N", TestDb.run("PayAprvActivityStatus", "confirm", "P1", "E9", "x", "PR:IN", "HOD"));
		// a later sign of another series with the same id does not hide the payment's approvals
		TestDb.exec("INSERT INTO OBJ_SIGN_TRANS (REF_SER, REF_ID, LINE_NO, ROLE_CODE__SIGN, SIGN_STATUS, SIGN_DATE) VALUES ('VOUCH', 'P1', 1, 'RLOTHER', 'S', TIMESTAMP '2026-12-05 10:00:00')");
		assertEquals("RLCDJ2S", TestDb.run("PayAprvActivityStatus", "confirm", "P1", "E9", "x", "PR:IN", "BOTHAPPROVAL"));
	}
}
