package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscRcpConfTest {
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~loginEmpCode=E01~~termId=T1";

	@Test
	void postsTheReceiptAndAppliesThePayableAdjustment() throws Throwable {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, FIN_ENTITY) VALUES ('S01', 'Head office', 'FE1')", "INSERT INTO BANK (BANK_CODE, BANK_NAME) VALUES ('B01', 'City Bank')",
				"INSERT INTO ACCOUNTS (ACCT_CODE, DESCR) VALUES ('BK01', 'Bank'), ('INC01', 'Rent'), ('INC02', 'Sundry income')",
				"INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				"INSERT INTO MISC_RECEIPT (TRAN_ID, TRAN_DATE, EFF_DATE, SITE_CODE, FIN_ENTITY, BANK_CODE, RCP_MODE, REF_NO, CURR_CODE, EXCH_RATE, NET_AMT, ACCT_CODE__BAL, CCTR_CODE__BAL, REMARKS, DIFF_AMT__EXCH, CONFIRMED) "
						+ "VALUES ('MR1', DATE '2026-12-05', DATE '2026-12-05', 'S01', 'FE1', 'B01', 'Q', 'CHQ1', 'INR', 1, 1000, 'BK01', 'CC1', 'Rent received', 0, 'N')",
				"INSERT INTO MISC_RCPDET (TRAN_ID, LINE_NO, ACCT_CODE, CCTR_CODE, AMOUNT, SUNDRY_TYPE) VALUES ('MR1', 1, 'INC01', 'CC1', 600, 'O'), ('MR1', 2, 'INC02', 'CC1', 400, 'O')",
				"INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, TOT_AMT, ADJ_AMT) VALUES ('M-VOUC', 'MP1', 300, 0)",
				"INSERT INTO MISC_PAY_RCP_TRACE (TRAN_SER__PAY, REF_NO__PAY, TRAN_ID__RCP, ADJ_AMT, CONFIRMED) VALUES ('M-VOUC', 'MP1', 'MR1', 300, 'N')");

		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR1", XTRA).contains("id=\"VMTRANSACN\""));
		assertEquals("BK01:1000.0:0.0 INC01:0.0:600.0 INC02:0.0:400.0",
				TestDb.value("SELECT LISTAGG(ACCT_CODE || ':' || DR_AMT || ':' || CR_AMT, ' ') WITHIN GROUP (ORDER BY ACCT_CODE) FROM GLTRACE WHERE REF_SER = 'M-RCP' AND REF_ID = 'MR1'"));
		assertEquals("B01:1000.0", TestDb.value("SELECT SUNDRY_CODE || ':' || DR_AMT FROM SUNDRYBAL WHERE SUNDRY_TYPE = 'B' AND PRD_CODE = '202612'"));
		assertEquals("R:1000.0", TestDb.value("SELECT TRAN_TYPE || ':' || AMOUNT FROM BANKTRAN_LOG WHERE TRAN_SER = 'M-RCP' AND TRAN_NO = 'MR1'"));
		assertEquals("Y:E01:300.0", TestDb.value("SELECT CONFIRMED || ':' || EMP_CODE__APRV || ':' || ADJ_AMT FROM MISC_RECEIPT WHERE TRAN_ID = 'MR1'"));
		assertEquals("A:300.0:Y", TestDb.value("SELECT P.STATUS || ':' || P.ADJ_AMT || ':' || T.CONFIRMED FROM MISC_PAYABLES P, MISC_PAY_RCP_TRACE T WHERE P.REF_NO = T.REF_NO__PAY"));
	}

	@Test
	void refusesUnknownConfirmedOrUnapprovedReceipts() throws Throwable {
		TestDb.fresh("INSERT INTO MISC_RECEIPT (TRAN_ID, SITE_CODE, NET_AMT, CONFIRMED) VALUES ('MR8', 'S01', 10, 'Y'), ('MR9', 'S01', 10, 'N')");
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "NOSUCH", XTRA).contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR8", XTRA).contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR9", "loginCode=ADMIN").contains("id=\"EMPAPRV\""));
	}
}
