/*
 * Checks PaymentExpPaid.actionHandler, which marks a payment expense paid only while FINPARM holds
 * DIRECT_PAY_PAID = Y under period code 999999. The calls run in order on the same rows, so each
 * one sees what the previous call left behind.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PaymentExpPaidTest {
	private static final String XTRA = "loginCode=ADMIN";

	@Test
	void marksAnUnconfirmedPaymentPaidOnlyWhenDirectPayPaidIsOn() throws Throwable {
		TestDb.fresh("INSERT INTO PAYMENT_EXP (TRAN_ID, CONFIRMED, NET_AMT, NET_AMT__PAID) VALUES ('E1', NULL, 750, 0), ('E2', 'Y', 90, 90)");
		// Without the parameter the reply is empty and E1 stays unconfirmed.
		assertEquals("", TestDb.run("PaymentExpPaid", "actionHandler", "E1", XTRA));
		assertEquals("N", TestDb.value("SELECT COALESCE(CONFIRMED, 'N') FROM PAYMENT_EXP WHERE TRAN_ID = 'E1'"));

		TestDb.exec("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'DIRECT_PAY_PAID', 'Y')");
		assertTrue(TestDb.run("PaymentExpPaid", "actionHandler", "E1", XTRA).contains("id=\"VTPAYMRK\""));
		// With the parameter on, E1 becomes P and its paid amount equals its net of 750. A repeat
		// call on E1 gives VTPAID2, and the already confirmed E2 gives VTMCONF1.
		assertEquals("P 750", TestDb.value("SELECT CONFIRMED || ' ' || CAST(NET_AMT__PAID AS INT) FROM PAYMENT_EXP WHERE TRAN_ID = 'E1'"));
		assertTrue(TestDb.run("PaymentExpPaid", "actionHandler", "E1", XTRA).contains("id=\"VTPAID2\""));
		assertTrue(TestDb.run("PaymentExpPaid", "actionHandler", "E2", XTRA).contains("id=\"VTMCONF1\""));
	}
}
