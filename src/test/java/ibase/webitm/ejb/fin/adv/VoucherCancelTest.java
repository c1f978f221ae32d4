/*
 * Tests VoucherCancel.actionHandler by running it by name through TestDb, then checking the
 * message id in the returned XML and the rows it leaves; each test first reseeds the tables with
 * TestDb.fresh.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoucherCancelTest {
	private static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001";

	@Test
	void cancelZeroesTheVoucherAndReopensItsReceipt() throws Throwable {
		TestDb.fresh("INSERT INTO VOUCHER (TRAN_ID, VOUCH_TYPE, CONFIRMED, REMARKS, BILL_NO, BILL_AMT, RETENTION_AMT, RND_AMT, TAX_AMT, ADV_AMT, TOT_AMT, NET_AMT, NET_AMT__BC, SUPP_BILL_AMT, TRAN_ID__RCP) VALUES ('V1', 'P', 'N', 'bill', 'SB1', 1180, 5, 1, 180, 100, 1180, 1080, 1080, 1180, 'R1')",
				"INSERT INTO VOUCHADV (TRAN_ID, LINE_NO, ADJ_AMT, TOT_AMT, DIFF_AMT__EXCH, TAX_AMT) VALUES ('V1', 1, 100, 100, 2, 0)", "INSERT INTO VOUCHDET (TRAN_ID, LINE_NO, AMOUNT, TAX_AMT) VALUES ('V1', 1, 600, 108), ('V1', 2, 400, 72)",
				"INSERT INTO VOUCHRCP (TRAN_ID, LINE_NO, VOUCH_AMT, NET_AMT, RCP_AMT, DISC_AMT, TAX_AMT, TAX_ADV_AMT) VALUES ('V1', 1, 1180, 1080, 1180, 3, 180, 9)", "INSERT INTO PORCP (TRAN_ID, VOUCH_CREATED) VALUES ('R1', 'Y')");
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V1", XTRA).contains("id=\"VTSUCCAN\""));
		// Folds the checked fields into one string; before the cancel the eight summed amounts
		// total 4906 and must come back as 0.
		assertEquals("Y|null|0|0|Voucher has been Cancelled", TestDb.value("SELECT CONFIRMED || '|' || COALESCE(BILL_NO, 'null') || '|' || (BILL_AMT + RETENTION_AMT + RND_AMT + TAX_AMT + ADV_AMT + TOT_AMT + NET_AMT + SUPP_BILL_AMT) || '|' || NET_AMT__BC || '|' || REMARKS FROM VOUCHER"));
		// Before the cancel these sums are 1180 (VOUCHDET), 202 (VOUCHADV) and 3632 (VOUCHRCP),
		// 5014 in all.
		assertEquals(0, ((Number) TestDb.value("SELECT (SELECT SUM(AMOUNT + TAX_AMT) FROM VOUCHDET) + (SELECT SUM(ADJ_AMT + TOT_AMT + DIFF_AMT__EXCH) FROM VOUCHADV)"
				+ " + (SELECT SUM(VOUCH_AMT + NET_AMT + RCP_AMT + DISC_AMT + TAX_AMT + TAX_ADV_AMT) FROM VOUCHRCP)")).intValue());
		assertEquals("N", TestDb.value("SELECT VOUCH_CREATED FROM PORCP"));
		// A second run on the now confirmed V1 is refused with VTALCON.
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V1", XTRA).contains("id=\"VTALCON\""));
	}

	@Test
	void refusesWhatItMayNotCancelAndUndoesAMissingReceipt() throws Throwable {
		TestDb.fresh("INSERT INTO VOUCHER (TRAN_ID, VOUCH_TYPE, CONFIRMED, NET_AMT, TRAN_ID__RCP) VALUES ('V2', 'S', 'N', 300, NULL), ('V3', 'P', 'N', 500, 'R9')");
		// Type S is refused with VTINVCTYPE.
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V2", XTRA).contains("id=\"VTINVCTYPE\""));
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V3", "loginCode=ADMIN").contains("id=\"VMEMPORD2\""));
		// V9 has no VOUCHER row.
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V9", XTRA).contains("id=\"VTLCKERR\""));
		// R9 has no PORCP row, so the run answers DS0001 and the next line checks that V3 is still
		// unconfirmed with NET_AMT 500.
		assertTrue(TestDb.run("VoucherCancel", "actionHandler", "V3", XTRA).contains("id=\"DS0001\""));
		assertEquals("N 500", TestDb.value("SELECT CONFIRMED || ' ' || CAST(NET_AMT AS INT) FROM VOUCHER WHERE TRAN_ID = 'V3'"));
	}
}
