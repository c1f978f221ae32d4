/*
 * Checks the receivables trace bean, which returns a list of string maps, one per movement on a
 * reference. trace flattens each map into a pipe-joined line of eleven fields, so a whole trace
 * compares as one string. The single test builds two invoices, confirmed and unconfirmed receipts
 * and a dishonour. It then traces by invoice, by dishonour, by an unknown reference, and once more
 * to show the rows are rebuilt.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ibase.webitm.ejb.HostRunner;

class ReceivablesTraceDetailsTest {
	private static final String USER = "loginCode=ADMIN~~loginSiteCode=S01";

	@SuppressWarnings("unchecked")
	private static String trace(String tranSer, String refNo) throws Throwable {
		StringBuilder s = new StringBuilder();
		// HostRunner.run returns a plain Object, so the cast to a list of maps is unchecked, hence
		// the suppression.
		for (Map<String, String> m : (List<Map<String, String>>) HostRunner.run("ReceivablesTraceDetails", "recvTraceDetails", tranSer, refNo, USER)) {
			s.append(String.join("|", m.get("tranSer"), m.get("refNo"), m.get("refDate"), m.get("statusDate"), m.get("refSerAdj"), m.get("refNoAdj"),
					m.get("adjAmt"), m.get("amtBefore"), m.get("amtAfter"), m.get("totAmt"), m.get("siteDescr"))).append('\n');
		}
		return s.toString();
	}

	@Test
	void tracesConfirmedReceiptsAndDishonoursInDateOrder() throws Throwable {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR) VALUES ('S01', 'Main site')",
				"INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, REF_DATE, TOT_AMT, SITE_CODE) VALUES ('S-INV', 'INV1', DATE '2026-12-01', 1000, 'S01'), ('S-INV', 'INV2', DATE '2026-12-01', 400, 'S01')",
				"INSERT INTO RECEIPT (TRAN_ID, TRAN_DATE, CONFIRMED) VALUES ('R2', DATE '2026-12-05', 'Y'), ('R1', DATE '2026-12-02', 'Y'), ('R3', DATE '2026-12-03', 'N')",
				"INSERT INTO RCPDET (TRAN_ID, REF_SER, REF_NO, RCP_AMT) VALUES ('R1', 'S-INV', 'INV1', 300), ('R2', 'S-INV', 'INV1', 200), ('R2', 'S-INV', 'INV2', 400), ('R3', 'S-INV', 'INV1', 50)",
				"INSERT INTO RCPDISHNR (TRAN_ID, TRAN_DATE, RECEIPT_NO, CONFIRMED) VALUES ('D1', DATE '2026-12-07', 'R2', 'Y')");

		// INV1 starts at 1000. R1 takes 300 and then R2 200, while the 50 of the unconfirmed R3 is
		// skipped. The dishonour D1 of R2 adds 200 back, from 500 to 700. R2 was inserted before
		// R1 yet comes second, because the rows follow the status date.
		assertEquals("S-INV|INV1|01/12/2026|02/12/2026|RCP|R1|300|1000|700|1000|Main site\n"
				+ "S-INV|INV1|01/12/2026|05/12/2026|RCP|R2|200|700|500|1000|Main site\n"
				+ "S-INV|INV1|01/12/2026|07/12/2026|R-DIS|D1|-200|500|700|1000|Main site\n", trace("S-INV", "INV1"));
		// for R-DIS the dishonour is the adjusting reference: one row per receivable of its receipt
		assertEquals("S-INV|INV1|01/12/2026|07/12/2026|R-DIS|D1|-200|500|700|1000|Main site\n"
				+ "S-INV|INV2|01/12/2026|07/12/2026|R-DIS|D1|-400|0|400|400|Main site\n", trace("R-DIS", "D1"));
		// An unknown reference yields an empty list and so an empty string.
		assertEquals("", trace("S-INV", "NOSUCH"));
		// tracing again rebuilds the reference's rows instead of adding to them
		assertEquals(3, trace("S-INV", "INV1").split("\n").length);
	}
}
