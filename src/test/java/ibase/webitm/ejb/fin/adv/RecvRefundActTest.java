/*
 * Runs the refund bean on the same fixtures and headers as ReceiptAdvActTest, reusing its static
 * loaders, so a change there changes these tests too. It checks listing by item series and by sale
 * order, the transform of a selected row, the exchange difference in context 3, and the
 * advance-first order list. It also checks that GPList here keeps only credit balances, including
 * one that carries a finance charge.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecvRefundActTest {
	@Test
	void listsBySeriesOrBySaleOrder() throws Throwable {
		ReceiptAdvActTest.load();
		// Only INV2 gets series FG and order SO1, so either filter must drop INV1.
		TestDb.exec("UPDATE RECEIVABLES SET ITEM_SER = 'FG', SALE_ORDER = 'SO1' WHERE REF_NO = 'INV2'");
		String hdr = ReceiptAdvActTest.HDR.replace("</Detail1>", "<item_ser>FG</item_ser><sale_order>SO1</sale_order></Detail1>");
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "actionDefaultSer", hdr, "2", ReceiptAdvActTest.XTRA);
		// 700 is INV2's whole open amount, TOT_AMT 700 less ADJ_AMT 0.
		assertTrue(xml.contains("INV2") && !xml.contains("INV1") && xml.contains("<rcp_amt><![CDATA[700.0]]>"), xml);
		xml = TestDb.run("RecvRefundAct", "actionHandler", "ord_receivable", hdr, "2", ReceiptAdvActTest.XTRA);
		assertTrue(xml.contains("INV2") && !xml.contains("INV1"), xml);
		String sel = "<Root><Detail><ref_ser>R-ADV</ref_ser><ref_no>ADV1</ref_no><line_no__ref>3</line_no__ref><rcp_amt>-200</rcp_amt></Detail></Root>";
		xml = TestDb.run("RecvRefundAct", "actionHandlerTransform", "GPList", "<Root/>", hdr, "2", ReceiptAdvActTest.XTRA, sel);
		assertTrue(xml.contains("ADV1") && xml.contains("-200") && xml.contains("<line_no__ref isSrvCallOnChg='0'><![CDATA[3]]>"), xml);
	}

	@Test
	void contextThreeTakesTheDifferenceOnTheOpenAmount() throws Throwable {
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "default", ReceiptAdvActTest.loadCredits(), "3", ReceiptAdvActTest.XTRA);
		// The same figures as for receipts: -400 x (93 - 90) = -1200 and -250 x (87 - 90) = 750.
		assertTrue(xml.contains("<diff_amt__exch><![CDATA[-1200.0]]>") && xml.contains("<diff_amt__exch><![CDATA[750.0]]>"), xml);
	}

	@Test
	void anAdvanceOfTheOrderLeavesTheChequeForTheInvoices() throws Throwable {
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "ord_receivable", ReceiptAdvActTest.loadOrder(), "2", ReceiptAdvActTest.XTRA);
		assertTrue(!xml.contains("INV90") && xml.contains("<rcp_amt><![CDATA[-200.0]]>") && xml.contains("<rcp_amt><![CDATA[600.0]]>") && xml.contains("<rcp_amt><![CDATA[300.0]]>"), xml);
	}

	@Test
	void listsOnlyTheGroupsCreditBalances() throws Throwable {
		ReceiptAdvActTest.loadGroup();
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "GPList", "<Root/>", ReceiptAdvActTest.GP_HDR, "2", ReceiptAdvActTest.XTRA);
		// Of group G1's open rows only ADV1 is negative, at -200; every INV row has a positive
		// open amount and is left out.
		assertTrue(xml.contains("ADV1") && xml.contains("<rcp_amt><![CDATA[-200.0]]>") && !xml.contains("INV"), xml);
	}

	@Test
	void financeChargeCountsTheDaysToTheDueDate() throws Throwable {
		ReceiptAdvActTest.loadFinanceCharge("INV8");
		// ADJ_AMT 900 above TOT_AMT 500 gives INV8 an open amount of -400, a credit, so the refund
		// list includes it and can show its finance charge.
		TestDb.exec("INSERT INTO RECEIVABLES (TRAN_SER, REF_NO, REF_DATE, DUE_DATE, SITE_CODE, CUST_CODE, CURR_CODE, EXCH_RATE, ACCT_CODE, TOT_AMT, ADJ_AMT) VALUES "
				+ "('S-INV', 'INV8', DATE '2026-11-08', DATE '2026-12-08', 'S01', 'C01', 'INR', 1, 'AR01', 500, 900)");
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "GPList", "<Root/>", ReceiptAdvActTest.GP_HDR, "2", ReceiptAdvActTest.XTRA);
		assertTrue(xml.contains("<fin_chg><![CDATA[-50.0]]>"), xml); // 39 or 40 days: the band from 31
	}
}
