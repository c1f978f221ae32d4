/*
 * Checks that PayableTraceDetails.payTraceDetails, called through HostRunner, traces one payable
 * voucher through its confirmed payments and cancellations. Each trace row carries a running
 * balance and the site and party names. The helper turns each returned map into one pipe-joined
 * line, so a whole trace can be compared as a single string.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ibase.webitm.ejb.HostRunner;

class PayableTraceDetailsTest {
	@SuppressWarnings("unchecked")
	private static String trace(String tranSer, String refNo) throws Throwable {
		StringBuilder s = new StringBuilder();
		for (Map<String, String> m : (List<Map<String, String>>) HostRunner.run("PayableTraceDetails", "payTraceDetails", tranSer, refNo, "loginCode=ADMIN")) {
			s.append(String.join("|", m.get("tranSer"), m.get("refNo"), m.get("refDate"), m.get("statusDate"), m.get("refSerAdj"), m.get("refNoAdj"), m.get("adjAmt"),
					m.get("amtBefore"), m.get("amtAfter"), m.get("totAmt"), m.get("siteCode"), m.get("siteDescr"), m.get("sundryCode"), m.get("sundryName"))).append('\n');
		}
		return s.toString();
	}

	@Test
	void tracesConfirmedPaymentsAndCancellationsWithThePartyName() throws Throwable {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR) VALUES ('S01', 'Main site')",
				"INSERT INTO SUPPLIER (SUPP_CODE, SUPP_NAME) VALUES ('SUP1', 'Acme Supplies')",
				"INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, REF_DATE, TOT_AMT, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE) VALUES ('P-VOUC', 'PV1', DATE '2026-11-20', 1000, 'S01', 'S', 'SUP1')",
				"INSERT INTO MISC_PAYMENT (TRAN_ID, TRAN_DATE, CONFIRMED) VALUES ('P1', DATE '2026-12-01', 'Y'), ('P2', DATE '2026-12-03', 'Y'), ('P3', DATE '2026-12-02', 'N')",
				"INSERT INTO MISC_PAYDET (TRAN_ID, TRAN_SER, VOUCH_NO, PAY_AMT) VALUES ('P1', 'P-VOUC', 'PV1', 400), ('P2', 'P-VOUC', 'PV1', 100), ('P3', 'P-VOUC', 'PV1', 99)",
				"INSERT INTO MISC_PAYMENT_CANC (TRAN_ID, TRAN_DATE, PAYMENT_NO, CONFIRMED) VALUES ('C1', DATE '2026-12-04', 'P2', 'Y')");

		// The unconfirmed P3 is left out. P1's 400 takes the balance from 1000 to 600, and P2's
		// 100 takes it from 600 to 500. Cancellation C1 of P2 then appears as -100 under series
		// MPCANC and restores 600. Rows follow status date, dates are printed as dd/MM/yyyy, and
		// SUP1 is resolved to its supplier name.
		assertEquals("P-VOUC|PV1|20/11/2026|01/12/2026|M-PAY|P1|400|1000|600|1000|S01|Main site|SUP1|Acme Supplies\n"
				+ "P-VOUC|PV1|20/11/2026|03/12/2026|M-PAY|P2|100|600|500|1000|S01|Main site|SUP1|Acme Supplies\n"
				+ "P-VOUC|PV1|20/11/2026|04/12/2026|MPCANC|C1|-100|500|600|1000|S01|Main site|SUP1|Acme Supplies\n", trace("P-VOUC", "PV1"));
		// An unknown voucher gives an empty list, and so an empty string.
		assertEquals("", trace("P-VOUC", "NOSUCH"));
	}
}
