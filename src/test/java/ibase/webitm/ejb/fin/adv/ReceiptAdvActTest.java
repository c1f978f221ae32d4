package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReceiptAdvActTest {
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";
	static final String HDR = "<Root><Detail1><site_code>S01</site_code><cust_code>C01</cust_code><curr_code>INR</curr_code>"
			+ "<exch_rate>1</exch_rate><chq_amt>1000</chq_amt></Detail1></Root>";

	static void load() throws Exception {
		TestDb.fresh("INSERT INTO ACCOUNTS (ACCT_CODE, DESCR) VALUES ('AR01', 'Debtors')", "INSERT INTO CURRENCY (CURR_CODE, DESCR) VALUES ('INR', 'Rupee')",
				"INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, TRAN_DATE, REF_DATE, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, REF_TYPE, ACCT_CODE, CCTR_CODE, TOT_AMT, ADJ_AMT) VALUES "
						+ "('S-INV', 'INV2', DATE '2026-11-02', DATE '2026-11-02', DATE '2026-12-02', 'S01', 'C01', 'INR', 1, 'F', 'AR01', 'CC1', 700, 0), "
						+ "('S-INV', 'INV1', DATE '2026-11-01', DATE '2026-12-01', DATE '2026-12-01', 'S01', 'C01', 'INR', 1, 'F', 'AR01', 'CC1', 800, 200), "
						+ "('S-INV', 'INVH', DATE '2026-10-01', DATE '2026-10-01', DATE '2026-10-01', 'S01', 'C01', 'INR', 1, 'H', 'AR01', 'CC1', 500, 0), "
						+ "('R-ADV', 'ADV1', DATE '2026-10-01', DATE '2026-10-01', DATE '2026-10-01', 'S01', 'C01', 'INR', 1, 'A', 'AR01', 'CC1', -300, -100)");
	}

	@Test
	void allocatesTheChequeOverOpenReceivablesByDueDate() throws Throwable {
		load();
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR, "2", XTRA);
		// INV1 (due first) takes its open 600, INV2 the 400 left; the held (H) one is left out
		assertTrue(xml.indexOf("INV1") < xml.indexOf("INV2"), xml);
		assertTrue(xml.contains("<rcp_amt><![CDATA[600.0]]>") && xml.contains("<rcp_amt><![CDATA[400.0]]>"), xml);
		assertFalse(xml.contains("INVH"), xml);
		assertTrue(xml.contains("<accounts_descr><![CDATA[Debtors]]>"), xml);

		// context 3: the credit balances, their open amount as a positive adj_amt
		String credit = TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR, "3", XTRA);
		assertTrue(credit.contains("ADV1") && credit.contains("<adj_amt><![CDATA[200.0]]>") && !credit.contains("INV1"), credit);

		assertTrue(TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR.replace("<chq_amt>1000</chq_amt>", ""), "2", XTRA)
				.contains("id=\"VTINVALCHA\""));
		assertEquals("<?xml version=\"1.0\"?>\r\n<Root>\r\n</Root>\r\n",
				TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR.replace(">1000<", ">0<"), "2", XTRA));
	}

	@Test
	void transformCopiesTheSelectedRows() throws Throwable {
		TestDb.fresh();
		String sel = "<Root><Detail><ref_ser>S-INV</ref_ser><ref_no>INV1</ref_no><rcp_amt>600</rcp_amt></Detail>"
				+ "<Detail><ref_ser>S-INV</ref_ser><ref_no>INV2</ref_no><rcp_amt>400</rcp_amt></Detail></Root>";
		String xml = TestDb.run("ReceiptAdvAct", "actionHandlerTransform", "GPList", "<Root/>", HDR, "2", XTRA, sel);
		assertEquals(2, xml.split("<Detail>").length - 1, xml);
		assertTrue(xml.contains("<ref_no isSrvCallOnChg='0'><![CDATA[INV2]]></ref_no>") && xml.contains("<rcp_amt isSrvCallOnChg='0'><![CDATA[400]]>"), xml);
	}
}
