/*
 * Exercises MiscPayAct's selection and transform actions for misc payments against a few supplier
 * payables. data() loads three suppliers and five payables, and header() builds the payment header
 * the Voucher and AllRec actions read. actionHandlerTransform takes the selected Details and fills
 * pay amount, exchange difference, bank charges, payable place and tax fields. The charge slabs,
 * station service and tax environment rows are added per test.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscPayActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	/**
	 * Every payable is series M-VOUC at site S01 for a supplier, with ref number 'V' + id and bill
	 * number 'B' + id; pending is tot less adj less hold.
	 */
	private static String payable(String id, String supp, int tot, int adj, int hold, double exch) {
		return "INSERT INTO MISC_PAYABLES (TRAN_ID, TRAN_SER, REF_NO, REF_DATE, BILL_NO, BILL_DATE, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, CURR_CODE, EXCH_RATE, ACCT_CODE, CCTR_CODE, TOT_AMT, ADJ_AMT, HOLD_AMT) VALUES ('"
				+ id + "', 'M-VOUC', 'V" + id + "', DATE '2026-11-01', 'B" + id + "', DATE '2026-10-30', 'S01', 'S', '" + supp + "', 'INR', " + exch + ", 'AP01', 'CC01', " + tot + ", " + adj + ", " + hold + ")";
	}

	private static void data() throws Exception {
		// SUP1 and SUP2 share group G1 and SUP3 is in G2; P3 is fully adjusted and P5 fully held.
		TestDb.fresh("INSERT INTO SUPPLIER (SUPP_CODE, GROUP_CODE, STAN_CODE) VALUES ('SUP1', 'G1', 'ST1')",
				"INSERT INTO SUPPLIER (SUPP_CODE, GROUP_CODE, STAN_CODE) VALUES ('SUP2', 'G1', 'ST2')",
				"INSERT INTO SUPPLIER (SUPP_CODE, GROUP_CODE, STAN_CODE) VALUES ('SUP3', 'G2', 'ST1')",
				payable("P1", "SUP1", 1000, 250, 0, 1), payable("P2", "SUP2", 20000, 0, 0, 1.2), payable("P3", "SUP1", 500, 500, 0, 1),
				payable("P4", "SUP3", 300, 0, 0, 1), payable("P5", "SUP1", 700, 0, 700, 1));
	}

	/**
	 * Header for paying supplier-type sundries in INR at S01; only the sundry code varies.
	 */
	private static String header(String supp) {
		return "<Root><Detail1><pay_type>S</pay_type><site_code>S01</site_code><curr_code>INR</curr_code><sundry_code>" + supp
				+ "</sundry_code><sundry_type>S</sundry_type></Detail1></Root>";
	}

	@Test
	void voucherListsTheOpenPayablesOfThePartysGroup() throws Throwable {
		data();
		// Worked: SUP1's P1 shows pending 1000 - 250 = 750; P2 of SUP2 shows because it shares
		// group G1; settled P3 and P4 of group G2 are left out.
		String xml = TestDb.run("MiscPayAct", "actionHandler", "Voucher", header("SUP1"), "0", XTRA);
		assertTrue(xml.contains("<tran_id><![CDATA[P1]]></tran_id>") && xml.contains("<pending_amt><![CDATA[750]]></pending_amt>"));
		assertTrue(xml.contains("<tran_id><![CDATA[P2]]></tran_id>"));
		assertFalse(xml.contains("[P3]") || xml.contains("[P4]"));

		// A supplier with no open payables gives VTNOPAYBL.
		assertTrue(TestDb.run("MiscPayAct", "actionHandler", "Voucher", header("NOSUP"), "0", XTRA).contains("id=\"VTNOPAYBL\""));
	}

	@Test
	void allRecordsSkipsSettledAndHeldReferences() throws Throwable {
		data();
		// Every ref number starts VP, yet only three come back, because P3 (adj = tot) and P5
		// (hold = tot) have nothing left to pay.
		String xml = TestDb.run("MiscPayAct", "actionHandler", "AllRec", "<Root><Detail1><vouch_no>VP</vouch_no></Detail1></Root>", "0", XTRA);
		assertEquals(3, xml.split("<vouch_no>").length - 1);
		assertFalse(xml.contains("VP3") || xml.contains("VP5"));
	}

	@Test
	void transformFillsExchangeDifferenceBankChargesAndPayablePlace() throws Throwable {
		data();
		// SUP2's station ST2 at bank B01 gives the payable place. The slabs charge 1% up to 10000
		// and 0.5% up to 50000, both cumulative, and 1% non-cumulative above 50000.
		TestDb.exec("INSERT INTO BANK_STAN_SERV (BANK_CODE, STAN_CODE, DRAWN_AT, BANK_REF) VALUES ('B01', 'ST2', 'CITY', 'R1')",
				"INSERT INTO BANK_CHARGES (BANK_CODE, PAY_MODE, EFF_DATE, EXP_DATE, MIN_AMT, MAX_AMT, BANK_CHARGES, CHARGE_TYPE, CUMULATIVE, ROUND, ROUND_TO) VALUES ('B01', 'D', DATE '2026-01-01', DATE '2027-12-31', 0, 10000, 1, 'P', 'Y', 'R', 1)",
				"INSERT INTO BANK_CHARGES (BANK_CODE, PAY_MODE, EFF_DATE, EXP_DATE, MIN_AMT, MAX_AMT, BANK_CHARGES, CHARGE_TYPE, CUMULATIVE, ROUND, ROUND_TO) VALUES ('B01', 'D', DATE '2026-01-01', DATE '2027-12-31', 10000, 50000, 0.5, 'P', 'Y', 'R', 1)",
				"INSERT INTO BANK_CHARGES (BANK_CODE, PAY_MODE, EFF_DATE, EXP_DATE, MIN_AMT, MAX_AMT, BANK_CHARGES, CHARGE_TYPE, CUMULATIVE, ROUND, ROUND_TO) VALUES ('B01', 'D', DATE '2026-01-01', DATE '2027-12-31', 50000, 90000, 1, 'P', 'N', 'R', 1)");
		String hdr = "<Root><Detail1><tran_id>X1</tran_id><exch_rate>1.15</exch_rate><pay_mode>D</pay_mode><bank_code>B01</bank_code><tran_date>01/12/2026</tran_date>"
				+ "<sundry_code>SUP2</sundry_code><tax_chap>TC1</tax_chap><tax_class>TX1</tax_class><tax_env>TE1</tax_env></Detail1></Root>";
		// Arguments: action, current XML, header XML, form number, login, then the selected
		// Details.
		String xml = TestDb.run("MiscPayAct", "actionHandlerTransform", "Voucher", "<Root/>", hdr, "0", XTRA, "<Root><Detail><tran_id>P2</tran_id></Detail></Root>");
		assertTrue(xml.contains("<pay_amt isSrvCallOnChg='0'><![CDATA[20000]]>"));
		// Worked: 20000 × (voucher rate 1.2 - header rate 1.15) = 1000.
		assertTrue(xml.contains("<diff_amt__exch isSrvCallOnChg='0'><![CDATA[1000.0"), xml);
		// Worked: cumulative slabs give 10000 × 1% + 10000 × 0.5% = 100 + 50 = 150.
		assertTrue(xml.contains("<bank_charges isSrvCallOnChg='0'><![CDATA[150.0]]>"), xml);
		// drawn_at joins the station service's place and bank reference with a comma.
		assertTrue(xml.contains("<drawn_at isSrvCallOnChg='0'><![CDATA[CITY, R1]]>") && xml.contains("<stan_code isSrvCallOnChg='0'><![CDATA[ST2]]>"));
		assertTrue(xml.contains("<tax_env isSrvCallOnChg='0'><![CDATA[TE1]]>"));

		// pay_amt in the selection feeds the charges; its slab is not cumulative, so it alone counts: 60000 * 1%
		xml = TestDb.run("MiscPayAct", "actionHandlerTransform", "Voucher", "<Root/>", hdr, "0", XTRA, "<Root><Detail><tran_id>P2</tran_id><pay_amt>60000</pay_amt></Detail></Root>");
		assertTrue(xml.contains("<bank_charges isSrvCallOnChg='0'><![CDATA[600.0]]>"), xml);

		// each Detail's own pay_amt feeds its charges; an unknown payable adds no Detail
		xml = TestDb.run("MiscPayAct", "actionHandlerTransform", "Voucher", "<Root/>", hdr, "0", XTRA,
				"<Root><Detail><tran_id>P2</tran_id><pay_amt>20000</pay_amt></Detail><Detail><tran_id>NOSUCH</tran_id></Detail><Detail><tran_id>P1</tran_id><pay_amt>500</pay_amt></Detail></Root>");
		assertEquals(2, xml.split("<Detail>").length - 1, xml);
		// Worked: P2 again 150; P1 at 500 falls in the first slab, 500 × 1% = 5.
		assertTrue(xml.contains("<bank_charges isSrvCallOnChg='0'><![CDATA[150.0]]>") && xml.contains("<bank_charges isSrvCallOnChg='0'><![CDATA[5.0]]>"), xml);
	}

	@Test
	void transformDerivesTaxWhenTheHeaderHasNone() throws Throwable {
		data();
		// The header has no tax fields, so the chapter comes from ITEMSER M-PAY, the class from
		// SUP2, and the environment from the ST2 row rather than the NULL-station one.
		TestDb.exec("UPDATE SUPPLIER SET TAX_CLASS = 'TXS' WHERE SUPP_CODE = 'SUP2'", "INSERT INTO ITEMSER (ITEM_SER, TAX_CHAP) VALUES ('M-PAY', 'TCPAY')",
				"INSERT INTO TAXENV_DETR (STAN_CODE__FR, TAX_ENV) VALUES ('ST2', 'ENV-ST2')", "INSERT INTO TAXENV_DETR (STAN_CODE__FR, TAX_ENV) VALUES (NULL, 'ENV-ANY')");
		String hdr = "<Root><Detail1><exch_rate>1</exch_rate><pay_mode>Q</pay_mode><bank_code>B01</bank_code><tran_date>01/12/2026</tran_date><sundry_code>SUP2</sundry_code></Detail1></Root>";
		String xml = TestDb.run("MiscPayAct", "actionHandlerTransform", "Voucher", "<Root/>", hdr, "0", XTRA, "<Root><Detail><tran_id>P2</tran_id><stan_code>ST2</stan_code></Detail></Root>");
		assertTrue(xml.contains("<tax_chap isSrvCallOnChg='0'><![CDATA[TCPAY]]>") && xml.contains("<tax_class isSrvCallOnChg='0'><![CDATA[TXS]]>"), xml);
		assertTrue(xml.contains("<tax_env isSrvCallOnChg='0'><![CDATA[ENV-ST2]]>"));
		// Pay mode Q has no charge slabs, so charges are 0.0.
		assertTrue(xml.contains("<bank_charges isSrvCallOnChg='0'><![CDATA[0.0]]>"));
	}

	@Test
	void transformGivesEachPayableItsOwnTaxFromTheHeaderSitesStation() throws Throwable {
		data();
		// The header site S01's station STR is the destination station that selects TE-INTO-STR
		// over the NULL-station fallback.
		TestDb.exec("INSERT INTO SITE (SITE_CODE, STAN_CODE) VALUES ('S01', 'STR')", "UPDATE SUPPLIER SET TAX_CLASS = 'TXS' WHERE SUPP_CODE = 'SUP1'",
				"INSERT INTO ITEMSER (ITEM_SER, TAX_CHAP) VALUES ('M-PAY', 'TCPAY')", "INSERT INTO TAXENV_DETR (STAN_CODE__TO, TAX_ENV) VALUES ('STR', 'TE-INTO-STR')",
				"INSERT INTO TAXENV_DETR (STAN_CODE__TO, TAX_ENV) VALUES (NULL, 'TE-OTHER')");
		String hdr = "<Root><Detail1><exch_rate>1</exch_rate><pay_mode>Q</pay_mode><bank_code>B01</bank_code><tran_date>01/12/2026</tran_date><site_code>S01</site_code><sundry_code>SUP1</sundry_code></Detail1></Root>";
		String xml = TestDb.run("MiscPayAct", "actionHandlerTransform", "Voucher", "<Root/>", hdr, "0", XTRA,
				"<Root><Detail><tran_id>P1</tran_id><tax_chap>SC1</tax_chap><tax_class>SX1</tax_class></Detail><Detail><tran_id>P2</tran_id></Detail></Root>");
		// the second payable gets its chapter, class and environment as the first does; the header site's station STR picks the environment
		assertEquals(2, xml.split("TCPAY").length - 1, xml);
		assertEquals(2, xml.split("TXS").length - 1);
		assertEquals(2, xml.split("TE-INTO-STR").length - 1, xml);
	}
}
