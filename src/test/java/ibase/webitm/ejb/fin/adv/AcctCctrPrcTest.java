/*
 * Runs the AcctCctrPrc process through TestDb with Detail1 form XML and checks which ACCOUNTS_CCTR
 * rows end up on the target account.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AcctCctrPrcTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";

	/**
	 * Joins each cost centre with its change user and terminal; a row the process did not write
	 * shows null/null.
	 */
	private static String codes(String acct) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object[] r : TestDb.rows("SELECT CCTR_CODE, CHG_USER, CHG_TERM FROM ACCOUNTS_CCTR WHERE ACCT_CODE = '" + acct + "' ORDER BY CCTR_CODE")) {
			s.append(r[0]).append('/').append(r[1]).append('/').append(r[2]).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void copiesSourceAccountCodesTheTargetLacks() throws Throwable {
		TestDb.fresh("INSERT INTO ACCOUNTS_CCTR (ACCT_CODE, CCTR_CODE) VALUES ('1000', 'C1'), ('1000', 'C2'), ('2000', 'C2')");
		String xml = "<Root><Detail1><acct_code__src>1000</acct_code__src><acct_code__tgt>2000</acct_code__tgt></Detail1></Root>";

		assertTrue(TestDb.run("AcctCctrPrc", "process", xml, "", "w_acct_cctr", XTRA).contains("id=\"VTSUCC\""));
		// C2 already on 2000 is left as seeded, and C1 is copied with the user and terminal from
		// XTRA; running again returns VTNCOPY and adds no row.
		assertEquals("C1/ADMIN/T1 C2/null/null", codes("2000"));
		assertTrue(TestDb.run("AcctCctrPrc", "process", xml, "", "w_acct_cctr", XTRA).contains("id=\"VTNCOPY\""));
		assertEquals(2, TestDb.rows("SELECT * FROM ACCOUNTS_CCTR WHERE ACCT_CODE = '2000'").size());
	}

	@Test
	void withoutSourceCopiesTheCodeRangeBoundsIncluded() throws Throwable {
		TestDb.fresh("INSERT INTO COSTCTR (CCTR_CODE) VALUES ('C1'), ('C2'), ('C3'), ('C4')");
		// Without a source account, the cost centres come from the COSTCTR master between C2 and
		// C3 inclusive.
		String xml = "<Root><Detail1><acct_code__src></acct_code__src><cctr_code__fr>C2</cctr_code__fr><cctr_code__to>C3</cctr_code__to><acct_code__tgt>3000</acct_code__tgt></Detail1></Root>";

		assertTrue(TestDb.run("AcctCctrPrc", "process", xml, "", "w_acct_cctr", XTRA).contains("id=\"VTSUCC\""));
		assertEquals("C2/ADMIN/T1 C3/ADMIN/T1", codes("3000"));
	}
}
