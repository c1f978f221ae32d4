/*
 * Stand-in for the outside web service that RcpDishnrPushData posts dishonoured receipts to (the
 * FINPARM URLs RCPDISHNR_PUSH_URL1 and RCPDISHNR_PUSH_URL2). A small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver):
 *   POST /auth  {"username":..,"password":..}  -> 200 {"data":{"token":..}} for accepted
 *               credentials, 200 {"data":{"code":"401",..}} otherwise. Credentials are accepted
 *               when they equal the settings rcpdishnr.user / rcpdishnr.password (system property)
 *               or RCPDISHNR_USER / RCPDISHNR_PASSWORD (environment); with no such setting any
 *               non-blank pair is accepted.
 *   POST /push  with the token as the Authorization header -> 401 for an unknown token; else 200
 *               {"message":..,"code":..,"status":"success"|"failed"} worked out from the posted
 *               paymentNumber, basePrice and customerAccountNumber (a payment number already
 *               pushed, a blank payment number or a price that is not a positive number fail).
 * The port is the setting rcpdishnr.port / RCPDISHNR_PORT (default 8089; 0 picks a free one).
 *   java -cp "target/classes:$CP" ibase.webitm.ejb.fin.adv.RcpDishnrService
 */
package ibase.webitm.ejb.fin.adv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RcpDishnrService {
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Set<String> pushed = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(setting("rcpdishnr.port", "RCPDISHNR_PORT", "8089")));
		System.out.println("RcpDishnrService listening on http://127.0.0.1:" + server.getAddress().getPort() + " (/auth, /push)");
	}

	/** Starts the service on 127.0.0.1 at the port (0: a free one); server.getAddress() tells which. */
	public static HttpServer start(int port) throws IOException {
		RcpDishnrService service = new RcpDishnrService();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/auth", exchange -> service.handle(exchange, true));
		server.createContext("/push", exchange -> service.handle(exchange, false));
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange, boolean auth) throws IOException {
		int status = 200;
		JSONObject answer;
		try (InputStream in = exchange.getRequestBody()) {
			JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (auth) {
				answer = new JSONObject().put("data", authenticate(body.optString("username"), body.optString("password")));
			} else {
				String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
				if (user == null) {
					status = 401;
					answer = new JSONObject().put("message", "Invalid or missing token").put("code", 401).put("status", "failed");
				} else {
					answer = push(body);
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = new JSONObject().put("message", "Bad request: " + e.getMessage()).put("code", 400).put("status", "failed");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject authenticate(String user, String password) {
		String wantUser = setting("rcpdishnr.user", "RCPDISHNR_USER", null);
		String wantPassword = setting("rcpdishnr.password", "RCPDISHNR_PASSWORD", null);
		boolean ok = wantUser == null ? user.trim().length() > 0 && password.trim().length() > 0
				: user.equals(wantUser) && password.equals(wantPassword);
		if (!ok) {
			return new JSONObject().put("code", "401").put("message", "Invalid credentials for [" + user + "]");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return new JSONObject().put("token", token);
	}

	private JSONObject push(JSONObject body) {
		String payment = body.optString("paymentNumber").trim();
		String account = body.optString("customerAccountNumber").trim();
		double price;
		try {
			price = Double.parseDouble(body.optString("basePrice"));
		} catch (NumberFormatException e) {
			price = 0;
		}
		String problem = payment.length() == 0 ? "paymentNumber is blank"
				: !(price > 0) ? "basePrice [" + body.optString("basePrice") + "] is not a positive amount"
				: !pushed.add(payment) ? "payment " + payment + " was already pushed" : null;
		if (problem != null) {
			return new JSONObject().put("message", problem).put("code", 422).put("status", "failed");
		}
		return new JSONObject().put("message", "Dishonour of payment " + payment + " for " + price + " recorded"
				+ (account.length() > 0 ? " on account " + account : "")).put("code", 200).put("status", "success");
	}

	private static String setting(String property, String env, String fallback) {
		String value = System.getProperty(property, System.getenv(env));
		return value == null || value.trim().length() == 0 ? fallback : value.trim();
	}
}
