/*
 * Runs the three e-invoice generation jobs (sales invoices, debit/credit notes, misc debit/credit
 * notes) against freshly loaded tables and checks both the XML message each run returns and the
 * rows it leaves behind. load() gives every test the same site, two customers (C2 without a tax
 * registration), three source documents and four pending E_INVOICE rows pointing at them.
 * TestDb.run calls the named action with a document id and the login string. TestDb.value reads
 * back the resulting PROC_STAT, IRN or error text.
 */
package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The three e-invoice jobs, through the portal stand-in. */
class EinvoiceGenActTest {
	/**
	 * Login context handed to every job as key=value pairs split by ~~; its site matches the site
	 * of every loaded document.
	 */
	private static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01";

	/**
	 * Reloading before each test keeps PROC_STAT changes and E_INVOICE_UPDATE rows from one test
	 * out of the next.
	 */
	@BeforeEach
	void load() throws Exception {
		// E1 to E4 all start at PROC_STAT 'N'; their second value is the series ('S-INV',
		// 'CRNRCP', 'MDRCRD') that decides which job picks the row up.
		TestDb.fresh("INSERT INTO SITE (SITE_CODE, DESCR, TAX_REG) VALUES ('S01', 'Works', '27AAPFU0939F1ZV')",
				"INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME, TAX_REG) VALUES ('C1', 'Acme', '29AAGCB7383J1Z4')",
				"INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME, TAX_REG) VALUES ('C2', 'No GSTIN', NULL)",
				"INSERT INTO INVOICE (INVOICE_ID, TRAN_DATE, SITE_CODE, CUST_CODE, NET_AMT, TAX_AMT) VALUES ('INV1', DATE '2026-12-10', 'S01', 'C1', 11800, 1800)",
				"INSERT INTO INVOICE (INVOICE_ID, TRAN_DATE, SITE_CODE, CUST_CODE, NET_AMT, TAX_AMT) VALUES ('INV2', DATE '2026-12-11', 'S01', 'C2', 5900, 900)",
				"INSERT INTO DRCR_RCP VALUES ('CR1', 'CRNRCP', DATE '2026-12-13', 'S01', 'C1', 'C', 1180, 180)",
				"INSERT INTO MISC_DRCR_RCP VALUES ('MD1', 'MDRCRD', DATE '2026-12-15', 'S01', 'C1', 'D', 2360, 360)",
				"INSERT INTO E_INVOICE VALUES ('E1', 'S-INV', 'INV1', 'S01', 'N', 'Y')",
				"INSERT INTO E_INVOICE VALUES ('E2', 'S-INV', 'INV2', 'S01', 'N', 'Y')",
				"INSERT INTO E_INVOICE VALUES ('E3', 'CRNRCP', 'CR1', 'S01', 'N', 'Y')",
				"INSERT INTO E_INVOICE VALUES ('E4', 'MDRCRD', 'MD1', 'S01', 'N', 'Y')");
	}

	/**
	 * Reads the IRN of the registered (REG_STAT '1') update row for one e-invoice row; tranId is
	 * pasted into the SQL text, so it must hold no quote.
	 */
	private static String irn(String tranId) throws Exception {
		return (String) TestDb.value("SELECT IRN FROM E_INVOICE_UPDATE WHERE REG_STAT = '1' AND TRAN_ID = '" + tranId + "'");
	}

	@Test
	void salesInvoiceGetsAnIrnComputedFromTheDocument() throws Throwable {
		assertTrue(TestDb.run("EinvoiceGenAct", "actionEinvoiceGen", "INV1", XTRA).contains("id=\"EINVGENSUC\""));
		// Only the length of 64 is checked, since the IRN is computed from the document rather
		// than fixed.
		assertEquals(64, irn("E1").length());
		assertEquals("S", TestDb.value("SELECT PROC_STAT FROM E_INVOICE WHERE TRAN_ID = 'E1'"));
	}

