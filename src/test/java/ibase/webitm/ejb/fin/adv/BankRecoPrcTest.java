/*
 * Tests BankRecoPrc: getData lists a bank's open log rows up to the header's effective date, and
 * process reconciles chosen rows into automatic statement lines. load seeds the key setup for
 * statement ids, a misc payment, a receipt form row and three B01 log rows. row and detail build
 * the Detail2 XML that process reads, and HDR supplies the bank and dates. The tests check
 * statement lines, trace links, log updates and the refusals.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BankRecoPrcTest {
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";
	/**
	 * Dates are DD/MM/YYYY. Tests blank the effective date or swap the bank by text replacement.
	 */
	static final String HDR = "<DocumentRoot><group0><Header0><Detail1><bank_code>B01</bank_code><eff_date>17/12/2026</eff_date>"
			+ "<ref_date>17/12/2026</ref_date></Detail1></Header0></group0></DocumentRoot>";

	/** Bank B01: an open receipt (1000), an open misc payment in USD with no rate (250.5), a reconciled receipt. */
	static void load() throws Exception {
		// Statement line ids BS00001 and BS00002 are built from key string BS. Deleting this row
		// makes process refuse.
		TestDb.fresh("INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_STRING, TRAN_ID_COL, REF_SER) VALUES ('w_bank_statement', 'BS', 'tran_id', 'BSTAT')",
				"INSERT INTO MISC_PAYMENT (TRAN_ID, CURR_CODE, EXCH_RATE) VALUES ('MP01', 'USD', 80)",
				"INSERT INTO RECEIPT_FORM (TRAN_ID__RCP) VALUES ('R001')",
				"INSERT INTO BANKTRAN_LOG (TRAN_ID, TRAN_TYPE, TRAN_DATE, BANK_CODE, SITE_CODE, TRAN_SER, TRAN_NO, REF_NO, AMOUNT, STATUS, AMT_ADJ, EXCH_RATE, CURR_CODE) VALUES "
						+ "('BL1', 'R', DATE '2026-12-01', 'B01', 'S01', 'RCP', 'R001', 'CHQ1', 1000, 'E', 0, 1, 'INR'), "
						+ "('BL2', 'P', DATE '2026-12-02', 'B01', 'S01', 'M-PAY', 'MP01', 'CHQ2', 250.5, 'P', 0, 0, 'USD'), "
						+ "('BL3', 'R', DATE '2026-12-03', 'B01', 'S01', 'RCP', 'R009', 'CHQ3', 300, 'R', 300, 1, 'INR')");
	}

	/**
	 * Adjusted amount is always 0 and the reference is REF plus the log id; the caller supplies
	 * the amount, source series, source number and rate.
	 */
	static String row(String tranId, String amount, String tranSer, String tranNo, String exchRate) {
		return "<Detail2><tran_id>" + tranId + "</tran_id><amount>" + amount + "</amount><amt_adj>0</amt_adj><tran_type>R</tran_type>"
				+ "<bank_code>B01</bank_code><site_code>S01</site_code><tran_ser>" + tranSer + "</tran_ser><tran_no>" + tranNo + "</tran_no>"
				+ "<ref_no>REF" + tranId + "</ref_no><ref_date>01/12/2026</ref_date><ref_mode>Q</ref_mode><remarks>reco</remarks>"
				+ "<exch_rate>" + exchRate + "</exch_rate><curr_code>INR</curr_code><eff_date>17/12/2026</eff_date></Detail2>";
	}

	static String detail(String... rows) {
		return "<DocumentRoot><group0><Header0>" + String.join("", rows) + "</Header0></group0></DocumentRoot>";
	}

	static String reconcileBoth() throws Throwable {
		// BL2 is sent with rate 0, so the rate 80 has to come from MISC_PAYMENT MP01.
		return TestDb.run("BankRecoPrc", "process", HDR, detail(row("BL1", "1000", "RCP", "R001", "1"), row("BL2", "250.5", "M-PAY", "MP01", "0")),
				"w_bank_reco_manual", XTRA);
	}

	@Test
	void processReconcilesSelectedRowsIntoAutoStatementLines() throws Throwable {
		load();
		assertTrue(reconcileBoth().contains("id=\"VTPRC1\""));
		Object[] st = TestDb.rows("SELECT TRAN_ID, AMOUNT, STATUS, AUTO_ENTRY, REF_NO, EFF_DATE FROM BANK_STATEMENT ORDER BY TRAN_ID").get(1);
		assertEquals("BS00002", st[0]);
		assertEquals(0, new BigDecimal("250.5").compareTo((BigDecimal) st[1]));
		// Status R, automatic entry Y, the row's reference and the effective date passed in, not
		// the log date.
		assertEquals("R|Y|REFBL2|2026-12-17", st[2] + "|" + st[3] + "|" + st[4] + "|" + st[5].toString().substring(0, 10));
		assertEquals(2, TestDb.rows("SELECT 1 FROM BANKRECO_TRACE WHERE TRAN_ID__STAT || TRAN_ID__LOG IN ('BS00001BL1', 'BS00002BL2')").size());
		Object[] log = TestDb.rows("SELECT STATUS, AMT_ADJ, CURR_CODE, EXCH_RATE FROM BANKTRAN_LOG WHERE TRAN_ID = 'BL2'").get(0);
		assertEquals("R", log[0]);
		assertEquals(0, new BigDecimal("250.5").compareTo((BigDecimal) log[1]));
		assertEquals("USD", log[2]);
		// a row without a rate takes the rate of its source document
		assertEquals(0, BigDecimal.valueOf(80).compareTo((BigDecimal) log[3]));
		assertEquals(0, BigDecimal.valueOf(80).compareTo((BigDecimal) TestDb.value("SELECT EXCH_RATE FROM BANK_STATEMENT WHERE TRAN_ID = 'BS00002'")));
	}

	@Test
	void processRefusesReconciledRowsAndMissingSetup() throws Throwable {
		load();
		// BL3 is already R. A selection containing it is refused, whether or not it also contains
		// an open row.
		String mixed = detail(row("BL1", "1000", "RCP", "R001", "1"), row("BL3", "300", "RCP", "R009", "1"));
		assertTrue(TestDb.run("BankRecoPrc", "process", HDR, mixed, "w_bank_reco_manual", XTRA).contains("id=\"VTRECON1\""));
		assertTrue(TestDb.run("BankRecoPrc", "process", HDR, detail(row("BL3", "300", "RCP", "R009", "1")), "w_bank_reco_manual", XTRA).contains("id=\"VTRECON1\""));
		// With no key setup, no statement line is written and BL1 stays E.
		TestDb.exec("DELETE FROM TRANSETUP");
		assertTrue(reconcileBoth().contains("id=\"VTSEQ\""));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM BANK_STATEMENT"));
		assertEquals("E", TestDb.value("SELECT STATUS FROM BANKTRAN_LOG WHERE TRAN_ID = 'BL1'"));
	}

	@Test
	void getDataListsTheBanksOpenRowsUpToTheDate() throws Throwable {
		load();
		// BL4 is a fund transfer to B02, BL5 is dated after the header date, and BL6 belongs to
		// B02. Of these, only BL4 should be listed.
		TestDb.exec("INSERT INTO BANK (BANK_CODE, BANK_NAME) VALUES ('B02', 'Second Bank')",
				"INSERT INTO FUNDTRANSFER (TRAN_ID, BANK_CODE__TO) VALUES ('FT1', 'B02')",
				"INSERT INTO BANKTRAN_LOG (TRAN_ID, TRAN_DATE, BANK_CODE, TRAN_SER, TRAN_NO, AMOUNT, STATUS, AMT_ADJ, EXCH_RATE) VALUES "
						+ "('BL4', DATE '2026-12-04', 'B01', 'F-XFR', 'FT1', 500, 'E', 0, 1), ('BL5', DATE '2027-01-04', 'B01', 'RCP', 'R001', 90, 'E', 0, 1), "
						+ "('BL6', DATE '2026-12-04', 'B02', 'RCP', 'R001', 70, 'E', 0, 1)");
		String out = TestDb.run("BankRecoPrc", "getData", HDR, "", "w_bank_reco_manual", XTRA);
		assertEquals("BL1,BL2,BL4", Pattern.compile("<tran_id><!\\[CDATA\\[(\\w+)").matcher(out).results().map(m -> m.group(1)).collect(Collectors.joining(",")));
		// For the fund transfer, the sundry columns carry the destination bank from FUNDTRANSFER
		// and its name from BANK.
		assertTrue(out.contains("<sundry_code><![CDATA[B02]]></sundry_code><sundry_name><![CDATA[Second Bank]]></sundry_name>"));
		assertTrue(out.contains("<tran_date><![CDATA[01/12/2026]]></tran_date>") && out.contains("<eff_date><![CDATA[17/12/2026]]></eff_date>"));
		// BL2's rate is 0, and no value in the listing may render as Infinity.
		assertFalse(out.contains("Infinity"));
		// the scheduled run takes only receipts of a receipt form
		String rcp = TestDb.run("BankRecoPrc", "getData", HDR, "", "w_bank_reco_manual", "Schedule");
		// Splitting on the tag leaves one more piece than there are rows, so exactly one row is
		// listed.
		assertEquals(1, rcp.split("<Detail2>").length - 1);
		assertTrue(TestDb.run("BankRecoPrc", "getData", HDR.replace("17/12/2026</eff", "</eff"), "", "w_bank_reco_manual", XTRA).contains("id=\"VTEMPSTS04\""));
		assertTrue(TestDb.run("BankRecoPrc", "getData", HDR.replace("B01", "B09"), "", "w_bank_reco_manual", XTRA).contains("id=\"VTNOREC2\""));
	}

	@Test
	void rowWithoutRefDateKeepsNoRefDate() throws Throwable {
		load();
		TestDb.exec("UPDATE BANKTRAN_LOG SET REF_DATE = DATE '2026-10-04' WHERE TRAN_ID = 'BL1'");
		String out = TestDb.run("BankRecoPrc", "getData", HDR, "", "w_bank_reco_manual", XTRA);
		// The second, empty value shows that BL2 is listed with no reference date at all.
		assertEquals("04/10/2026,", Pattern.compile("<ref_date><!\\[CDATA\\[([^\\]]*)").matcher(out).results().map(m -> m.group(1)).collect(Collectors.joining(",")));
		assertTrue(TestDb.run("BankRecoPrc", "process", HDR, out, "w_bank_reco_manual", XTRA).contains("id=\"VTPRC1\""));
		// BL2's statement line keeps a null reference date, which NVL shows as '-'.
		assertEquals("04/10/2026,-", TestDb.value("SELECT LISTAGG(NVL(TO_CHAR(REF_DATE, 'DD/MM/YYYY'), '-'), ',') WITHIN GROUP (ORDER BY TRAN_ID) FROM BANK_STATEMENT"));
	}
}
