package ibase.webitm.ejb.gstclient;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class EInvoiceProcessData {
	public HashMap getProcessData(ArrayList<String> tranIdList, String refSer, Connection conn) throws Exception { throw new UnsupportedOperationException("TODO-GAP"); }
}
