/*
 * Drives AssetInstallConf.confirm through TestDb over a seeded database and checks the asset
 * register, asset tax, stock, GL trace and confirmation rows it leaves. load seeds the masters and
 * a purchase receipt, and each test adds its own installation header (HDR) and lines (DET), mostly
 * built with lathe and latheLine. run reduces the answer to its message id for comparison, and gl
 * lists one installation's FAINST postings in TRAN_ID order.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssetInstallConfTest {
	/**
	 * Site S02 is where the seeded stock lies.
	 */
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S02~~termId=T1";
	private static final String HDR = "INSERT INTO ASSET_INSTALL (TRAN_ID, TRAN_DATE, TRAN_TYPE, ASSET_CODE, CONFIRMED, SITE_CODE, DESCR, REMARKS, CURR_CODE, ITEM_CODE,"
			+ " EXCH_RATE, EXCH_RATE__INST, INSTALL_CHGS, USE_DATE, CCTR_CODE, ACCT_CODE__INST, GRP_CODE, ASSET_CLASS, ASSET_SOURCE) VALUES ";
	private static final String DET = "INSERT INTO ASSET_INSTALLDET (TRAN_ID, LINE_NO, ASSET_CODE, ITEM_CODE, LOC_CODE, LOT_NO, LOT_SL, QUANTITY, RATE, EXCH_RATE,"
			+ " TAX_AMT, EXCISE_AMT, ORIGINAL_VALUE, TRAN_ID__RCP, LINE_NO__RCP) VALUES ";

	/** Settings, masters, stock (LATHE 5, MOTOR 3, FRAME 1) and a purchase receipt; then the given rows. */
	private static void load(String... rows) throws Exception {
		List<String> sql = new ArrayList<String>(Arrays.asList(
				"INSERT INTO SITE (SITE_CODE, FIN_ENTITY) VALUES ('S01', 'FE1'), ('S02', 'FE1')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'INV_ACCT_FAINST', 'Y'), ('999999', 'FA_METHOD_IT', 'SLM'), ('999999', 'FA_METHOD_CA', 'WDV'), ('999999', 'POST_ON_LINE', 'Y')",
				"INSERT INTO DISPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'EXC_TAX_CODE', 'EXC'), ('999999', 'ASSET_REGISTER_INSTALL_TAXCODE', 'INST')",
				"INSERT INTO ITEM (ITEM_CODE, ITEM_SER, STK_OPT) VALUES ('LATHE', 'FA', 1), ('MOTOR', 'FA', 1), ('FRAME', 'FA', 1), ('CONVEYOR', 'FA', 0)",
				"INSERT INTO STOCK (SITE_CODE, ITEM_CODE, LOC_CODE, LOT_NO, LOT_SL, QUANTITY) VALUES ('S02', 'LATHE', 'STORE', 'L1', 'S1', 5), ('S02', 'MOTOR', 'STORE', 'L1', 'S1', 3), ('S02', 'FRAME', 'STORE', 'L1', 'S1', 1)",
				"INSERT INTO ACCT_DETR (PURPOSE, ITEM_SER, ACCT_CODE, CCTR_CODE) VALUES ('FA', 'FA', '1500', ' ')",
				"INSERT INTO DEPR_ITEMGRP (ITEM_GRP, DEPR_METHOD, PURPOSE, DEPR_TYPE, EFF_FROM, VALID_UPTO, DEPR_PERC) VALUES ('MACH', 'SLM', 'I', 'N', DATE '2026-01-01', DATE '2030-12-31', 10), ('MACH', 'WDV', 'C', 'N', DATE '2026-01-01', DATE '2030-12-31', 15)",
				"INSERT INTO PORCPDET (TRAN_ID, LINE_NO, QUANTITY, ACCT_CODE__DR, CCTR_CODE__DR, DISCOUNT) VALUES ('PR1', '  1', 4, '2100', 'CC1', 0), ('PR2', '  1', 1, '2100', 'CC1', 0), ('PR2', '  2', 1, '2100', 'CC1', 0)",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_CODE, TAX_AMT, RECO_AMOUNT) VALUES ('P-RCP', 'PR1', '  1', 'GST', 360, 0), ('P-RCP', 'PR1', '  1', 'EXC', 40, 0)"));
		// The test's rows go in after the masters, so they can also update or delete seeded rows.
		sql.addAll(Arrays.asList(rows));
		TestDb.fresh(sql.toArray(new String[0]));
	}

	private static String lathe(String tranId, String assetCode) {
		// A P-type header for item LATHE at S02, with install charges of 100 booked to account
		// 4500 and depreciation group MACH.
		return HDR + "('" + tranId + "', DATE '2026-12-10', 'P', '" + assetCode + "', 'N', 'S02', 'Lathe', 'Install lathe', 'INR', 'LATHE', 1, 1, 100, DATE '2026-12-10', 'CC1', '4500', 'MACH', 'PM', 'P')";
	}

	private static String latheLine(String tranId, String assetCode, double qty) {
		// assetCode goes in as a SQL literal, quoted or NULL. The original value is qty times 1000
		// plus 180 tax: 2 units give 2180.
		return DET + "('" + tranId + "', 1, " + assetCode + ", 'LATHE', 'STORE', 'L1', 'S1', " + qty + ", 1000, 1, 180, 0, " + (qty * 1000 + 180) + ", 'PR1', '1')";
	}

	private static String run(String tranId) throws Throwable {
		String answer = TestDb.run("AssetInstallConf", "confirm", tranId, XTRA, "");
		// Assumes the answer has an id attribute followed by a type attribute, and returns the
		// text between them.
		return answer.substring(answer.indexOf("id=\"") + 4, answer.indexOf("\" type"));
	}

	private static String gl(String tranId) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] r : TestDb.rows("SELECT ACCT_CODE, CCTR_CODE, DR_AMT, CR_AMT FROM GLTRACE WHERE REF_SER = 'FAINST' AND REF_ID = '" + tranId + "' ORDER BY TRAN_ID")) {
			s.append(r[0]).append('/').append(r[1]).append(' ').append(((Number) r[2]).doubleValue()).append('/').append(((Number) r[3]).doubleValue()).append(' ');
		}
		return s.toString().trim();
	}

	private static double num(String sql) throws Exception {
		return ((Number) TestDb.value(sql)).doubleValue();
	}

	@Test
	void confirmsRegistersIssuesStockAndPostsBalancedEntries() throws Throwable {
		load(lathe("AI1", "FA1"), latheLine("AI1", "'FA1'", 2));

		assertEquals("VTEDCCONF4", run("AI1"));
		assertEquals(Arrays.asList("LATHE", 2000.0, 180.0, 2280.0, 10.0, "SLM", 15.0, "WDV", "A", "CC1", "AI1", "PR1", "ADMIN"), Arrays.asList(TestDb.rows(
				"SELECT ITEM_CODE, CAST(ORGINAL_VALUE AS DOUBLE), CAST(TAX_AMT AS DOUBLE), CAST(TOTAL_VALUE AS DOUBLE), CAST(DEPR_PERC_1 AS DOUBLE), DEPR_METHOD_1,"
						+ " CAST(DEPR_PERC_2 AS DOUBLE), DEPR_METHOD_2, STATUS, CCTR_CODE, TRAN_ID__ASSETINST, TRAN_ID__CREATE, CHG_USER FROM ASSET_REGISTER WHERE ASSET_CODE = 'FA1'").get(0)));
		// the receipt line's tax spread over 2 of its 4 units; the excise code is left out
		assertEquals("GST 180.0", TestDb.value("SELECT TAX_CODE || ' ' || CAST(TAX_AMT AS DOUBLE) FROM ASSET_TAX WHERE ASSET_CODE = 'FA1'"));
		// The lathe stock drops from 5 to 3.
		assertEquals(3.0, num("SELECT QUANTITY FROM STOCK WHERE ITEM_CODE = 'LATHE'"));
		// The 2280 debited to 1500 equals the 2180 credited to the receipt's account 2100 plus the
		// 100 charges credited to 4500.
		assertEquals("1500/CC1 2280.0/0.0 2100/CC1 0.0/2180.0 4500/CC1 0.0/100.0", gl("AI1"));
		assertEquals("Y", TestDb.value("SELECT CONFIRMED FROM ASSET_INSTALL WHERE TRAN_ID = 'AI1'"));

		// A second confirmation returns VTASST1 and posts nothing more.
		assertEquals("VTASST1", run("AI1"));
		assertEquals(3, TestDb.rows("SELECT * FROM GLTRACE").size());
	}

	@Test
	void severalLinesMakeOneRegisterRowFromTheirTotals() throws Throwable {
		load(HDR + "('AI2', DATE '2026-12-11', 'P', 'FA2', 'N', 'S02', 'Conveyor', 'Conveyor', 'INR', 'CONVEYOR', 1, 1, 0, DATE '2026-12-11', 'CC1', '4500', 'MACH', 'PM', 'P')",
				DET + "('AI2', 1, 'FA2', 'MOTOR', 'STORE', 'L1', 'S1', 1, 500, 1, 0, 0, 500, 'PR2', '1'), ('AI2', 2, 'FA2', 'FRAME', 'STORE', 'L1', 'S1', 1, 700, 1, 0, 0, 700, 'PR2', '2')");

		assertEquals("VTEDCCONF4", run("AI2"));
		// The 500 and 700 lines give one register row of 1200. Stock falls to 2 MOTOR and 0 FRAME,
		// and each line is credited separately.
		assertEquals(1200.0, num("SELECT SUM(ORGINAL_VALUE) FROM ASSET_REGISTER WHERE ASSET_CODE = 'FA2'"));
		assertEquals(1, TestDb.rows("SELECT * FROM ASSET_REGISTER").size());
		assertEquals(2.0, num("SELECT SUM(QUANTITY) FROM STOCK WHERE ITEM_CODE IN ('MOTOR', 'FRAME')"));
		assertEquals("1500/CC1 1200.0/0.0 2100/CC1 0.0/500.0 2100/CC1 0.0/700.0", gl("AI2"));
	}

	@Test
	void eachLinesTaxIsWrittenOnceAndTheChargesAreDebitedOnceAsTheyAreCredited() throws Throwable {
		load(HDR + "('AI10', DATE '2026-12-11', 'P', 'FA10', 'N', 'S02', 'Conveyor', 'Conveyor', 'INR', 'CONVEYOR', 1, 1, 80, DATE '2026-12-11', 'CC1', '4500', 'MACH', 'PM', 'P')",
				DET + "('AI10', 1, 'FA10', 'MOTOR', 'STORE', 'L1', 'S1', 1, 300, 1, 0, 0, 300, 'PR2', '1'), ('AI10', 2, 'FA10', 'FRAME', 'STORE', 'L1', 'S1', 1, 300, 1, 0, 0, 300, 'PR2', '2')",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_CODE, TAX_AMT, RECO_AMOUNT) VALUES ('P-RCP', 'PR2', '  1', 'IGST', 216, 0), ('P-RCP', 'PR2', '  2', 'IGST', 234, 0)",
				lathe("AI11", "FA11"), latheLine("AI11", "'FA11'", 1), "UPDATE ASSET_INSTALL SET CURR_CODE = 'USD', EXCH_RATE = 2 WHERE TRAN_ID = 'AI11'");

		assertEquals("VTEDCCONF4", run("AI10"));
		// Each line's IGST is stored once, giving 216 plus 234 across two rows; the debit of 680
		// is 300 plus 300 plus the 80 charges.
		assertEquals("2 450.0", TestDb.value("SELECT COUNT(*) || ' ' || CAST(SUM(TAX_AMT) AS DOUBLE) FROM ASSET_TAX WHERE ASSET_CODE = 'FA10'"));
		assertEquals("1500/CC1 680.0/0.0 2100/CC1 0.0/300.0 2100/CC1 0.0/300.0 4500/CC1 0.0/80.0", gl("AI10"));
		// 1180 USD at 2 and charges of 100 INR at 1: the debit is 1230 USD, 2460 as in the register
		assertEquals("VTEDCCONF4", run("AI11"));
		assertEquals("1500/CC1 1230.0/0.0 2100/CC1 0.0/1180.0 4500/CC1 0.0/100.0", gl("AI11"));
		assertEquals(2460.0, num("SELECT TOTAL_VALUE FROM ASSET_REGISTER WHERE ASSET_CODE = 'FA11'"));
	}

	@Test
	void octroiAndCommissionTaxCodesAreLeftOutOfTheAssetTax() throws Throwable {
		load(lathe("AI12", "FA12"), latheLine("AI12", "'FA12'", 2),
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'ASSET_REGISTER_OCTROI_TAXCODE', 'OCT'), ('999999', 'ASSET_REGISTER_COMM_TAXCODE', 'COM1,COM2')",
				"INSERT INTO TAXTRAN (TRAN_CODE, TRAN_ID, LINE_NO, TAX_CODE, TAX_AMT, RECO_AMOUNT) VALUES ('P-RCP', 'PR1', '  1', 'OCT', 20, 0), ('P-RCP', 'PR1', '  1', 'COM2', 12, 0)");

		assertEquals("VTEDCCONF4", run("AI12"));
		// OCT and COM2, one entry of the comma-separated list, are left out with EXC, leaving only
		// GST.
		assertEquals("GST 180.0", TestDb.value("SELECT LISTAGG(TAX_CODE || ' ' || CAST(TAX_AMT AS DOUBLE)) FROM ASSET_TAX"));
	}

	@Test
	void installedQuantityIsCheckedAgainstAllEarlierInstallationsOfEachReceiptLine() throws Throwable {
		// Two earlier confirmed installations already used 2 units each of PR3's line of 5.
		load("INSERT INTO PORCPDET (TRAN_ID, LINE_NO, QUANTITY, ACCT_CODE__DR, CCTR_CODE__DR, DISCOUNT) VALUES ('PR3', '  1', 5, '2100', 'CC1', 0)",
				"INSERT INTO ASSET_INSTALL (TRAN_ID, ASSET_CODE, CONFIRMED) VALUES ('OLD1', 'FB1', 'Y'), ('OLD2', 'FB2', 'Y')",
				"INSERT INTO ASSET_INSTALLDET (TRAN_ID, LINE_NO, QUANTITY, TRAN_ID__RCP, LINE_NO__RCP) VALUES ('OLD1', 1, 2, 'PR3', '  1'), ('OLD2', 1, 2, 'PR3', '  1')",
				"INSERT INTO ASSET_REGISTER (ASSET_CODE, SITE_CODE) VALUES ('FB1', 'S02'), ('FB2', 'S02')",
				lathe("AI13", "FA13"), DET + "('AI13', 1, 'FA13', 'LATHE', 'STORE', 'L1', 'S1', 2, 100, 1, 0, 0, 200, 'PR3', '1')",
				HDR + "('AI14', DATE '2026-12-11', 'P', 'FA14', 'N', 'S02', 'Conveyor', 'Conveyor', 'INR', 'CONVEYOR', 1, 1, 0, DATE '2026-12-11', 'CC1', '4500', 'MACH', 'PM', 'P')",
				DET + "('AI14', 1, 'FA14', 'MOTOR', 'STORE', 'L1', 'S1', 1, 500, 1, 0, 0, 500, 'PR3', '1'), ('AI14', 2, 'FA14', 'FRAME', 'STORE', 'L1', 'S1', 1, 700, 1, 0, 0, 700, 'PR2', '2')");

		// 2 + 2 registered and 2 more from the receipt line of 5
		assertEquals("VTPORCPQTY", run("AI13"));
		// 4 + 1 of the receipt line of 5; the second line's receipt line has nothing registered
		assertEquals("VTEDCCONF4", run("AI14"));
	}

	@Test
	void transferredAssetCreditsItsWrittenDownValueAndTheRestToTheAssetAccount() throws Throwable {
		// Type W with source T: transfer AT1 points to FA0, whose written-down value of 600 is
		// credited to the S01-to-S02 FAXFRR account 1590/CC9. The remaining 1000 - 600 = 400 is
		// credited to 1500 and stored as opening depreciation.
		load(HDR + "('AI3', DATE '2026-12-12', 'W', 'FA3', 'N', 'S02', 'Conveyor', 'From S01', 'INR', 'CONVEYOR', 1, 1, 0, DATE '2026-12-12', 'CC1', '4500', 'MACH', 'PM', 'T')",
				DET + "('AI3', 1, 'FA3', 'CONVEYOR', 'STORE', 'L1', 'S1', 1, 1000, 1, 0, 0, 1000, 'AT1', '1')",
				"INSERT INTO ASSET_TRANSFER_DET (TRAN_ID, ASSET_CODE__FROM) VALUES ('AT1', 'FA0')",
				"INSERT INTO ASSET_REGISTER (ASSET_CODE, SITE_CODE, WDV_AMT_2) VALUES ('FA0', 'S01', 600)",
				"INSERT INTO ACCT_DETR_DIST (PURPOSE, SITE_CODE__FR, SITE_CODE, ACCT_CODE, CCTR_CODE) VALUES ('FAXFRR', 'S01', 'S02', '1590', 'CC9')");

		assertEquals("VTEDCCONF4", run("AI3"));
		assertEquals("1500/CC1 1000.0/0.0 1590/CC9 0.0/600.0 1500/CC1 0.0/400.0", gl("AI3"));
		assertEquals(400.0, num("SELECT DEPR_AMT_OP_CO FROM ASSET_REGISTER WHERE ASSET_CODE = 'FA3'"));
	}

	@Test
	void aLineWithoutAssetCodeGetsTheNextAssregCode() throws Throwable {
		// With the transetup key, the generated code S02FA00001 is written to both the header and
		// the line.
		load("INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_STRING) VALUES ('w_asset_register', 'site_code,item_ser')", lathe("AI4", ""), latheLine("AI4", "NULL", 1));

		assertEquals("VTEDCCONF4", run("AI4"));
		assertEquals("S02FA00001 S02FA00001", TestDb.value("SELECT H.ASSET_CODE || ' ' || D.ASSET_CODE FROM ASSET_INSTALL H, ASSET_INSTALLDET D WHERE D.TRAN_ID = H.TRAN_ID"));

		// load rebuilds the database without the transetup row, so numbering fails with VTSEQ.
		load(lathe("AI5", ""), latheLine("AI5", "NULL", 1));
		assertEquals("VTSEQ", run("AI5"));
	}

	@Test
	void brokenRulesAndMissingSettingsStopThePostAndLeaveNothingBehind() throws Throwable {
		load(lathe("AI6", "FA6"), latheLine("AI6", "'FA6'", 9), lathe("AI7", "FA7"), latheLine("AI7", "'FA7'", 1), lathe("AI8", "FA8"), latheLine("AI8", "'FA8'", 1),
				"UPDATE ASSET_INSTALL SET ITEM_CODE = 'NOACCT' WHERE TRAN_ID = 'AI7'");
		// An id with no header returns VTMCONF20, and 9 lathes against a stock of 5 return VTSTK.
		assertEquals("VTMCONF20", run("AI9"));
		assertEquals("VTSTK", run("AI6"));
		// no account is determined for the item: the stock already issued is rolled back
		assertEquals("VTACCTCD1", run("AI7"));
		TestDb.exec("DELETE FROM FINPARM WHERE VAR_NAME = 'POST_ON_LINE'");
		// With POST_ON_LINE removed the answer is VTENVAR1. Once INV_ACCT_FAINST is also removed
		// it becomes VTFINPARM, so that parameter is checked first.
		assertEquals("VTENVAR1", run("AI8"));
		TestDb.exec("DELETE FROM FINPARM WHERE VAR_NAME = 'INV_ACCT_FAINST'");
		assertEquals("VTFINPARM", run("AI8"));

		// After every failed run the lathe stock is back at 5, with no GL trace, no register row
		// and nothing confirmed.
		assertEquals(5.0, num("SELECT QUANTITY FROM STOCK WHERE ITEM_CODE = 'LATHE'"));
		assertTrue(TestDb.rows("SELECT REF_ID FROM GLTRACE UNION ALL SELECT ASSET_CODE FROM ASSET_REGISTER").isEmpty());
		assertEquals(0, TestDb.rows("SELECT * FROM ASSET_INSTALL WHERE CONFIRMED = 'Y'").size());
	}
}
