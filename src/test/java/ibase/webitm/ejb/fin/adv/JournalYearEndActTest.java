/*
 * Calls JournalYearEndAct.actionHandler with a year-end header and checks the closing lines it
 * builds from account balances. Only income and expense accounts with a net balance, at the listed
 * closing sites and within the period range, are expected, each turned into the opposite entry.
 * Missing site tags give their own messages, and an unknown action name returns the text "null".
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JournalYearEndActTest {
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	/**
	 * A null argument drops that tag altogether, which is how the missing-site cases are built;
	 * the account and period ranges cover every loaded balance row except the one past the upper
	 * period.
	 */
	private static String xml(String siteFor, String sitesClose) {
		return "<Root><Detail1><tran_id>JY1</tran_id>" + (siteFor == null ? "" : "<site_code__for>" + siteFor + "</site_code__for>")
				+ "<remarks>YE26</remarks><acct_code__fr>0000</acct_code__fr><acct_code__to>9999</acct_code__to><prd_code__fr>202604</prd_code__fr>"
				+ "<prd_code__to>202703</prd_code__to>" + (sitesClose == null ? "" : "<site_code__close>" + sitesClose + "</site_code__close>") + "</Detail1></Root>";
	}

	@Test
	void closingListsUnbalancedIncomeAndExpenseAccounts() throws Throwable {
		// Categories: 4000 income, 5000/5100 expense, 1000 asset. S03 is not in the closing list,
		// and the 202704 row lies past prd_code__to.
		TestDb.fresh("INSERT INTO ACCTGRP (GROUP_CODE, ACCT_CAT) VALUES ('GI', 'I'), ('GE', 'E'), ('GA', 'A')",
				"INSERT INTO ACCTSGRP (SGROUP_CODE, GROUP_CODE) VALUES ('SI', 'GI'), ('SE', 'GE'), ('SA', 'GA')",
				"INSERT INTO ACCOUNTS (ACCT_CODE, DESCR, SGROUP_CODE) VALUES ('4000', 'Sales', 'SI'), ('5000', 'Rent', 'SE'), ('5100', 'Power', 'SE'), ('1000', 'Cash', 'SA')",
				"INSERT INTO ACCTBAL (SITE_CODE, PRD_CODE, ACCT_CODE, CCTR_CODE, DR_AMT__BASE, CR_AMT__BASE) VALUES ('S01', '202612', '4000', 'C1', 200, 500), "
						+ "('S02', '202612', '4000', 'C1', NULL, 100), ('S01', '202612', '5000', 'C1', 400, 100), ('S01', '202701', '5000', 'C1', 10, 0), "
						+ "('S01', '202612', '5100', 'C1', 50, 50), ('S01', '202612', '1000', 'C1', 900, 0), ('S03', '202612', '5000', 'C1', 70, 0), "
						+ "('S01', '202704', '5000', 'C1', 70, 0)");
		// Worked: 4000 has debits 200 and credits 500 + 100 (the NULL debit counts as nothing), a
		// net credit 400, so it closes with a debit of 400. 5000's 202612 row nets a debit 300 and
		// closes with a credit 300. Its 202701 row gives its own credit of 10. 5100 nets zero and
		// 1000 is an asset, so neither appears: three Details.
		String out = TestDb.run("JournalYearEndAct", "actionHandler", "Closing", xml("S01", "S01,S02"), "0", XTRA);
		// Strips the attribute, CDATA wrappers and line breaks so a run of tags can be matched as
		// one string.
		String flat = out.replaceAll(" isSrvCallOnChg='0'|<!\\[CDATA\\[|\\]\\]>|\\r?\\n", "");
		assertEquals(3, out.split("<Detail>").length - 1);
		assertTrue(flat.contains("<acct_code>4000</acct_code><cctr_code>C1</cctr_code><remarks>YE26</remarks><drcr_flag>D</drcr_flag><amount>400.0</amount><accounts_descr>Sales</accounts_descr>"));
		assertTrue(flat.contains("<acct_code>5000</acct_code><cctr_code>C1</cctr_code><remarks>YE26</remarks><drcr_flag>C</drcr_flag><amount>300.0</amount>"));
		assertTrue(flat.contains("<drcr_flag>C</drcr_flag><amount>10.0</amount>"));
		assertTrue(flat.endsWith("</Root>"));
	}

	@Test
	void closingNeedsTheSitesAndOtherActionsAnswerNull() throws Throwable {
		TestDb.fresh();
		// Missing site_code__for gives VTITEM3; missing site_code__close gives VMNLSITE even with
		// the lower-case action name, and any other action answers "null".
		assertTrue(TestDb.run("JournalYearEndAct", "actionHandler", "Closing", xml(null, "S01"), "0", XTRA).contains("id=\"VTITEM3\""));
		assertTrue(TestDb.run("JournalYearEndAct", "actionHandler", "closing", xml("S01", null), "0", XTRA).contains("id=\"VMNLSITE\""));
		assertEquals("null", TestDb.run("JournalYearEndAct", "actionHandler", "Other", xml("S01", "S01"), "0", XTRA));
	}
}
