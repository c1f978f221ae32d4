/*
 * Confirms fund transfers through FundTransferConf.confirm and checks the ledger rows, bank log,
 * status and approver it writes, plus the contra transfer it opens at the receiving site.
 * transfers() loads the period, online posting, the transaction setup with a chosen EDI option and
 * three transfers from bank B01 to B02, and each test adjusts them before confirming. gl() turns a
 * transfer's ledger rows into one compact string so whole postings can be compared at once. A
 * cross-site transfer must be confirmed first; the contra it creates is then confirmed on its own.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FundTransferConfTest {
	/**
	 * loginEmpCode becomes the approver on the confirmed transfer; the run at the refusal test
	 * without it is refused with EMPAPRV.
	 */
	private static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001~~loginSiteCode=S01~~termId=T1";

	/**
	 * F1 stays within S01 (link type N); F2 goes to S02 with inter-entity accounts 1510/1500 (link
	 * type P); F3 goes to S02 with neither account, so it cannot be linked.
	 */
	private static void transfers(String ediOption) throws Exception {
		String cols = "INSERT INTO FUNDTRANSFER (TRAN_ID, TRAN_DATE, EFF_DATE, REF_DATE, TRAN_TYPE, BANK_CODE__FROM, BANK_CODE__TO, FIN_ENTITY__FROM, FIN_ENTITY__TO, SITE_CODE__FROM,"
				+ " SITE_CODE__TO, AMOUNT, CURR_CODE, EXCH_RATE, ACCT_CODE__FROM, ACCT_CODE__TO, CCTR_CODE__FROM, CCTR_CODE__TO, BANK_CHARGES, CURR_CODE__BC, EXCH_RATE__BC,"
				+ " STATUS, ACCT_CODE__IEP, ACCT_CODE__IER, LINK_TYPE, TAX_AMT) VALUES ";
		// Shared values for the three dates, tran type, both banks and both entities, in the
		// column order of cols.
		String day = "DATE '2026-12-14', DATE '2026-12-14', DATE '2026-12-14', 'T', 'B01', 'B02', 'FE1', 'FE1', ";
		TestDb.fresh("INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y')",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_STRING, EDI_OPTION) VALUES ('w_fundtransfer', 'X,site_code__to', '" + ediOption + "')",
				cols + "('F1', " + day + "'S01', 'S01', 5000, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', NULL, NULL, 'N', 0), "
						+ "('F2', " + day + "'S01', 'S02', 3000, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', '1510', '1500', 'P', 0), "
						+ "('F3', " + day + "'S01', 'S02', 700, 'INR', 1, '1200', '1210', 'C0', 'C0', 0, 'INR', 1, 'E', NULL, NULL, 'P', 0)");
	}

	/**
	 * Joins one transfer's ledger rows as 'site account debit credit', ordered by TRAN_ID, with
	 * amounts cast to integers so 5000.00 reads as 5000.
	 */
	private static String gl(String refId) throws Exception {
		return (String) TestDb.value("SELECT LISTAGG(SITE_CODE || ' ' || ACCT_CODE || ' ' || CAST(DR_AMT AS INT) || ' ' || CAST(CR_AMT AS INT), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM GLTRACE WHERE REF_SER = 'F-XFR' AND REF_ID = '" + refId + "'");
	}

	@Test
	void confirmPostsBothBanksAndOpensTheContraTransfer() throws Throwable {
		transfers("0");
		// Same-site F1 credits bank account 1200 and debits 1210, both at S01, and logs a payment
		// from B01 and a receipt into B02.
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 5000|S01 1210 5000 0", gl("F1"));
		assertEquals("P B01 5000|R B02 5000", TestDb.value("SELECT LISTAGG(TRAN_TYPE || ' ' || BANK_CODE || ' ' || CAST(AMOUNT AS INT), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM BANKTRAN_LOG WHERE TRAN_NO = 'F1'"));
		assertEquals("C E001", TestDb.value("SELECT STATUS || ' ' || EMP_CODE__APRV FROM FUNDTRANSFER WHERE TRAN_ID = 'F1'"));

		// Cross-site F2 debits the inter-entity account 1510 instead of 1210 and opens the contra
		// at S02.
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 3000|S01 1510 3000 0", gl("F2"));
		// The contra id XS0200001 matches key string 'X,site_code__to': X, the destination site
		// S02 and a counter. It is linked back with type R and left unconfirmed (status E).
		assertEquals("XS0200001 R E F2 3000", TestDb.value("SELECT TRAN_ID || ' ' || LINK_TYPE || ' ' || STATUS || ' ' || TRAN_ID__REF || ' ' || CAST(AMOUNT AS INT) FROM FUNDTRANSFER WHERE TRAN_ID LIKE 'X%'"));
		// Confirming the contra posts at S02 against the receivable 1500, completing both sides.
		assertTrue(TestDb.run("FundTransferConf", "confirm", "XS0200001", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S02 1210 3000 0|S02 1500 0 3000", gl("XS0200001"));
	}

	@Test
	void anAutoConfirmedContraCarriesTheNetAmountAndIsClosed() throws Throwable {
		transfers("0");
		// Control row for S01 to S02 ends in 'Y', so the contra is confirmed at once. Worked:
		// 15000 less charges 200 gives 14800 on 1510 and on the contra, and 200 is debited to
		// 7100; the contra keeps no charges.
		TestDb.exec("UPDATE FUNDTRANSFER SET AMOUNT = 15000, BANK_CHARGES = 200, ACCT_CODE__BC = '7100' WHERE TRAN_ID = 'F2'",
				"INSERT INTO FUNDTRANSFER_CTRL VALUES ('S01', 'S02', 'FE1', 'FE1', 'P', 'Y')");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 15000|S01 1510 14800 0|S01 7100 200 0", gl("F2"));
		assertEquals("S02 1210 14800 0|S02 1500 0 14800", gl("XS0200001"));
		assertEquals("C E001 14800 0", TestDb.value("SELECT STATUS || ' ' || EMP_CODE__APRV || ' ' || CAST(AMOUNT AS INT) || ' ' || CAST(BANK_CHARGES AS INT) FROM FUNDTRANSFER WHERE TRAN_ID = 'XS0200001'"));
		// The contra is already confirmed, so confirming it again is refused with VTMCONF1.
		assertTrue(TestDb.run("FundTransferConf", "confirm", "XS0200001", XTRA).contains("id=\"VTMCONF1\""));
	}

	@Test
	void aNegativeSameSiteTransferWithChargesConfirmsBalanced() throws Throwable {
		transfers("0");
		// Worked: amount -1000 with charges 50 debits bank 1000 and credits 1210 with 1050 = 1000
		// + 50, while 7100 takes 50, so debits and credits both total 1050.
		TestDb.exec("UPDATE FUNDTRANSFER SET AMOUNT = -1000, BANK_CHARGES = 50, ACCT_CODE__BC = '7100' WHERE TRAN_ID = 'F1'");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 1000 0|S01 1210 0 1050|S01 7100 50 0", gl("F1"));
	}

	@Test
	void aTransferWithTaxConfirmsBalanced() throws Throwable {
		transfers("0");
		String tax = "INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, TAX_AMT, ACCT_CODE, RECO_AMOUNT, EFFECT, ACCT_CODE__RECO) VALUES ";
		// F1 tax 126 = 90 + 36 and F2 tax 180 = 144 + 36; the line with a recovery amount posts to
		// its recovery account 1590 rather than to 1710.
		TestDb.exec("UPDATE FUNDTRANSFER SET TAX_AMT = CASE TRAN_ID WHEN 'F1' THEN 126 ELSE 180 END WHERE TRAN_ID IN ('F1', 'F2')",
				tax + "('F-XFR', 'F1', 90, '1700', 0, '+', NULL), ('F-XFR', 'F1', 36, '1710', 36, '+', '1590'), "
						+ "('F-XFR', 'F2', 144, '1700', 0, '+', NULL), ('F-XFR', 'F2', 36, '1710', 36, '+', '1590')");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTCICONF3\""));
		// Worked: bank credit 5126 = 5000 + 126 balances debits 5000 + 90 + 36.
		assertEquals("S01 1200 0 5126|S01 1210 5000 0|S01 1700 90 0|S01 1590 36 0", gl("F1"));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("S01 1200 0 3180|S01 1510 3000 0|S01 1700 144 0|S01 1590 36 0", gl("F2"));
		// Four rows each for F1 and F2, all carrying entity FE1, currency INR and ref type F.
		assertEquals(8L, TestDb.value("SELECT COUNT(*) FROM GLTRACE WHERE FIN_ENTITY = 'FE1' AND CURR_CODE = 'INR' AND REF_TYPE = 'F'"));
	}

	@Test
	void refusesConfirmedUnknownAndUnlinkableTransfers() throws Throwable {
		transfers("0");
		// Each refusal has its own message: already confirmed F1, missing F9, F3 without
		// inter-entity accounts, and F2 without an approver. None of them posts a ledger row.
		TestDb.exec("UPDATE FUNDTRANSFER SET STATUS = 'C' WHERE TRAN_ID = 'F1'");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F1", XTRA).contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F9", XTRA).contains("id=\"VTLCKERR\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F3", XTRA).contains("id=\"VTIERACCT\""));
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", "loginCode=ADMIN").contains("id=\"EMPAPRV\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
	}

	@Test
	void anEdiOptionBatchLoadsTheContraAndStillCommits() throws Throwable {
		// EDI option '2' makes the contra go to EDI_BATCH_LOAD as XML, and F2 is still committed
		// as confirmed.
		transfers("2");
		assertTrue(TestDb.run("FundTransferConf", "confirm", "F2", XTRA).contains("id=\"VTCICONF3\""));
		assertEquals("C", TestDb.value("SELECT STATUS FROM FUNDTRANSFER WHERE TRAN_ID = 'F2'"));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD WHERE OBJ_NAME = 'w_fundtransfer' AND DATA_XML LIKE '%<tran_id><![CDATA[XS0200001]]>%'"));
	}
}
