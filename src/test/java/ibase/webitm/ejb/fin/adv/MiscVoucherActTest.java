/*
 * Covers three paths: MiscVoucherAct's actionHandler paying a confirmed voucher's outstanding
 * balance, VouchPayAct.actionPay called directly on a connection the test opens and closes, and
 * the Default action that builds a detail row. vouchers sets up site S01, bank B01 with balance
 * account 1200, one wide period, confirmed MV1, unconfirmed MV2 and their payables.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import ibase.system.config.ConnDriver;

class MiscVoucherActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginEmpCode=E001~~loginSiteCode=S01~~termId=T1";

	private static void vouchers() throws Exception {
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, FIN_ENTITY) VALUES ('S01', 'FE1')",
				"INSERT INTO BANK (BANK_CODE, ACCT_CODE__BAL, CCTR_CODE__BAL) VALUES ('B01', '1200', 'CC0')",
				"INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-01-01', DATE '2030-12-31')",
				"INSERT INTO MISC_VOUCHER (TRAN_ID, SITE_CODE, BANK_CODE, PAY_MODE, CONFIRMED) VALUES ('MV1', 'S01', 'B01', 'Q', 'Y'), ('MV2', 'S01', 'B01', 'Q', 'N')",
				"INSERT INTO MISC_PAYABLES (TRAN_SER, REF_NO, SUNDRY_TYPE, SUNDRY_CODE, ACCT_CODE, CCTR_CODE, CURR_CODE, EXCH_RATE, TOT_AMT, ADJ_AMT, HOLD_AMT) VALUES "
						+ "('M-VOUC', 'MV1', 'S', 'SUP1', '2100', 'CC1', 'INR', 1, 1000, 200, 50), ('M-VOUC', 'MV2', 'S', 'SUP1', '2100', 'CC1', 'INR', 1, 500, 0, 0)");
	}

	@Test
	void paysTheOutstandingOnceAndPostsBothSides() throws Throwable {
		vouchers();
		String result = TestDb.run("MiscVoucherAct", "actionHandler", "MV1", XTRA);
		// The outstanding is TOT_AMT - ADJ_AMT - HOLD_AMT = 1000 - 200 - 50 = 750. Payment
		// MPAY00001 is created confirmed for that 750; it debits 2100, credits the bank's 1200 and
		// logs a P entry for B01.
		assertTrue(result.contains("id=\"VTVOUPAY\"") && result.contains("<trace>MPAY00001</trace>"), result);
		Object[] pay = TestDb.rows("SELECT p.CONFIRMED, p.NET_AMT, d.TRAN_SER, d.VOUCH_NO, d.PAY_AMT FROM MISC_PAYMENT p JOIN MISC_PAYDET d ON d.TRAN_ID = p.TRAN_ID").get(0);
		assertEquals("Y|750|M-VOUC|MV1|750", pay[0] + "|" + num(pay[1]) + "|" + pay[2] + "|" + pay[3] + "|" + num(pay[4]));
		assertEquals("2100 750 0|1200 0 750", TestDb.rows("SELECT LISTAGG(ACCT_CODE || ' ' || CAST(DR_AMT AS INT) || ' ' || CAST(CR_AMT AS INT), '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM GLTRACE").get(0)[0]);
		// ADJ_AMT rises to 200 + 750 = 950, which falls short of 1000, so the status is P rather
		// than the A of a fully paid payable.
		assertEquals("950 P", TestDb.value("SELECT CAST(ADJ_AMT AS INT) || ' ' || STATUS FROM MISC_PAYABLES WHERE REF_NO = 'MV1'"));
		assertEquals("P 750 B01", TestDb.value("SELECT TRAN_TYPE || ' ' || CAST(AMOUNT AS INT) || ' ' || BANK_CODE FROM BANKTRAN_LOG"));

		// Paying MV1 again gives VTVOUPAID, the unconfirmed MV2 gives VTVOUNCONF, and the missing
		// MV9 gives VTLCKERR.
		assertTrue(TestDb.run("MiscVoucherAct", "actionHandler", "MV1", XTRA).contains("id=\"VTVOUPAID\""));
		assertTrue(TestDb.run("MiscVoucherAct", "actionHandler", "MV2", XTRA).contains("id=\"VTVOUNCONF\""));
		assertTrue(TestDb.run("MiscVoucherAct", "actionHandler", "MV9", XTRA).contains("id=\"VTLCKERR\""));

		// decimal outstanding paid in full
		TestDb.exec("UPDATE MISC_VOUCHER SET CONFIRMED = 'Y' WHERE TRAN_ID = 'MV2'", "UPDATE MISC_PAYABLES SET TOT_AMT = 387.57, ADJ_AMT = 107.6 WHERE REF_NO = 'MV2'");
		assertTrue(TestDb.run("MiscVoucherAct", "actionHandler", "MV2", XTRA).contains("id=\"VTVOUPAY\""));
		assertEquals("A", TestDb.value("SELECT STATUS FROM MISC_PAYABLES WHERE REF_NO = 'MV2'"));
	}

	@Test
	void aFailedPostingOrAPreviewKeepsNothing() throws Throwable {
		vouchers();
		// With no period, paying MV2 fails with VMPRD1. With the period restored, actionPay with
		// true returns XML whose net_amt is 500. Neither call leaves a payment, a GLTRACE row or a
		// payable adjustment.
		TestDb.exec("UPDATE MISC_VOUCHER SET CONFIRMED = 'Y' WHERE TRAN_ID = 'MV2'", "DELETE FROM PERIOD");
		assertTrue(TestDb.run("MiscVoucherAct", "actionHandler", "MV2", XTRA).contains("id=\"VMPRD1\""));
		TestDb.exec("INSERT INTO PERIOD (CODE, ACCT_PRD, FR_DATE, TO_DATE) VALUES ('202612', '2026', DATE '2026-01-01', DATE '2030-12-31')");
		try (Connection conn = ConnDriver.open()) {
			String xml = new VouchPayAct().actionPay("MV2", XTRA, "M-VOUC", true, conn);
			assertTrue(xml.contains("<net_amt><![CDATA[500"), xml);
		}
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM MISC_PAYMENT"));
		assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM GLTRACE"));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) TestDb.value("SELECT ADJ_AMT FROM MISC_PAYABLES WHERE REF_NO = 'MV2'")));
	}

	@Test
	void defaultRowsComeFromTheTemplateAndTheGrade() throws Throwable {
		// E1 has no salary cost centre, so its row takes account 6100 and CC-EXP from grade G1.
		// Sales person SP1 maps to E2, whose CC-SAL is used instead. The escaped bill_no B&amp;7
		// returns as B&7 inside CDATA, and with detCnt 0 the row is numbered 1.
		TestDb.fresh("INSERT INTO EMPLOYEE (EMP_CODE, CCTR_CODE__SAL, GRADE) VALUES ('E1', NULL, 'G1'), ('E2', 'CC-SAL', 'G1')",
				"INSERT INTO GRADE (GRADE_CODE, ACCT_CODE__EXP, CCTR_CODE__EXP) VALUES ('G1', '6100', 'CC-EXP')", "INSERT INTO SALES_PERS (SALES_PERS, EMP_CODE) VALUES ('SP1', 'E2')");
		String emp = TestDb.run("MiscVoucherAct", "actionHandler", "Default",
				"<Root><Detail1><sundry_type>E</sundry_type><sundry_code>E1</sundry_code><bill_no>B&amp;7</bill_no></Detail1></Root>", "0", "detCnt=0");
		assertTrue(emp.contains("<line_no isSrvCallOnChg='0'><![CDATA[1]]>") && emp.contains("<acct_code isSrvCallOnChg='0'><![CDATA[6100]]>")
				&& emp.contains("<cctr_code isSrvCallOnChg='0'><![CDATA[CC-EXP]]>") && emp.contains("<bill_no isSrvCallOnChg='0'><![CDATA[B&7]]>"), emp);
		String salesPerson = TestDb.run("MiscVoucherAct", "actionHandler", "Default",
				"<Root><Detail1><sundry_type>P</sundry_type><sundry_code>SP1</sundry_code></Detail1></Root>", "0", "detCnt=0");
		assertTrue(salesPerson.contains("<cctr_code isSrvCallOnChg='0'><![CDATA[CC-SAL]]>"), salesPerson);
		// With detCnt 2 no row is built and only an empty Root comes back.
		assertEquals("<?xml version=\"1.0\"?><Root></Root>", TestDb.run("MiscVoucherAct", "actionHandler", "Default", "<Root/>", "0", "detCnt=2"));
	}

	/**
	 * Strips trailing zeros so that a stored 750.00 prints as 750 in the comparison.
	 */
	private static String num(Object value) {
		return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
	}
}
