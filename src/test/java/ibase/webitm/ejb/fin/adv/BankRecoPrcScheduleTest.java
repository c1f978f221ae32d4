/*
 * Checks the BankRecoPrcSchedule run on BankRecoPrcTest's seed data plus two B02 log rows. R002
 * has a RECEIPT_FORM row and R008 has none, so BL7 turns R with a trace link while BL8 stays E.
 * BL1, whose receipt R001 has a form row, is reconciled the same way for B01, and BL2 and BL3 keep
 * their statuses.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BankRecoPrcScheduleTest {
	@Test
	void reconcilesEachBanksFormReceiptsOnTheDefaultDatabaseWithoutATransactionDatabase() throws Throwable {
		BankRecoPrcTest.load();
		TestDb.exec("INSERT INTO RECEIPT_FORM (TRAN_ID__RCP) VALUES ('R002')",
				"INSERT INTO BANKTRAN_LOG (TRAN_ID, TRAN_DATE, BANK_CODE, TRAN_SER, TRAN_NO, AMOUNT, STATUS, AMT_ADJ, EXCH_RATE) VALUES "
						+ "('BL7', DATE '2026-12-05', 'B02', 'RCP', 'R002', 70, 'E', 0, 1), ('BL8', DATE '2026-12-05', 'B02', 'RCP', 'R008', 80, 'E', 0, 1)");
		assertEquals("", TestDb.run("BankRecoPrcSchedule", "schedule", "<Root><loginCode>ADMIN</loginCode></Root>"));
		assertEquals("BL1 R,BL2 P,BL3 R,BL7 R,BL8 E", TestDb.value("SELECT LISTAGG(TRAN_ID || ' ' || STATUS, ',') WITHIN GROUP (ORDER BY TRAN_ID) FROM BANKTRAN_LOG"));
		assertEquals("BL1,BL7", TestDb.value("SELECT LISTAGG(TRAN_ID__LOG, ',') WITHIN GROUP (ORDER BY TRAN_ID__LOG) FROM BANKRECO_TRACE"));
	}
}
