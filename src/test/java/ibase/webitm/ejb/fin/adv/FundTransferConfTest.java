package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FundTransferConfTest {
	private static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001~~loginSiteCode=S01~~termId=T1";

	private static void transfers(String ediOption) throws Exception {
		String cols = "INSERT INTO FUNDTRANSFER (TRAN_ID, TRAN_DATE, EFF_DATE, REF_DATE, TRAN_TYPE, BANK_CODE__FROM, BANK_CODE__TO, FIN_ENTITY__FROM, FIN_ENTITY__TO, SITE_CODE__FROM,"
				+ " SITE_CODE__TO, AMOUNT, CURR_CODE, EXCH_RATE, ACCT_CODE__FROM, ACCT_CODE__TO, CCTR_CODE__FROM, CCTR_CODE__TO, BANK_CHARGES, CURR_CODE__BC, EXCH_RATE__BC,"
				+ " STATUS, ACCT_CODE__IEP, ACCT_CODE__IER, LINK_TYPE, TAX_AMT) VALUES ";
		String day = "DATE '2026-12-14', DATE '2026-12-14', DATE '2026-12-14', 'T', 'B01', 'B02', 'FE1', 'FE1', ";
		TestDb.fresh("INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_STRING, EDI_OPTION) VALUES ('w_fundtransfer', 'X,site_code__to', '" + ediOption + "')",
				cols + "('F1', " + day + "'S01', 'S01', 5000, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', NULL, NULL, 'N', 0), "
						+ "('F2', " + day + "'S01', 'S02', 3000, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', '1510', '1500', 'P', 0), "
						+ "('F3', " + day + "'S01', 'S02', 700, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', NULL, NULL, 'P', 0)");
	}

	private static String gl(String refId) throws Exception {
		return (String) TestDb.value("SELECT LISTAGG(SITE_CODE || ' ' || ACCT_CODE || ' ' || CAST(DR_AMT AS INT) || ' ' || CAST(CR_AMT AS INT), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM GLTRACE WHERE REF_SER = 'F-XFR' AND REF_ID = '" + refId + "'");
	}

	@Test
	void confirmPostsBothBanksAndOpensTheContraTransfer() throws Throwable {
		transfers("0");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 5000|S01 1210 5000 0", gl("F1"));
		assertEquals("P B01 5000|R B02 5000", TestDb.value("SELECT LISTAGG(TRAN_TYPE || ' ' || BANK_CODE || ' ' || CAST(AMOUNT AS INT), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM BANKTRAN_LOG WHERE TRAN_NO = 'F1'"));
		assertEquals("C E001", TestDb.value("SELECT STATUS || ' ' || EMP_CODE__APRV FROM FUNDTRANSFER WHERE TRAN_ID = 'F1'"));

		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 3000|S01 1510 3000 0", gl("F2"));
		assertEquals("XS0200001 R E F2 3000", TestDb.value("SELECT TRAN_ID || ' ' || LINK_TYPE || ' ' || STATUS || ' ' || TRAN_ID__REF || ' ' || CAST(AMOUNT AS INT) FROM FUNDTRANSFER WHERE TRAN_ID LIKE 'X%'"));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "XS0200001", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S02 1210 3000 0|S02 1500 0 3000", gl("XS0200001"));
	}

	@Test
	void refusesConfirmedUnknownAndUnlinkableTransfers() throws Throwable {
		transfers("0");
		TestDb.exec("UPDATE FUNDTRANSFER SET STATUS = 'C' WHERE TRAN_ID = 'F1'");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F9", XTRA).contains("id=\"VTLCKERR\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F3", XTRA).contains("id=\"VTIERACCT\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", "loginCode=ADMIN").contains("id=\"EMPAPRV\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
	}

	@Test
	void anEdiOptionBatchLoadsTheContraAndStillCommits() throws Throwable {
		transfers("2");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("C", TestDb.value("SELECT STATUS FROM FUNDTRANSFER WHERE TRAN_ID = 'F2'"));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD WHERE OBJ_NAME = 'w_fundtransfer' AND DATA_XML LIKE '%<tran_id><![CDATA[XS0200001]]>%'"));
	}
}
