/*
 * Tests MiscVouchTdsPrc's getData, which lists a TDS voucher's trace rows that still lack
 * TRAN_ID__SER, and process, which stamps such rows with generated numbers. Each number is shared
 * by as many rows as the TDSPRN parameter allows. traces builds the fixture, and detail builds one
 * Detail2 element of the process input.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscVouchTdsPrcTest {
	private static final String XTRA = "loginCode=ADMIN";

	private static void traces() throws Exception {
		// MV1 is the T-type voucher whose traces are read. Remarks come from VOUCHER for VOUCH
		// refs and from MISC_VOUCHER for M-VOUC refs, so MV3, found in neither, shows null. VO7
		// already carries OLD1.
		TestDb.fresh("INSERT INTO MISC_VOUCHER (TRAN_ID, VOUCH_TYPE, SITE_CODE, REMARKS) VALUES ('MV1', 'T', 'S01', 'tds'), ('MV2', 'G', 'S01', 'misc remark')",
				"INSERT INTO VOUCHER (TRAN_ID, REMARKS) VALUES ('VO1', 'voucher remark')",
				"INSERT INTO TAX (TAX_CODE, TAX_GROUP) VALUES ('TDS1', 'G194')",
				"INSERT INTO MISC_VOUCHER_TRACE (TRAN_ID, REF_SER, TRAN_ID__REF, AMOUNT, TAX_CODE, TRAN_DATE, SUNDRY_TYPE, SUNDRY_CODE, TRAN_ID__SER) VALUES ('MV1', 'VOUCH', 'VO1', 120, 'TDS1', DATE '2026-12-01', 'S', 'SUP1', NULL), "
						+ "('MV1', 'M-VOUC', 'MV2', 80, 'TDS1', DATE '2026-12-02', 'S', 'SUP2', NULL), ('MV1', 'M-VOUC', 'MV3', 50, 'TDS1', DATE '2026-12-03', 'S', 'SUP3', NULL), "
						+ "('MV1', 'VOUCH', 'VO7', 10, 'TDS1', DATE '2026-12-03', 'S', 'SUP4', 'OLD1')",
				"INSERT INTO FINPARM (PRD_CODE, VAR_NAME, VAR_VALUE) VALUES ('999999', 'TDSPRN', '2')",
				"INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_STRING) VALUES ('w_misc_voucher_trace', 'T,site_code')");
	}

	private static String detail(String ref, String party) {
		return "<Detail2><tran_id>MV1</tran_id><ref_ser>X</ref_ser><tran_id__ref>" + ref + "</tran_id__ref><tax_code>TDS1</tax_code><tax_group>G194</tax_group>"
				+ "<tran_date>2026-12-01</tran_date><sundry_type>S</sundry_type><sundry_code>" + party + "</sundry_code></Detail2>";
	}

	@Test
	void listsPendingRowsAndStampsThemInGroupsOfTdsprn() throws Throwable {
		traces();
		// Three lines, not four: VO7 is left out because it is already stamped.
		String[] lines = TestDb.run("MiscVouchTdsPrc", "getData", "<Root><Detail1><tran_id>MV1</tran_id></Detail1></Root>", "<Root/>", "w", XTRA).split("\n");
		assertEquals(3, lines.length);
		// The date column, plus any time text after it, is removed before comparing, so the check
		// does not depend on how the date is formatted.
		assertEquals("MV1|VOUCH|VO1|120|TDS1|S|SUP1|null|voucher remark|G194", lines[0].replaceAll("\t2026-12-01[^\t]*", "").replace('\t', '|'));
		assertTrue(lines[1].endsWith("\tmisc remark\tG194") && lines[2].endsWith("\tnull\tG194"), lines[1] + lines[2]);

		// Unstamped rows get REF_SER X, matching the ref_ser that detail sends.
		TestDb.exec("UPDATE MISC_VOUCHER_TRACE SET REF_SER = 'X' WHERE TRAN_ID__SER IS NULL");
		String ok = TestDb.run("MiscVouchTdsPrc", "process", "<Root/>", "<Root>" + detail("VO1", "SUP1") + detail("MV2", "SUP2") + detail("MV3", "SUP3") + "</Root>", "w", XTRA);
		assertTrue(ok.contains("id=\"VTSUCC\""), ok);
		// With TDSPRN 2, VO1 and MV2 share TS0100001 and MV3 starts TS0100002, while VO7 keeps
		// OLD1.
		assertEquals("MV2 TS0100001|MV3 TS0100002|VO1 TS0100001|VO7 OLD1",
				TestDb.value("SELECT LISTAGG(TRAN_ID__REF || ' ' || TRAN_ID__SER, '|') WITHIN GROUP (ORDER BY TRAN_ID__REF) FROM MISC_VOUCHER_TRACE"));
		// Every row is now stamped, so getData finds nothing and gives VTNOREC.
		assertTrue(TestDb.run("MiscVouchTdsPrc", "getData", "<Root><tran_id>MV1</tran_id></Root>", "<Root/>", "w", XTRA).contains("id=\"VTNOREC\""));

		// an empty element reads as blank
		TestDb.exec("UPDATE MISC_VOUCHER_TRACE SET TRAN_ID__SER = NULL WHERE TRAN_ID__REF = 'VO1'");
		ok = TestDb.run("MiscVouchTdsPrc", "process", "<Root/>", "<Root>" + detail("VO1", "SUP1").replace(">G194<", "><") + "</Root>", "w", XTRA);
		assertTrue(ok.contains("id=\"VTSUCC\""), ok);
	}

	@Test
	void refusesOtherVoucherTypesAndAMissingTdsprn() throws Throwable {
		traces();
		TestDb.exec("INSERT INTO MISC_VOUCHER_TRACE (TRAN_ID, REF_SER, TRAN_ID__REF, AMOUNT, TAX_CODE, TRAN_DATE, SUNDRY_TYPE, SUNDRY_CODE, TRAN_ID__SER) VALUES ('MV2', 'X', 'VO1', 5, 'TDS1', DATE '2026-12-01', 'S', 'SUP1', NULL)");
		// MV2 is of type G, so its trace is refused with VTVOUCH3.
		assertTrue(TestDb.run("MiscVouchTdsPrc", "getData", "<Root><tran_id>MV2</tran_id></Root>", "<Root/>", "w", XTRA).contains("id=\"VTVOUCH3\""));
		TestDb.exec("DELETE FROM FINPARM", "UPDATE MISC_VOUCHER_TRACE SET REF_SER = 'X'");
		// Without FINPARM, process returns the TDSPRN error and stamps nothing; only VO7's OLD1
		// remains.
		assertTrue(TestDb.run("MiscVouchTdsPrc", "process", "<Root/>", "<Root>" + detail("VO1", "SUP1") + "</Root>", "w", XTRA).contains("id=\"TDSPRN\""));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM MISC_VOUCHER_TRACE WHERE TRAN_ID__SER IS NOT NULL"));
	}
}
