/*
 * Runs the AcctAnalPrc process through TestDb with Detail1 form XML and checks the
 * ACCOUNTS_ANALYSIS rows it leaves on the target account.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AcctAnalPrcTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";

	/**
	 * Lists each code with its change user and terminal in code order, so a row that was seeded
	 * and not written by the process shows null/null.
	 */
	private static String codes(String acct) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] r : TestDb.rows("SELECT ANAL_CODE, CHG_USER, CHG_TERM FROM ACCOUNTS_ANALYSIS WHERE ACCT_CODE = '" + acct + "' ORDER BY ANAL_CODE")) {
			s.append(r[0]).append('/').append(r[1]).append('/').append(r[2]).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void copiesSourceAccountCodesTheTargetLacks() throws Throwable {
		TestDb.fresh("INSERT INTO ACCOUNTS_ANALYSIS (ACCT_CODE, ANAL_CODE) VALUES ('1000', 'AN1'), ('1000', 'AN2'), ('2000', 'AN2')");
		String xml = "<Root><Detail1><acct_code__src>1000</acct_code__src><acct_code__tgt>2000</acct_code__tgt></Detail1></Root>";

		assertTrue(TestDb.run("AcctAnalPrc", "process", xml, "", "w_acct_anal", XTRA).contains("id=\"VTSUCC\""));
		// AN2 already on the target is left as seeded, and only AN1 is copied, stamped with ADMIN
		// and T1 from XTRA; a second run finds nothing to copy and returns VTNCOPY.
		assertEquals("AN1/ADMIN/T1 AN2/null/null", codes("2000"));
		assertTrue(TestDb.run("AcctAnalPrc", "process", xml, "", "w_acct_anal", XTRA).contains("id=\"VTNCOPY\""));
		assertEquals(2, TestDb.rows("SELECT * FROM ACCOUNTS_ANALYSIS WHERE ACCT_CODE = '2000'").size());
	}

	@Test
	void withoutSourceCopiesTheCodeRangeBoundsIncluded() throws Throwable {
		TestDb.fresh("INSERT INTO ANALYSIS (ANAL_CODE) VALUES ('AN1'), ('AN2'), ('AN3'), ('AN4')");
		// With an empty source, the codes come from the ANALYSIS master between the from and to
		// codes inclusive, so AN1 and AN4 are not copied.
		String xml = "<Root><Detail1><acct_code__src></acct_code__src><anal_code__fr>AN2</anal_code__fr><anal_code__to>AN3</anal_code__to><acct_code__tgt>3000</acct_code__tgt></Detail1></Root>";

		assertTrue(TestDb.run("AcctAnalPrc", "process", xml, "", "w_acct_anal", XTRA).contains("id=\"VTSUCC\""));
		assertEquals("AN2/ADMIN/T1 AN3/ADMIN/T1", codes("3000"));
	}
}