	@Test
	void debitCreditAndMiscNotesGetDistinctIrns() throws Throwable {
		assertTrue(TestDb.run("DrCrEinvoiceGenAct", "actionEinvoiceGen", "CR1", XTRA).contains("id=\"EINVGENSUC\""));
		assertTrue(TestDb.run("MiscDrCrEinvoiceGenAct", "actionEinvoiceGen", "MD1", XTRA).contains("id=\"EINVGENSUC\""));
		// Each call re-queries the table; the two notes must each have an IRN and they must
		// differ.
		assertTrue(irn("E3") != null && irn("E4") != null && !irn("E3").equals(irn("E4")));
	}

	@Test
	void debitAndCreditNoteJobsPushOnlyTheirOwnSeries() throws Throwable {
		// E3 and E4 are relabelled as sales-invoice rows while E5 and E6 take the note series for
		// the same documents, so the jobs must choose rows by series: E3/E4 stay 'N' and only
		// E5/E6 become 'S'.
		TestDb.exec("UPDATE E_INVOICE SET REF_SER = 'S-INV' WHERE TRAN_ID IN ('E3', 'E4')",
				"INSERT INTO E_INVOICE VALUES ('E5', 'CRNRCP', 'CR1', 'S01', 'N', 'Y'), ('E6', 'MDRCRD', 'MD1', 'S01', 'N', 'Y')");
		String dr = TestDb.run("DrCrEinvoiceGenAct", "actionEinvoiceGen", "CR1", XTRA);
		String misc = TestDb.run("MiscDrCrEinvoiceGenAct", "actionEinvoiceGen", "MD1", XTRA);
		assertEquals("E3 N|E4 N|E5 S|E6 S", TestDb.value("SELECT LISTAGG(TRAN_ID || ' ' || PROC_STAT, '|') WITHIN GROUP (ORDER BY TRAN_ID) FROM E_INVOICE WHERE TRAN_ID > 'E2'"));
		assertTrue(dr.contains("id=\"EINVGENSUC\"") && misc.contains("id=\"EINVGENSUC\""));
	}

	@Test
	void missingBuyerGstinIsRejectedAndTheErrorRecorded() throws Throwable {
		// INV2 belongs to C2, whose TAX_REG is NULL, so the job rejects it, marks E2 'R' and
		// stores a message naming the buyer GSTIN.
		assertTrue(TestDb.run("EinvoiceGenAct", "actionEinvoiceGen", "INV2", XTRA).contains("id=\"EINVGENREJ\""));
		assertEquals("R", TestDb.value("SELECT PROC_STAT FROM E_INVOICE WHERE TRAN_ID = 'E2'"));
		assertTrue(((String) TestDb.value("SELECT ERR_MSG FROM E_INVOICE_UPDATE WHERE TRAN_ID = 'E2'")).contains("buyer GSTIN"));
	}

	@Test
	void documentWithAnIrnIsNotPushedAgain() throws Throwable {
		// An update row with REG_STAT '1' already exists for E1, so the job returns an empty
		// string and adds no second update row.
		TestDb.exec("INSERT INTO E_INVOICE_UPDATE (TRAN_ID, REF_SER, REF_ID, REG_STAT, IRN) VALUES ('E1', 'S-INV', 'INV1', '1', 'OLD')");
		assertEquals("", TestDb.run("EinvoiceGenAct", "actionEinvoiceGen", "INV1", XTRA));
		assertEquals(1L, TestDb.value("SELECT COUNT(*) FROM E_INVOICE_UPDATE"));
	}

	@Test
	void unknownOrMissingDocumentsGiveTheirMessages() throws Throwable {
		// NOPE matches no E_INVOICE row and gives NOEINVOICE; after INV1 is deleted, E1 points at
		// nothing, which gives NULLJSON with a trace naming series and id.
		assertTrue(TestDb.run("EinvoiceGenAct", "actionEinvoiceGen", "NOPE", XTRA).contains("id=\"NOEINVOICE\""));
		TestDb.exec("DELETE FROM INVOICE WHERE INVOICE_ID = 'INV1'");
		String result = TestDb.run("EinvoiceGenAct", "actionEinvoiceGen", "INV1", XTRA);
		assertTrue(result.contains("id=\"NULLJSON\"") && result.contains("<trace> following data is incorrect: no document S-INV/INV1"));
	}
}
