/*
 * Checks supplier bank confirmation, keyed as supplier:bank:effective date. Confirming a later row
 * moves its start to today, marks it confirmed, active and C, and records the login employee as
 * approver. It also ends the earlier active row of the same supplier and bank on the day before.
 * row reads the first matching row as formatted dates and flags. The second test covers invalid
 * dates, an unknown key and the rollback when the earlier row cannot close.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class SupplierBankConfTest {
	/**
	 * loginEmpCode E001 is the value that ends up in EMP_CODE__APRV.
	 */
	static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001";
	static final String ROW = "INSERT INTO SUPPLIER_BANK (SUPP_CODE, BANK_CODE__BEN, EFF_FROM, VALID_UPTO, CONFIRMED, ACTIVE_YN, WF_STATUS) VALUES ";
	/**
	 * Today in the key's dd/MM/yyyy format, used to match a row whose start was moved to today.
	 */
	static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

	static Object[] row(String where) throws Exception {
		// TO_CHAR turns the dates into yyyy-MM-dd strings, so rows compare directly with
		// LocalDate.toString().
		return TestDb.rows("SELECT TO_CHAR(EFF_FROM, 'YYYY-MM-DD'), TO_CHAR(VALID_UPTO, 'YYYY-MM-DD'), CONFIRMED, ACTIVE_YN, WF_STATUS, EMP_CODE__APRV FROM SUPPLIER_BANK WHERE " + where).get(0);
	}

	@Test
	void confirmsFromTodayAndClosesTheEarlierRowThenRefusesAgain() throws Throwable {
		TestDb.fresh(ROW + "('S1', 'B1', DATE '2026-01-01', DATE '2099-06-30', 'Y', 'Y', 'C')", ROW + "('S1', 'B1', DATE '2026-12-01', DATE '2099-12-31', 'N', 'N', 'S')",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, EDI_OPTION) VALUES ('w_supplier_bank', 1)");

		assertTrue(TestDb.run("SupplierBankConf", "confirm", "S1:B1:01/12/2026", XTRA, "").contains("id=\"VTCONSUCF\""));
		String today = LocalDate.now().toString();
		// The confirmed row now starts today; the earlier row ends yesterday, becomes inactive and
		// has no approver.
		assertArrayEquals(new Object[] { today, "2099-12-31", "Y", "Y", "C", "E001" }, row("VALID_UPTO = DATE '2099-12-31'"));
		assertArrayEquals(new Object[] { "2026-01-01", LocalDate.now().minusDays(1).toString(), "Y", "N", "C", null }, row("EFF_FROM = DATE '2026-01-01'"));

		// TRANSETUP gives w_supplier_bank EDI_OPTION 1, and exactly one EDI_BATCH_LOAD row is
		// written for it.
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM EDI_BATCH_LOAD WHERE OBJ_NAME = 'w_supplier_bank'"));
		// The row now starts today and is already confirmed, so confirming it again returns
		// VTINVCONF2.
		assertTrue(TestDb.run("SupplierBankConf", "confirm", "S1:B1:" + TODAY, XTRA, "").contains("id=\"VTINVCONF2\""));
	}

	@Test
	void refusesBadDatesAndRollsBackWhenTheEarlierRowCannotClose() throws Throwable {
		TestDb.fresh(ROW + "('S2', 'B2', DATE '2027-02-01', DATE '2027-01-31', 'N', 'N', 'S')",
				ROW + "('S3', 'B3', CURRENT_DATE, DATE '2099-06-30', 'Y', 'Y', 'C')", ROW + "('S3', 'B3', DATE '2026-12-01', DATE '2099-12-31', 'N', 'N', 'S')");

		// S2 starts after its own VALID_UPTO, so the confirm answers VMSDLTED.
		assertTrue(TestDb.run("SupplierBankConf", "confirm", "S2:B2:01/02/2027", XTRA, "").contains("id=\"VMSDLTED\""));
		// No row exists for S9 and B9, which gives VTMCONF20.
		assertTrue(TestDb.run("SupplierBankConf", "confirm", "S9:B9:01/02/2027", XTRA, "").contains("id=\"VTMCONF20\""));
		assertArrayEquals(new Object[] { "N", "N" }, TestDb.rows("SELECT CONFIRMED, ACTIVE_YN FROM SUPPLIER_BANK WHERE SUPP_CODE = 'S2'").get(0));

		// closing the row that starts today would end it yesterday: the confirmation is undone
		assertTrue(TestDb.run("SupplierBankConf", "confirm", "S3:B3:01/12/2026", XTRA, "").contains("id=\"VTINVPREDT\""));
		// The later S3 row is back to its stored start date, unconfirmed, inactive and at S, with
		// no approver.
		assertArrayEquals(new Object[] { "2026-12-01", "2099-12-31", "N", "N", "S", null }, row("VALID_UPTO = DATE '2099-12-31'"));
	}
}
