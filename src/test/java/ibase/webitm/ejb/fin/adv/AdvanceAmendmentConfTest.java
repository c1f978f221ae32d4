/*
 * Confirms advance amendments through TestDb and checks that the purchase order is written onto
 * the payable and the voucher, and that a failure leaves earlier updates undone.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class AdvanceAmendmentConfTest {
	static String confirm(String id) throws Throwable {
		// Passes the amendment id with loginCode and loginEmpCode in the extra parameters.
		return TestDb.run("AdvanceAmendmentConf", "confirm", id, "loginCode=ADMIN~~loginEmpCode=E001", "");
	}

	@Test
	void copiesThePurchaseOrderOntoPayableAndVoucherInOneTransaction() throws Throwable {
		TestDb.fresh("INSERT INTO ADVANCE_AMD (TRAN_ID, CONFIRMED, VOUCH_NO, PURC_ORDER) VALUES ('AA1', 'N', 'V1', 'PO2'), ('AA2', 'N', 'V3', 'PO7')",
				"INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, PURC_ORDER) VALUES ('P-ADV', 'V1', 'PO1'), ('VOUCH', 'V1', 'PO1'), ('P-ADV', 'V3', 'PO6')",
				"INSERT INTO VOUCHER (TRAN_ID, PURC_ORDER) VALUES ('V1', 'PO1')");

		assertTrue(confirm("AA1").contains("id=\"VTCONSUCF\""));
		// Rows are ordered by ref_no and tran_ser, so only V1's P-ADV payable takes PO2, while its
		// VOUCH payable and V3's stay unchanged.
		assertEquals("PO2 PO1 PO6", TestDb.value("SELECT LISTAGG(PURC_ORDER, ' ') WITHIN GROUP (ORDER BY REF_NO, TRAN_SER) FROM MISC_PAYABLES"));
		assertEquals("PO2", TestDb.value("SELECT PURC_ORDER FROM VOUCHER"));
		// The approver column receives the loginCode ADMIN, not the E001 employee code.
		assertArrayEquals(new Object[] { "Y", LocalDate.now().toString(), "ADMIN" }, TestDb.rows("SELECT CONFIRMED, TO_CHAR(CONF_DATE, 'YYYY-MM-DD'), EMP_CODE__APRV FROM ADVANCE_AMD WHERE TRAN_ID = 'AA1'").get(0));
		// Confirming again returns VTMCONF1, and an unknown id returns VTLCKERR.
		assertTrue(confirm("AA1").contains("id=\"VTMCONF1\""));
		assertTrue(confirm("AA9").contains("id=\"VTLCKERR\""));

		// no voucher V3: the payable already updated is rolled back
		assertTrue(confirm("AA2").contains("id=\"DS000NR\""));
		assertEquals("PO6", TestDb.value("SELECT PURC_ORDER FROM MISC_PAYABLES WHERE REF_NO = 'V3'"));
		assertEquals("N", TestDb.value("SELECT CONFIRMED FROM ADVANCE_AMD WHERE TRAN_ID = 'AA2'"));
	}
}
