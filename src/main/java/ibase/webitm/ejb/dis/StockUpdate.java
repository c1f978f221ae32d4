package ibase.webitm.ejb.dis;

import java.sql.Connection;
import java.util.HashMap;

import ibase.webitm.utility.ITMException;

/**
 * Moves an item's stock quantity at a site and location.
 */
public class StockUpdate {
	public String updateStock(HashMap stockMap, String xtraParams, Connection conn) throws ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
}
