/*
 * Stand-in for the host platform's connection driver. Every logical database name (DriverITM,
 * the transaction database of a user, ...) opens the one H2 database in MODE=Oracle that the
 * setting itm.db.url (system property) or ITM_DB_URL (environment) names; by default the file
 * database ./data/itm. Auto-commit is off (work a job does not commit is rolled back when it closes
 * the connection) and the schema is applied once per JVM and database.
 * The connection handed out rewrites Oracle (+) outer joins to ANSI LEFT JOINs (JSQLParser)
 * before H2 sees the statement, and quotes the alias CASE that Oracle takes after a CASE
 * expression's END (H2 reads the word as a keyword).
 */
package ibase.system.config;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.h2.tools.RunScript;

public class ConnDriver {
	private static final Set<String> APPLIED = new HashSet<String>();
	private static final Pattern CASE_ALIAS = Pattern.compile("(?i)\\bend\\s+case(?=\\s*(,|from\\b))");

	public static String url() {
		String url = System.getProperty("itm.db.url", System.getenv("ITM_DB_URL"));
		if (url == null || url.trim().length() == 0) {
			url = "jdbc:h2:./data/itm";
		}
		return url.contains("MODE=") ? url : url + ";MODE=Oracle";
	}

	public Connection getConnectDB(String dbName) throws SQLException {
		return open();
	}

	public static Connection open() throws SQLException {
		String url = url();
		Connection conn = DriverManager.getConnection(url, "sa", "");
		synchronized (APPLIED) {
			if (APPLIED.add(url)) {
				try (Reader schema = new InputStreamReader(ConnDriver.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
					RunScript.execute(conn, schema);
				} catch (java.io.IOException e) {
					throw new SQLException(e);
				}
			}
		}
		conn.setAutoCommit(false);
		return wrap(conn, Connection.class);
	}

	/** Hands out a proxy that passes every SQL string through oracleJoins first. */
	@SuppressWarnings("unchecked")
	private static <T> T wrap(Object target, Class<T> type) {
		return (T) Proxy.newProxyInstance(ConnDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = CASE_ALIAS.matcher(oracleJoins((String) args[0])).replaceAll("END \"CASE\"");
			}
			try {
				Object result = method.invoke(target, args);
				if (result instanceof Statement && !(result instanceof java.sql.PreparedStatement)) {
					return wrap(result, Statement.class);
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * Rewrites a SELECT whose WHERE clause joins tables with Oracle's (+) marker: the tables
	 * marked (+) become LEFT JOINs whose ON clause holds their marked conditions; the other tables
	 * stay inner (cross joined, with their conditions left in WHERE). Other SQL is returned as is.
	 */
	public static String oracleJoins(String sql) {
		if (sql == null || !sql.contains("(+)")) {
			return sql;
		}
		try {
			PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse(sql);
			List<Expression> conjuncts = new ArrayList<Expression>();
			flatten(select.getWhere(), conjuncts);
			Map<String, FromItem> items = new LinkedHashMap<String, FromItem>();
			items.put(key(select.getFromItem()), select.getFromItem());
			for (Join join : select.getJoins()) {
				items.put(key(join.getRightItem()), join.getRightItem());
			}
			Map<String, List<Expression>> outer = new LinkedHashMap<String, List<Expression>>();
			List<Expression> inner = new ArrayList<Expression>();
			for (Expression e : conjuncts) {
				if (e instanceof OldOracleJoinBinaryExpression && ((OldOracleJoinBinaryExpression) e).getOldOracleJoinSyntax() != 0) {
					OldOracleJoinBinaryExpression b = (OldOracleJoinBinaryExpression) e;
					Expression marked = b.getOldOracleJoinSyntax() == OldOracleJoinBinaryExpression.ORACLE_JOIN_RIGHT ? b.getLeftExpression() : b.getRightExpression();
					b.setOldOracleJoinSyntax(0);
					String table = ((Column) marked).getTable().getName().toUpperCase();
					outer.computeIfAbsent(table, t -> new ArrayList<Expression>()).add(e);
				} else {
					inner.add(e);
				}
			}
			List<FromItem> innerItems = new ArrayList<FromItem>();
			for (Map.Entry<String, FromItem> item : items.entrySet()) {
				if (!outer.containsKey(item.getKey())) {
					innerItems.add(item.getValue());
				}
			}
			List<Join> joins = new ArrayList<Join>();
			for (FromItem item : innerItems.subList(1, innerItems.size())) {
				Join join = new Join();
				join.setCross(true);
				join.setRightItem(item);
				joins.add(join);
			}
			for (Map.Entry<String, List<Expression>> o : outer.entrySet()) {
				Join join = new Join();
				join.setLeft(true);
				join.setRightItem(items.get(o.getKey()));
				join.addOnExpression(and(o.getValue()));
				joins.add(join);
			}
			select.setFromItem(innerItems.get(0));
			select.setJoins(joins);
			select.setWhere(and(inner));
			return select.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot rewrite (+) joins in: " + sql, e);
		}
	}

	private static String key(FromItem item) {
		return (item.getAlias() != null ? item.getAlias().getName() : ((Table) item).getName()).toUpperCase();
	}

	private static void flatten(Expression e, List<Expression> out) {
		if (e instanceof AndExpression) {
			flatten(((AndExpression) e).getLeftExpression(), out);
			flatten(((AndExpression) e).getRightExpression(), out);
		} else if (inside(e) instanceof AndExpression || inside(e) instanceof OldOracleJoinBinaryExpression) {
			flatten(inside(e), out);
		} else if (e != null) {
			out.add(e);
		}
	}

	/** The expression inside one pair of parentheses, or null. */
	private static Expression inside(Expression e) {
		if (e instanceof Parenthesis) {
			return ((Parenthesis) e).getExpression();
		}
		if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
			return (Expression) ((ParenthesedExpressionList<?>) e).get(0);
		}
		return null;
	}

	private static Expression and(List<Expression> list) {
		Expression result = null;
		for (Expression e : list) {
			result = result == null ? e : new AndExpression(result, e);
		}
		return result;
	}
}
