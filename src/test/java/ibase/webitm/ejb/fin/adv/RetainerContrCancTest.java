/*
 * Checks that cancelling a retainer contract succeeds only from status A, which it turns into X.
 * Other statuses and a missing contract each give their own message, or none at all.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RetainerContrCancTest {
	static String cancel(String id) throws Throwable {
		// Passes the contract id, a login string with only loginCode, and an empty third argument.
		return TestDb.run("RetainerContrCanc", "actionHandler", id, "loginCode=ADMIN", "");
	}

	@Test
	void cancelsAnActiveContractOnly() throws Throwable {
		TestDb.fresh("INSERT INTO RETAINER_CONTRACT (CONTRACT_ID, STATUS) VALUES ('RC1', 'A'), ('RC2', 'E'), ('RC3', 'D')");

		assertTrue(cancel("RC1").contains("id=\"VTCANC1\""));
		assertEquals("X", TestDb.value("SELECT STATUS FROM RETAINER_CONTRACT WHERE CONTRACT_ID = 'RC1'"));
		assertTrue(cancel("RC1").contains("id=\"VTCANC2\""));
		assertTrue(cancel("RC2").contains("id=\"VTEXP1\""));
		assertTrue(cancel("RC9").contains("id=\"VMSTAT\""));
		// Status D gives no message at all, only an empty string.
		assertEquals("", cancel("RC3"));
		// LISTAGG in contract id order reads RC2 then RC3, which proves neither row changed.
		assertEquals("E D", TestDb.value("SELECT LISTAGG(STATUS, ' ') WITHIN GROUP (ORDER BY CONTRACT_ID) FROM RETAINER_CONTRACT WHERE CONTRACT_ID <> 'RC1'"));
	}
}
