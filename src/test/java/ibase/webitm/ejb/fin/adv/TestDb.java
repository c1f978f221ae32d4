package ibase.webitm.ejb.fin.adv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ibase.system.config.ConnDriver;
import ibase.webitm.ejb.HostRunner;

/** Test helper: a fresh in-memory database with the schema, loaded and read with plain SQL. */
public final class TestDb {
	private TestDb() {
	}

	/** Points ConnDriver at a new in-memory database and runs the statements on it. */
	public static void fresh(String... sql) throws Exception {
		System.setProperty("itm.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		exec(sql);
	}

	public static void exec(String... sql) throws Exception {
		try (Connection conn = ConnDriver.open(); Statement stmt = conn.createStatement()) {
			for (String s : sql) {
				stmt.execute(s);
			}
			conn.commit();
		}
	}

	/** The rows of the query, each an array of its column values. */
	public static List<Object[]> rows(String sql) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection conn = ConnDriver.open(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql) throws Exception {
		List<Object[]> rows = rows(sql);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** Calls the bean's method as the start class does. */
	public static String run(String bean, String method, String... args) throws Throwable {
		return String.valueOf(HostRunner.run(bean, method, args));
	}
}
