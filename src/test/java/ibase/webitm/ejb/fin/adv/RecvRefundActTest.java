package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecvRefundActTest {
	@Test
	void listsBySeriesOrBySaleOrder() throws Throwable {
		ReceiptAdvActTest.load();
		TestDb.exec("UPDATE RECEIVABLES SET ITEM_SER = 'FG', SALE_ORDER = 'SO1' WHERE REF_NO = 'INV2'");
		String hdr = ReceiptAdvActTest.HDR.replace("</Detail1>", "<item_ser>FG</item_ser><sale_order>SO1</sale_order></Detail1>");
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "actionDefaultSer", hdr, "2", ReceiptAdvActTest.XTRA);
		assertTrue(xml.contains("INV2") && !xml.contains("INV1") && xml.contains("<rcp_amt><![CDATA[700.0]]>"), xml);
		xml = TestDb.run("RecvRefundAct", "actionHandler", "ord_receivable", hdr, "2", ReceiptAdvActTest.XTRA);
		assertTrue(xml.contains("INV2") && !xml.contains("INV1"), xml);
		String sel = "<Root><Detail><ref_ser>R-ADV</ref_ser><ref_no>ADV1</ref_no><rcp_amt>-200</rcp_amt></Detail></Root>";
		xml = TestDb.run("RecvRefundAct", "actionHandlerTransform", "GPList", "<Root/>", hdr, "2", ReceiptAdvActTest.XTRA, sel);
		assertTrue(xml.contains("ADV1") && xml.contains("-200"), xml);
	}

	@Test
	void listsOnlyTheGroupsCreditBalances() throws Throwable {
		ReceiptAdvActTest.loadGroup();
		String xml = TestDb.run("RecvRefundAct", "actionHandler", "GPList", "<Root/>", ReceiptAdvActTest.GP_HDR, "2", ReceiptAdvActTest.XTRA);
		assertTrue(xml.contains("ADV1") && xml.contains("<rcp_amt><![CDATA[-200.0]]>") && !xml.contains("INV"), xml);
	}
}
