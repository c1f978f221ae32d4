/*
 * Tests FinCommon's posting helpers and StockUpdate.updateStock against a database that
 * TestDb.fresh rebuilds for each case, seeded with the given insert statements. Each test opens
 * its own ConnDriver connection, calls the helpers, and commits before querying through TestDb.
 * The FinCommon posting calls return an empty string on success and a message with an id attribute
 * on failure, which the assertions match with contains.
 */
package ibase.webitm.ejb.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import ibase.system.config.ConnDriver;
import ibase.webitm.ejb.dis.StockUpdate;
import ibase.webitm.ejb.fin.adv.TestDb;

class FinCommonTest {
	private final FinCommon finCommon = new FinCommon();
	/**
	 * A fixed posting day that lies inside the period seeded by the sundry balance and credit
	 * limit tests.
	 */
	private static final Timestamp DAY = Timestamp.valueOf("2026-12-10 00:00:00");

	/**
	 * Builds one posting for bank B01 at site S01 in USD under reference M-PAY/MP1; the GL trace
	 * and sundry balance calls in these tests both take this same map.
	 */
	private static HashMap<String, Object> entry(String acct, double dr, double cr, double rate) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("tran_date", DAY);
		map.put("site_code", "S01");
		map.put("sundry_type", "B");
		map.put("sundry_code", "B01");
		map.put("acct_code", acct);
		map.put("cctr_code", "");
		map.put("curr_code", "USD");
		map.put("exch_rate", rate);
		map.put("dr_amt", dr);
		map.put("cr_amt", cr);
		map.put("ref_ser", "M-PAY");
		map.put("ref_id", "MP1");
		return map;
	}

	private static void assertAmount(double expected, Object actual) {
		// Compares with compareTo, so 800 and 800.00 count as equal; the stored value must come
		// back as a BigDecimal.
		assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
	}

	@Test
	void ledgerEntriesMustBalanceInBaseCurrency() throws Exception {
		TestDb.fresh();
		try (Connection conn = ConnDriver.open()) {
			// A debit of 10 at a rate of 80 is 800 in base currency, which the 800 credit at rate
			// 1 balances.
			assertEquals("", finCommon.glTraceUpdate(entry("EXP", 10, 0, 80), conn));
			assertEquals("", finCommon.glTraceUpdate(entry("BNK", 0, 800, 1), conn));
			// A zero-amount entry with an empty account is accepted but stores no row, since the
			// final count of 3 covers only EXP 10, BNK 800 and EXP 0.5.
			assertEquals("", finCommon.glTraceUpdate(entry("", 0, 0, 1), conn));
			assertEquals("", finCommon.checkGlTranDrCr("M-PAY", "MP1", conn));

			// A blank account carrying an amount is refused with VTGLACCT and stores nothing.
			assertTrue(finCommon.glTraceUpdate(entry(" ", 5, 0, 1), conn).contains("id=\"VTGLACCT\""));
			assertEquals("", finCommon.glTraceUpdate(entry("EXP", 0.5, 0, 1), conn));
			// The extra 0.5 debit leaves MP1 unbalanced; a reference with no rows passes the
			// check.
			assertTrue(finCommon.checkGlTranDrCr("M-PAY", "MP1", conn).contains("id=\"VTGLDRCR\""));
			assertEquals("", finCommon.checkGlTranDrCr("M-PAY", "OTHER", conn));
			conn.commit();
		}
		assertEquals(3L, ((Number) TestDb.value("SELECT COUNT(*) FROM GLTRACE")).longValue());
		assertAmount(800, TestDb.value("SELECT DR_AMT__BASE FROM GLTRACE WHERE ACCT_CODE = 'EXP' AND DR_AMT = 10"));
	}

	@Test
	void sundryBalanceAccumulatesInPeriodAndYearRows() throws Exception {
		TestDb.fresh("INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')");
		try (Connection conn = ConnDriver.open()) {
			// A credit of 100 at rate 2 is 200 in base currency, and the second posting's debit of
			// 30 is 60.
			assertEquals("", finCommon.gbf_sundrybal_upd(entry("BNK", 0, 100, 2), conn));
			HashMap<String, Object> second = entry("BNK", 30, 0, 2);
			// A time late on the period's last day still falls inside it; the first moment of the
			// next day finds no period and returns VMPRD1.
			second.put("tran_date", Timestamp.valueOf("2026-12-31 15:30:00"));
			assertEquals("", finCommon.gbf_sundrybal_upd(second, conn));
			second.put("tran_date", Timestamp.valueOf("2027-01-01 00:00:00"));
			assertTrue(finCommon.gbf_sundrybal_upd(second, conn).contains("id=\"VMPRD1\""));
			conn.commit();
		}
		// Each posting adds to both the period row and the year row under prd_code zzzzzz, which
		// are the only two rows.
		for (String prd : new String[] { "202612", "zzzzzz" }) {
			Object[] row = TestDb.rows("SELECT DR_AMT, CR_AMT, DR_AMT__BASE, CR_AMT__BASE FROM SUNDRYBAL WHERE ACCT_PRD = '2026' AND PRD_CODE = '" + prd
					+ "' AND SUNDRY_TYPE = 'B' AND SUNDRY_CODE = 'B01'").get(0);
			assertAmount(30, row[0]);
			assertAmount(100, row[1]);
			assertAmount(60, row[2]);
			assertAmount(200, row[3]);
		}
		assertEquals(2L, ((Number) TestDb.value("SELECT COUNT(*) FROM SUNDRYBAL")).longValue());
	}

	@Test
	void bankLogRowIsWrittenAndFoundByDocument() throws Exception {
		TestDb.fresh();
		HashMap<String, Object> log = new HashMap<String, Object>();
		log.put("tran_date", DAY);
		log.put("tran_ser", "M-PAY");
		log.put("tran_no", "MP1");
		log.put("bank_code", "B01");
		log.put("site_code", "S01");
		log.put("tran_type", "P");
		log.put("amount", 1250.75);
		log.put("ref_mode", "Q");
		try (Connection conn = ConnDriver.open()) {
			// The user comes from loginCode in the extra parameters and is stored as chg_user.
			assertEquals("", finCommon.bankTranLogUpdate(log, "loginCode=ADMIN~~termId=T1", conn));
			conn.commit();
		}
		// The new row starts with status E and nothing adjusted, and FN_GETBANKTRANID finds its
		// tran_id from the site, series and document number.
		Object[] row = TestDb.rows("SELECT TRAN_ID, STATUS, AMT_ADJ, AMOUNT, TRAN_TYPE, CHG_USER, FN_GETBANKTRANID('S01', 'M-PAY', 'MP1') FROM BANKTRAN_LOG").get(0);
		assertEquals("E", row[1]);
		assertAmount(0, row[2]);
		assertAmount(1250.75, row[3]);
		assertEquals("P", row[4]);
		assertEquals("ADMIN", row[5]);
		assertEquals(row[0], row[6]);
	}

	@Test
	void paymentStopsWhenBankBalanceFallsBelowCreditLimit() throws Exception {
		TestDb.fresh("INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-12-01', DATE '2026-12-31')",
				"INSERT INTO BANK (BANK_CODE, CR_LIMIT) VALUES ('B01', 100)");
		try (Connection conn = ConnDriver.open()) {
			assertEquals("", finCommon.gbf_sundrybal_upd(entry("BNK", 500, 0, 1), conn));
			assertEquals("", finCommon.gbfBalChk("B01", "S01", DAY, 600, conn));
			assertTrue(finCommon.gbfBalChk("B01", "S01", DAY, 600.01, conn).contains("id=\"VTBKLMIT\""));
			assertTrue(finCommon.gbfBalChk("B02", "S01", DAY, 1, conn).contains("id=\"VMBANK0\""));
		}
	}

	@Test
	void stockIssueNeedsStockAndReceiptCreatesTheRow() throws Exception {
		TestDb.fresh("INSERT INTO STOCK (SITE_CODE, ITEM_CODE, LOC_CODE, LOT_NO, LOT_SL, QUANTITY) VALUES ('S01', 'IT1', 'L1', 'LT', '1', 10)");
		HashMap<String, Object> move = new HashMap<String, Object>();
		move.put("site_code", "S01");
		move.put("item_code", "IT1");
		move.put("loc_code", "L1");
		move.put("lot_no", "LT");
		move.put("lot_sl", "1");
		move.put("tran_type", "ID");
		move.put("quantity", 4.0);
		StockUpdate stock = new StockUpdate();
		try (Connection conn = ConnDriver.open()) {
			// Issuing 4 of 10 leaves 6; issuing 6.5 of those 6 returns VTSTK and changes nothing.
			assertEquals("", stock.updateStock(move, "loginCode=ADMIN", conn));
			move.put("quantity", 6.5);
			assertEquals("VTSTK", stock.updateStock(move, "loginCode=ADMIN", conn));
			move.put("tran_type", "R");
			move.put("loc_code", "L2");
			move.put("rate", 12.5);
			// A receipt at a location with no stock row creates it with the received quantity.
			assertEquals("", stock.updateStock(move, "loginCode=ADMIN", conn));
			conn.commit();
		}
		assertAmount(6, TestDb.value("SELECT QUANTITY FROM STOCK WHERE LOC_CODE = 'L1'"));
		assertAmount(6.5, TestDb.value("SELECT QUANTITY FROM STOCK WHERE LOC_CODE = 'L2'"));
	}

	@Test
	void finparmFallsBackTo999999AndReportsMissingVariable() throws Exception {
		TestDb.fresh("INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'POST_ON_LINE', 'Y ')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('202612', 'POST_ON_LINE', 'N')");
		try (Connection conn = ConnDriver.open()) {
			// The stored value is trimmed, so Y followed by a space reads as Y. A period's own row
			// is used when it exists, and a variable with no row returns NULLFOUND.
			assertEquals("Y", finCommon.getFinparams("999999", "POST_ON_LINE", conn));
			assertEquals("N", finCommon.getFinparams("202612", "POST_ON_LINE", conn));
			assertEquals("NULLFOUND", finCommon.getFinparams("999999", "IGNORE_WARNINGS", conn));
		}
	}
}
