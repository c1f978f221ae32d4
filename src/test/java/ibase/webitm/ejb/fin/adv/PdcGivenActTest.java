/*
 * Tests the two steps of PdcGivenAct. actionHandler lists the open supplier payables that match
 * the header XML. actionHandlerTransform then turns the tran_ids picked from that list into detail
 * lines. Both replies are parsed with E12GenericUtility so that tags can be read by position.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ibase.utility.E12GenericUtility;

class PdcGivenActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";
	/**
	 * HEAD fixes site S01, currency INR, sundry type S and sundry code SUP01. Rows that differ in
	 * any of these should not be listed.
	 */
	private static final String HEAD = "<Root><Detail1><tran_id>G9</tran_id><site_code>S01</site_code><curr_code>INR</curr_code><sundry_type>S</sundry_type><sundry_code>SUP01</sundry_code></Detail1></Root>";

	/**
	 * Every row gets series VOUCH, reference VP plus its id, exchange rate 2, account 20010 and
	 * cost centre C100. pdc is taken as SQL text so that NULL can be passed.
	 */
	private static String payable(String tranId, String type, String curr, String due, int tot, int adj, String pdc) {
		return "INSERT INTO MISC_PAYABLES (TRAN_ID, TRAN_SER, REF_NO, REF_DATE, DUE_DATE, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, CURR_CODE, EXCH_RATE, TOT_AMT, ADJ_AMT, HOLD_AMT, PDC_AMOUNT, ACCT_CODE, CCTR_CODE) VALUES ('"
				+ tranId + "', 'VOUCH', 'VP" + tranId + "', DATE '2026-11-05', DATE '" + due + "', 'S01', '" + type + "', 'SUP01', '" + curr + "', 2, " + tot + ", " + adj + ", NULL, " + pdc + ", '20010', 'C100')";
	}

	@Test
	void listsOpenPayablesByDueDateThenBuildsSelectedLines() throws Throwable {
		// Only MP1 and MP2 should be listed. MP3 is fully adjusted, MP4 is fully covered by its
		// PDC of 400, MP5 has sundry type E and MP6 is in USD.
		TestDb.fresh("INSERT INTO CURRENCY (CURR_CODE, DESCR) VALUES ('INR', 'Indian Rupee')", "INSERT INTO SUPPLIER (SUPP_CODE, SUPP_NAME) VALUES ('SUP01', 'Acme')", payable("MP1", "S", "INR", "2026-12-20", 1000, 400, "500"),
				payable("MP2", "S", "INR", "2026-12-10", 800, 0, "NULL"), payable("MP3", "S", "INR", "2026-12-01", 300, 300, "0"),
				payable("MP4", "S", "INR", "2026-12-02", 400, 0, "400"), payable("MP5", "E", "INR", "2026-12-02", 400, 0, "0"),
				payable("MP6", "S", "USD", "2026-12-02", 400, 0, "0"));

		Document list = new E12GenericUtility().parseString(TestDb.run("PdcGivenAct", "actionHandler", "Voucher", HEAD, "1", XTRA));
		assertEquals(2, list.getElementsByTagName("Detail").getLength());
		// MP2 falls due before MP1, so it is listed first.
		assertEquals("MP2", list.getElementsByTagName("tran_id").item(0).getTextContent());
		assertEquals("MP1", list.getElementsByTagName("tran_id").item(1).getTextContent());
		assertEquals("Acme", list.getElementsByTagName("sundry_name").item(0).getTextContent());
		// MP1's pending amount is 1000 less 400 adjusted, which is 600; its PDC of 500 is not
		// deducted in the list. A NULL hold amount shows as 0.0.
		assertEquals("600.0", list.getElementsByTagName("pending_amt").item(1).getTextContent());
		assertEquals("0.0", list.getElementsByTagName("hold_amt").item(1).getTextContent());
		assertEquals("20/12/2026", list.getElementsByTagName("due_date").item(1).getTextContent());

		// The selection lists MP1 first, and the built lines keep that order.
		String sel = "<Root><Detail><tran_id>MP1</tran_id></Detail><Detail><tran_id>MP2</tran_id></Detail></Root>";
		Document lines = new E12GenericUtility().parseString(TestDb.run("PdcGivenAct", "actionHandlerTransform", "Voucher", HEAD, HEAD, "1", XTRA, sel));
		assertEquals(2, lines.getElementsByTagName("Detail").getLength());
		assertEquals("VPMP1", lines.getElementsByTagName("ref_no").item(0).getTextContent());
		// MP1's line amount is 1000 - 400 - 500 = 100, and in base currency it is 100 × 2 = 200.
		// MP2's NULL PDC counts as zero, so its amount is the full 800.
		assertEquals("100.0", lines.getElementsByTagName("amount").item(0).getTextContent());
		assertEquals("200.0", lines.getElementsByTagName("amount__bc").item(0).getTextContent());
		assertEquals("Indian Rupee", lines.getElementsByTagName("currency_descr").item(0).getTextContent());
		assertEquals("800.0", lines.getElementsByTagName("amount").item(1).getTextContent());
	}

	@Test
	void noOpenPayableGivesNoRecFound() throws Throwable {
		// The only payable is fully adjusted, so the list is empty and NORECFOUND is reported.
		TestDb.fresh(payable("MP3", "S", "INR", "2026-12-01", 300, 300, "0"));

		assertTrue(TestDb.run("PdcGivenAct", "actionHandler", "Voucher", HEAD, "1", XTRA).contains("id=\"NORECFOUND\""));
	}
}
