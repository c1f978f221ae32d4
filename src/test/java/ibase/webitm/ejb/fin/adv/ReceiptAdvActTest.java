/*
 * Checks the receipt advance bean's lists of open receivables for a cheque, called through
 * TestDb.run with an action, a header XML and a form context number. Each loader starts a fresh
 * database. load gives one customer's invoices, a held invoice and an advance. loadCredits,
 * loadOrder, loadGroup and loadFinanceCharge build on load and return or pair with a matching
 * header. The default action allocates the cheque by due date, ord_receivable works by sale order,
 * GPList by customer group, and context 3 lists credit balances. actionHandlerTransform turns
 * selected rows into detail lines.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ibase.utility.E12GenericUtility;

class ReceiptAdvActTest {
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";
	/**
	 * Header for customer C01 at site S01, in INR at rate 1, with a cheque of 1000. Tests build
	 * variants of it with String.replace, so each replaced fragment must stay spelled exactly as
	 * here.
	 */
	static final String HDR = "<Root><Detail1><site_code>S01</site_code><cust_code>C01</cust_code><curr_code>INR</curr_code>"
			+ "<exch_rate>1</exch_rate><chq_amt>1000</chq_amt></Detail1></Root>";

	static void load() throws Exception {
		// Open amounts are TOT_AMT - ADJ_AMT: INV1 800 - 200 = 600, INV2 700, INVH 500 with
		// REF_TYPE H, and the advance ADV1 -300 - (-100) = -200.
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
		// Arguments are the action default, the header XML, form context 2 and the login data.
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR, "2", XTRA);
		// INV1 (due first) takes its open 600, INV2 the 400 left; the held (H) one is left out
		assertTrue(xml.indexOf("INV1") < xml.indexOf("INV2"), xml);
		assertTrue(xml.contains("<rcp_amt><![CDATA[600.0]]>") && xml.contains("<rcp_amt><![CDATA[400.0]]>"), xml);
		assertFalse(xml.contains("INVH"), xml);
		// The description comes from ACCOUNTS through the rows' account code AR01.
		assertTrue(xml.contains("<accounts_descr><![CDATA[Debtors]]>"), xml);

		// context 3: the credit balances, their open amount as a positive adj_amt
		String credit = TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR, "3", XTRA);
		// ADV1's open -200 is shown as a positive 200, and debit rows such as INV1 are absent.
		assertTrue(credit.contains("ADV1") && credit.contains("<adj_amt><![CDATA[200.0]]>") && !credit.contains("INV1"), credit);

		// Without chq_amt the bean answers with the VTINVALCHA error rather than a list.
		assertTrue(TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR.replace("<chq_amt>1000</chq_amt>", ""), "2", XTRA)
				.contains("id=\"VTINVALCHA\""));
		// A zero cheque gives an empty Root with CRLF line ends and no error.
		assertEquals("<?xml version=\"1.0\"?>\r\n<Root>\r\n</Root>\r\n",
				TestDb.run("ReceiptAdvAct", "actionHandler", "default", HDR.replace(">1000<", ">0<"), "2", XTRA));
	}

	/** Credits at rates 93 (RW41, -600 of which -200 settled) and 87 (RW42, -250); the header rate is 90. */
	static String loadCredits() throws Exception {
		// Rebuilds the base fixture first, so every caller starts from a fresh database.
		load();
		TestDb.exec("INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, REF_DATE, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, ACCT_CODE, TOT_AMT, ADJ_AMT) VALUES "
				+ "('R-ADV', 'RW41', DATE '2026-11-01', DATE '2026-11-01', 'S01', 'C01', 'INR', 93, 'AR01', -600, -200), "
				+ "('CRNRCP', 'RW42', DATE '2026-11-02', DATE '2026-11-02', 'S01', 'C01', 'INR', 87, 'AR01', -250, 0)");
		// With the header rate at 90, the credits differ from it by +3 (RW41) and -3 (RW42).
		return HDR.replace("<exch_rate>1<", "<exch_rate>90<");
	}

	@Test
	void contextThreeRowsAreWellFormedWithTheDifferenceOnTheOpenAmount() throws Throwable {
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "default", loadCredits(), "3", XTRA);
		// Three Detail rows means ADV1 from load plus RW41 and RW42, and parsing the XML proves it
		// is well formed.
		assertEquals(3, new E12GenericUtility().parseString(xml).getElementsByTagName("Detail").getLength(), xml);
		// (TOT_AMT - ADJ_AMT) x (row rate - header rate): -400 x 3 and -250 x -3
		assertTrue(xml.contains("<diff_amt__exch><![CDATA[-1200.0]]>") && xml.contains("<diff_amt__exch><![CDATA[750.0]]>"), xml);
	}

	/** A sale order's advance (-200, due first) and invoices of 600 and 300. */
	static String loadOrder() throws Exception {
		load();
		TestDb.exec("INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, REF_DATE, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, REF_TYPE, ACCT_CODE, SALE_ORDER, TOT_AMT, ADJ_AMT) VALUES "
				+ "('S-INV', 'INV90', DATE '2026-08-01', DATE '2026-08-01', 'S01', 'C01', 'INR', 1, 'F', 'AR01', 'SO9', 400, 400), "
				+ "('R-ADV', 'RA9', DATE '2026-09-01', DATE '2026-09-01', 'S01', 'C01', 'INR', 1, 'A', 'AR01', 'SO9', -200, 0), "
				+ "('S-INV', 'INV91', DATE '2026-09-02', DATE '2026-09-02', 'S01', 'C01', 'INR', 1, 'F', 'AR01', 'SO9', 600, 0), "
				+ "('S-INV', 'INV92', DATE '2026-09-03', DATE '2026-09-03', 'S01', 'C01', 'INR', 1, 'F', 'AR01', 'SO9', 300, 0)");
		// The cheque of 700 equals -200 + 600 + 300, and the header names SO9 so that
		// ord_receivable picks that order's rows.
		return HDR.replace(">1000<", ">700<").replace("</Detail1>", "<sale_order>SO9</sale_order></Detail1>");
	}

	@Test
	void anAdvanceOfTheOrderLeavesTheChequeForTheInvoices() throws Throwable {
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "ord_receivable", loadOrder(), "2", XTRA);
		// INV90 is left out because its open amount 400 - 400 is zero; the advance RA9 comes first
		// at -200, which raises what the cheque can cover to the full 600 and 300 of INV91 and
		// INV92.
		assertTrue(!xml.contains("INV90") && xml.contains("<rcp_amt><![CDATA[-200.0]]>") && xml.contains("<rcp_amt><![CDATA[600.0]]>") && xml.contains("<rcp_amt><![CDATA[300.0]]>"), xml);
	}

	/**
	 * GPList header, with objName rcp_adv and a tran_date in dd/MM/yyyy and no cheque amount.
	 */
	static final String GP_HDR = "<Root><Detail1 objName=\"rcp_adv\"><site_code>S01</site_code><cust_code>C01</cust_code><curr_code>INR</curr_code>"
			+ "<exch_rate>1</exch_rate><tran_date>05/12/2026</tran_date></Detail1></Root>";

	static void loadGroup() throws Exception {
		load();
		// C01 and C02 share group G1 while C03 is in G2. INV1 gains an allocation of 100, a remark
		// and a GP number. INV5 is C02's at rate 1.1, INV6 belongs to the other group, and INV7 is
		// fully settled at 50 - 50.
		TestDb.exec("INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME, GROUP_CODE) VALUES ('C01', 'Asha', 'G1'), ('C02', 'Asha Exports', 'G1'), ('C03', 'Other', 'G2')",
				"UPDATE RECEIVABLES SET ALLOC_AMT = 100, REMARKS = 'first bill', GP_NO = 'GP7' WHERE REF_NO = 'INV1'",
				"INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, REF_DATE, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, ACCT_CODE, TOT_AMT, ADJ_AMT) VALUES "
						+ "('S-INV', 'INV5', DATE '2026-11-05', DATE '2026-12-05', 'S01', 'C02', 'INR', 1.1, 'AR01', 250, 0), "
						+ "('S-INV', 'INV6', DATE '2026-11-06', DATE '2026-12-06', 'S01', 'C03', 'INR', 1, 'AR01', 999, 0), "
						+ "('S-INV', 'INV7', DATE '2026-11-07', DATE '2026-12-07', 'S01', 'C01', 'INR', 1, 'AR01', 50, 50)");
	}

	@Test
	void listsTheOpenReceivablesOfTheCustomersGroup() throws Throwable {
		loadGroup();
		// GPList takes an extra XML of filters before the header; <Root/> applies none.
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "GPList", "<Root/>", GP_HDR, "2", XTRA);
		// the group's open rows of either sign; another group's and settled rows are left out
		assertTrue(xml.contains("INV1") && xml.contains("INV5") && xml.contains("ADV1") && !xml.contains("INV6") && !xml.contains("INV7"), xml);
		// 500 is INV1's open 600 less its ALLOC_AMT of 100; the remark and GP number come through
		// as remark and dsp_gpno.
		assertTrue(xml.contains("<rcp_amt><![CDATA[500.0]]>") && xml.contains("<remark><![CDATA[first bill]]>") && xml.contains("<dsp_gpno><![CDATA[GP7]]>"), xml);
		assertTrue(xml.contains("<diff_amt__exch><![CDATA[25.0"), xml); // 250 x 1.1 - 250 x 1
		// one series only
		xml = TestDb.run("ReceiptAdvAct", "actionHandler", "GPList", "<Root><ref_ser>R-ADV</ref_ser></Root>", GP_HDR, "2", XTRA);
		// The ref_ser filter R-ADV keeps ADV1 and drops the S-INV rows.
		assertTrue(xml.contains("ADV1") && !xml.contains("INV1"), xml);
	}

	/** RCP_AUTO_FINCHG on; the invoice inv is due in 40 days on credit term CT30 (flat 5 up to 30 days, 50 from 31). */
	static void loadFinanceCharge(String inv) throws Exception {
		loadGroup();
		// The invoice row carries the due date and credit term that the charge is looked up from,
		// and both CRTERMFC bands have type F.
		TestDb.exec("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'RCP_AUTO_FINCHG', 'Y')",
				"INSERT INTO INVOICE (INVOICE_ID, DUE_DATE, CR_TERM) VALUES ('" + inv + "', DATEADD('DAY', 40, CURRENT_DATE), 'CT30')",
				"INSERT INTO CRTERMFC (CR_TERM, MIN_DAY, MAX_DAY, FCHG_TYPE, FIN_CHG) VALUES ('CT30', 1, 30, 'F', 5), ('CT30', 31, 60, 'F', 50)");
	}

	@Test
	void financeChargeFromTheInvoicesDueDateAndCreditTerm() throws Throwable {
		loadFinanceCharge("INV1");
		String xml = TestDb.run("ReceiptAdvAct", "actionHandler", "GPList", "<Root/>", GP_HDR, "2", XTRA);
		// A due date 40 days away falls in the 31 to 60 band, so INV1's charge is that band's 50,
		// shown negative.
		assertTrue(xml.contains("<fin_chg><![CDATA[-50.0]]>"), xml);
	}

	@Test
	void transformCopiesTheSelectedRows() throws Throwable {
		// An empty database is enough, since the transform needs no table rows.
		TestDb.fresh();
		String sel = "<Root><Detail><ref_ser>S-INV</ref_ser><ref_no>INV1</ref_no><rcp_amt>600</rcp_amt></Detail>"
				+ "<Detail><ref_ser>S-INV</ref_ser><ref_no>INV2</ref_no><line_no__ref>2</line_no__ref><rcp_amt>400</rcp_amt></Detail></Root>";
		String xml = TestDb.run("ReceiptAdvAct", "actionHandlerTransform", "GPList", "<Root/>", HDR, "2", XTRA, sel);
		// Counting the split pieces gives the number of Detail tags, one per selected row.
		assertEquals(2, xml.split("<Detail>").length - 1, xml);
		// Each copied value carries isSrvCallOnChg='0' and keeps its text as given, 400 rather
		// than 400.0.
		assertTrue(xml.contains("<ref_no isSrvCallOnChg='0'><![CDATA[INV2]]></ref_no>") && xml.contains("<rcp_amt isSrvCallOnChg='0'><![CDATA[400]]>"), xml);
		// the selected row's line, 1 when it names none
		assertTrue(xml.contains("<line_no__ref isSrvCallOnChg='0'><![CDATA[1]]>") && xml.contains("<line_no__ref isSrvCallOnChg='0'><![CDATA[2]]>"), xml);
	}
}
