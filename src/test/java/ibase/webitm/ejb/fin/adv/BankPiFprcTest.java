package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankPiFprcTest {
	static final String XTRA = "loginCode=ADMIN~~loginSite=S01~~loginEmpCode=E01~~termId=T1";

	static void load(String lines) throws Exception {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, FIN_ENTITY) VALUES ('S01', 'Head office', 'FE1'), ('S02', 'Branch', 'FE1'), ('S09', 'Other', 'FE2')",
				"INSERT INTO RECEIPT (TRAN_ID, SITE_CODE, CUST_CODE, REF_NO, REF_DATE, CHQ_AMT, ENTRY_BATCH_NO, CONFIRMED) VALUES "
						+ "('R1', 'S02', 'C01', '000123', DATE '2026-12-01', 2500, 'EB1', 'N'), ('R2', 'S01', 'C01', 'CHQ777', DATE '2026-12-01', 900, 'EB1', 'Y')",
				"INSERT INTO BANK_STATEMENT (TRAN_ID, SITE_CODE, REF_NO, REF_DATE, EDI_REF, STAT_NO, AMOUNT, STATUS) VALUES " + lines);
	}

	@Test
	void recordsEachLinesOutcome() throws Throwable {
		// unknown reference: stays E with a remark; receipt already confirmed: the line goes
		load("('L2', 'S01', 'CHQ999', NULL, 'EB1', NULL, 10, 'E'), ('L3', 'S02', 'CHQ777', NULL, 'EB1', NULL, 900, 'E')");
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA).contains("id=\"VTBPRC1\""));
		assertEquals("E|No Data Found", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'L2'"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM BANK_STATEMENT WHERE TRAN_ID = 'L3'"));

		// a failed confirmation: the line keeps E with the message id; a receipt of another
		// financial entity than the login site's stops the run
		load("('L1', 'S01', '123', NULL, 'EB1', NULL, 2500, 'E'), ('L9', 'S09', '123', NULL, 'EB1', NULL, 2500, 'E')");
		TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("loginEmpCode=E01", ""));
		assertEquals("E|Rcp No-R1:EMPAPRV:Approver missing", TestDb.value("SELECT STATUS || '|' || REMARKS FROM BANK_STATEMENT WHERE TRAN_ID = 'L1'"));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM RECEIPT WHERE TRAN_ID = 'R1'"));
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("S01", "S09")).contains("id=\"NORECFND\""));
		assertTrue(TestDb.run("BankPiFprc", "actionHandler", "0", XTRA.replace("S01", "S77")).contains("id=\"NORECFND\""));
	}
}
