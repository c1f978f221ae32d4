package ibase.webitm.ejb.fin.adv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscRcpConfTest {
	static final String XTRA = "loginCode=ADMIN~~loginSiteCode=S01~~loginEmpCode=E01~~termId=T1";

	@Test
	void refusesUnknownConfirmedOrUnapprovedReceipts() throws Throwable {
		TestDb.fresh("INSERT INTO MISC_RECEIPT (TRAN_ID, SITE_CODE, NET_AMT, CONFIRMED) VALUES ('MR8', 'S01', 10, 'Y'), ('MR9', 'S01', 10, 'N')");
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "NOSUCH", XTRA).contains("id=\"VTMCONF20\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR8", XTRA).contains("id=\"VTMCONF1\""));
		assertTrue(TestDb.run("MiscRcpConf", "confirm", "MR9", "loginCode=ADMIN").contains("id=\"EMPAPRV\""));
	}
}
