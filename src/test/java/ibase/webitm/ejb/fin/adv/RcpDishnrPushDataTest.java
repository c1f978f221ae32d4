/*
 * Checks that confirming a dishonoured receipt pushes it to a local HTTP service. FINPARM rows
 * point the auth and push URLs at that service. One test walks a single fixture through each
 * outcome in turn: the setting is missing, the push succeeds, the row is already synced, the
 * reason is excluded, the service has already had the payment number, the credentials are refused,
 * and finally the push succeeds with credentials in the settings. Each step relies on the database
 * rows and system properties the earlier steps leave, so the calls must stay in this order.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RcpDishnrPushDataTest {
	/**
	 * Extra login data given to every bean call, as two key=value pairs joined by ~~.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	@Test
	void pushesAConfirmedDishonourOnce() throws Throwable {
		// Started with port 0, and the URL below reads back the port the server actually got.
		HttpServer server = RcpDishnrService.start(0);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			TestDb.fresh("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'RCPDISHNR_PUSH_URL1', '" + url + "/auth'), ('999999', 'RCPDISHNR_PUSH_URL2', '" + url + "/push')",
					"INSERT INTO RECEIPT (TRAN_ID, CHQ_AMT, REMARKS) VALUES ('R1', 1500, 'PAY1,ACC9'), ('R2', 700, 'PAY1')",
					"INSERT INTO RCPDISHNR (TRAN_ID, RECEIPT_NO, REMARKS, REAS_CODE, CONFIRMED, SYNC_STATUS) VALUES "
							+ "('D1', 'R1', 'Insufficient funds', 'R1', 'Y', 'N'), ('D2', 'R1', 'Stopped', 'STOP', 'Y', 'N'), ('D3', 'R2', 'Again', 'R1', 'Y', 'N')");
			// No RCDISHNR_NOSYNC_REAS row exists yet, so the first confirm of D1 answers VTNOTDEF;
			// the setting is inserted only after this check.
			assertTrue(TestDb.run("RcpDishnrPushData", "confirm", "D1", XTRA).contains("id=\"VTNOTDEF\""));
			TestDb.exec("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'RCDISHNR_NOSYNC_REAS', 'TECH, STOP')");

			String ret = TestDb.run("RcpDishnrPushData", "confirm", "D1", XTRA);
			// The message is built from receipt R1: PAY1 and ACC9 are the two comma-separated
			// parts of its REMARKS, and 1500.0 is its CHQ_AMT.
			assertTrue(ret.contains("id=\"VTSUCCESS\"") && ret.contains("Dishonour of payment PAY1 for 1500.0 recorded on account ACC9"), ret);
			assertEquals("Y", TestDb.value("SELECT SYNC_STATUS FROM RCPDISHNR WHERE TRAN_ID = 'D1'"));
			// D1 now has SYNC_STATUS Y, so a repeat confirm gives NOTTOSYNC; D2 gets the same
			// answer because its reason STOP is in the no-sync list.
			assertTrue(TestDb.run("RcpDishnrPushData", "confirm", "D1", XTRA).contains("id=\"NOTTOSYNC\""));
			assertTrue(TestDb.run("RcpDishnrPushData", "confirm", "D2", XTRA).contains("id=\"NOTTOSYNC\""));

			// the service refuses a payment number it has had: nothing is marked
			ret = TestDb.run("RcpDishnrPushData", "confirm", "D3", XTRA);
			// D3's receipt R2 carries the same payment PAY1 as R1, which the service has already
			// accepted.
			assertTrue(ret.contains("id=\"VTFAILURE\"") && ret.contains("payment PAY1 was already pushed"), ret);
			assertEquals("N", TestDb.value("SELECT SYNC_STATUS FROM RCPDISHNR WHERE TRAN_ID = 'D3'"));

			// credentials the service refuses: the refusal comes back and nothing is pushed
			System.setProperty("rcpdishnr.user", "svc");
			// Only the user property is set here, and FINPARM holds no credentials yet.
			ret = TestDb.run("RcpDishnrPushData", "confirm", "D3", XTRA);
			assertTrue(ret.contains("id=\"VTCODE401\""), ret);
			// the credentials come from the settings
			System.setProperty("rcpdishnr.password", "pw");
			// D3 has already failed once, so a new receipt R3 with payment PAY3 and a dishonour D4
			// on it are added for the last push.
			TestDb.exec("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'RCPDISHNR_PUSH_USER', 'svc'), ('999999', 'RCPDISHNR_PUSH_PASSWORD', 'pw')",
					"INSERT INTO RECEIPT (TRAN_ID, CHQ_AMT, REMARKS) VALUES ('R3', 300, 'PAY3')",
					"INSERT INTO RCPDISHNR (TRAN_ID, RECEIPT_NO, REMARKS, REAS_CODE, CONFIRMED, SYNC_STATUS) VALUES ('D4', 'R3', 'Again', 'R1', 'Y', 'N')");
			// With the password property set and matching FINPARM credentials, D4 is pushed and
			// answers VTSUCCESS.
			assertTrue(TestDb.run("RcpDishnrPushData", "confirm", "D4", XTRA).contains("id=\"VTSUCCESS\""));
		} finally {
			// Clearing the properties and stopping the server in finally keeps later tests from
			// inheriting them, even when an assertion fails.
			System.clearProperty("rcpdishnr.user");
			System.clearProperty("rcpdishnr.password");
			server.stop(0);
		}
	}
}
