/*
 * Checks that the sales commission default lists each salesperson of the item series' hierarchy
 * once, with a zero amount, and rejects an unknown series.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SalesCommActTest {
	static String run(String itemSer) throws Throwable {
		// Header with tran_id SC1 and the given series, sent in form context 1.
		return TestDb.run("SalesCommAct", "actionHandler", "Default", "<Root><Detail1><tran_id>SC1</tran_id><item_ser>" + itemSer + "</item_ser></Detail1></Root>", "1", "loginCode=ADMIN");
	}

	@Test
	void listsEachSalesPersonOfTheSeriesHierarchyOnce() throws Throwable {
		// ITEMSER links FG to table H1, where SP1 appears twice; SP9 sits in H2.
		TestDb.fresh("INSERT INTO ITEMSER (ITEM_SER, TABLE_NO__HIER) VALUES ('FG', 'H1')",
				"INSERT INTO HIERARCHY_DET (TABLE_NO, SALES_PERS) VALUES ('H1', 'SP1'), ('H1', 'SP2'), ('H1', 'SP1'), ('H2', 'SP9')");

		String xml = run("FG");
		// Two Detail rows means the duplicate SP1 is listed once.
		assertEquals(2, xml.split("<Detail>").length - 1);
		// The amount tag is spelled amtount and its value has two decimals.
		assertTrue(xml.contains("<sales_pers><![CDATA[SP1]]></sales_pers>\r\n<amtount><![CDATA[0.00]]></amtount>") && xml.contains("SP2") && !xml.contains("SP9"));
		assertTrue(run("ZZ").contains("id=\"VTITEMSER1\""));
	}
}
