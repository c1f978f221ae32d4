package ibase.webitm.ejb.gstclient;

import java.sql.Connection;
import java.util.HashMap;

public class EInvoicePush {
	public String invoicePush(HashMap argDataMap, Connection conn) throws Exception { throw new UnsupportedOperationException("TODO-GAP"); }
}
