/*
 * Receivable counterpart of the PDC-given tests for PdcReceivedAct. actionHandler lists the open
 * receivables for the header's site, customer and currency. actionHandlerTransform then builds
 * detail lines from the tran_ids picked from that list.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ibase.utility.E12GenericUtility;

class PdcReceivedActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";
	/**
	 * HEAD carries no sundry_type. Its sundry_code C001 is expected to match CUST_CODE, and its
	 * currency is USD.
	 */
	private static final String HEAD = "<Root><Detail1><tran_id>R9</tran_id><site_code>S01</site_code><curr_code>USD</curr_code><sundry_code>C001</sundry_code></Detail1></Root>";

	/**
	 * Every row gets series S-INV, reference INV plus its id, line reference 1, exchange rate 1.5,
	 * account 10010 and cost centre C200.
	 */
	private static String receivable(String tranId, String cust, String curr, String due, int tot, int adj, int pdc) {
		return "INSERT INTO RECEIVABLES (TRAN_ID, TRAN_SER, REF_NO, REF_DATE, LINE_NO__REF, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, TOT_AMT, ADJ_AMT, PDC_AMOUNT, ACCT_CODE, CCTR_CODE) VALUES ('"
				+ tranId + "', 'S-INV', 'INV" + tranId + "', DATE '2026-11-02', 1, DATE '" + due + "', 'S01', '" + cust + "', '" + curr + "', 1.5, " + tot + ", " + adj + ", " + pdc + ", '10010', 'C200')";
	}

	@Test
	void listsOpenReceivablesByDueDateThenBuildsSelectedLines() throws Throwable {
		// RC3 is fully adjusted, RC4 is fully covered by its PDC, RC5 belongs to customer C002 and
		// RC6 is in INR. That leaves only RC1 and RC2 open.
		TestDb.fresh("INSERT INTO CURRENCY (CURR_CODE, DESCR) VALUES ('USD', 'US Dollar')", receivable("RC1", "C001", "USD", "2026-12-15", 2000, 500, 0),
				receivable("RC2", "C001", "USD", "2026-12-08", 700, 0, 200), receivable("RC3", "C001", "USD", "2026-12-01", 300, 300, 0),
				receivable("RC4", "C001", "USD", "2026-12-02", 400, 0, 400), receivable("RC5", "C002", "USD", "2026-12-02", 400, 0, 0),
				receivable("RC6", "C001", "INR", "2026-12-02", 400, 0, 0));
		// RC2 is given a transaction date apart from its reference date, so the list can be shown
		// to print TRAN_DATE.
		TestDb.exec("UPDATE RECEIVABLES SET TRAN_DATE = DATE '2026-11-03', REF_DATE = DATE '2026-10-30' WHERE TRAN_ID = 'RC2'");

		Document list = new E12GenericUtility().parseString(TestDb.run("PdcReceivedAct", "actionHandler", "Voucher", HEAD, "1", XTRA));
		assertEquals(2, list.getElementsByTagName("Detail").getLength());
		// RC2 falls due before RC1, so it is listed first.
		assertEquals("RC2", list.getElementsByTagName("tran_id").item(0).getTextContent());
		assertEquals("RC1", list.getElementsByTagName("tran_id").item(1).getTextContent());
		assertEquals("15/12/2026", list.getElementsByTagName("due_date").item(1).getTextContent());
		assertEquals("03/11/2026", list.getElementsByTagName("tran_date").item(0).getTextContent());

		String sel = "<Root><Detail><tran_id>RC1</tran_id></Detail><Detail><tran_id>RC2</tran_id></Detail></Root>";
		Document lines = new E12GenericUtility().parseString(TestDb.run("PdcReceivedAct", "actionHandlerTransform", "Voucher", HEAD, HEAD, "1", XTRA, sel));
		assertEquals(2, lines.getElementsByTagName("Detail").getLength());
		assertEquals("INVRC1", lines.getElementsByTagName("ref_no").item(0).getTextContent());
		// RC1's line amount is 2000 - 500 = 1500, and in base currency it is 1500 × 1.5 = 2250.
		// RC2 gives 700 even though its PDC is 200, so the PDC is not deducted from these line
		// amounts.
		assertEquals("1500.0", lines.getElementsByTagName("amount").item(0).getTextContent());
		assertEquals("2250.0", lines.getElementsByTagName("amount__bc").item(0).getTextContent());
		assertEquals("US Dollar", lines.getElementsByTagName("currency_descr").item(0).getTextContent());
		assertEquals("700.0", lines.getElementsByTagName("amount").item(1).getTextContent());
	}

	@Test
	void noOpenReceivableGivesNoRecFound() throws Throwable {
		// The only receivable is fully adjusted, so NORECFOUND is reported.
		TestDb.fresh(receivable("RC3", "C001", "USD", "2026-12-01", 300, 300, 0));

		assertTrue(TestDb.run("PdcReceivedAct", "actionHandler", "Voucher", HEAD, "1", XTRA).contains("id=\"NORECFOUND\""));
	}
}
