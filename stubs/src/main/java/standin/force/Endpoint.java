/*
 * The stand-in org's one HTTP port on localhost, for the calls that the library makes over the
 * network rather than through SoapBindingStub: the Tooling REST executeAnonymous call of
 * ToolingAPI, and the Metadata API SOAP calls (see Metadata). It is started once, on a free
 * port, at the first login. Running Apex is the host's engine and is not rebuilt: the plain
 * stand-in only checks the body's brackets, quotes and statement ends.
 */
package standin.force;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class Endpoint {

	private static Logger logger = Logger.getLogger(Endpoint.class.getName());
	private static HttpServer server;

	/** The port, starting the server at the first call. */
	static synchronized int port() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/services/data/", Endpoint::tooling);
				server.createContext("/services/Soap/m/", Metadata::handle);
				// started from a daemon thread, so that its dispatcher thread is one too and
				// never keeps a finished program alive
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in endpoint not started", e);
			}
			logger.info("stand-in endpoint on port " + server.getAddress().getPort());
		}
		return server.getAddress().getPort();
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private static void tooling(HttpExchange exchange) throws java.io.IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			Org.forSession(auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
		} catch (Exception e) {
			send(exchange, 401, "application/json", "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
			return;
		}
		String body = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("anonymousBody=")) {
				body = URLDecoder.decode(param.substring("anonymousBody=".length()), StandardCharsets.UTF_8);
			}
		}
		if (body == null || !exchange.getRequestURI().getPath().endsWith("/tooling/executeAnonymous/")) {
			send(exchange, 404, "application/json", "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
			return;
		}
		Object[] problem = check(body);
		JSONObject result = new JSONObject();
		result.put("line", problem == null ? -1 : problem[0]);
		result.put("column", problem == null ? -1 : problem[1]);
		result.put("compiled", problem == null);
		result.put("success", problem == null);
		result.put("compileProblem", problem == null ? null : problem[2]);
		result.put("exceptionMessage", null);
		result.put("exceptionStackTrace", null);
		send(exchange, 200, "application/json", result.toJSONString());
	}

	/**
	 * The first problem of an Apex body as {line, column, message}, or null: brackets that do not
	 * pair, a string literal left open, or a statement that does not end with ';' before the brace
	 * that closes its block or the end of the body. Comments and string contents are skipped.
	 */
	static Object[] check(String body) {
		Deque<int[]> open = new ArrayDeque<int[]>();
		int line = 1, column = 0;
		char last = ';';
		int lastLine = 1, lastColumn = 1;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			column++;
			if (c == '\n') {
				line++;
				column = 0;
			} else if (c == '/' && i + 1 < body.length() && body.charAt(i + 1) == '/') {
				while (i + 1 < body.length() && body.charAt(i + 1) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < body.length() && body.charAt(i + 1) == '*') {
				int end = body.indexOf("*/", i + 2);
				if (end < 0) {
					return new Object[] { line, column, "Unterminated comment" };
				}
				while (i < end + 1) {
					i++;
					column++;
					if (body.charAt(i) == '\n') {
						line++;
						column = 0;
					}
				}
			} else if (!Character.isWhitespace(c)) {
				if (c == '\'') {
					int startColumn = column;
					for (i++, column++; i < body.length() && body.charAt(i) != '\''; i++, column++) {
						if (body.charAt(i) == '\n') {
							return new Object[] { line, startColumn, "Unterminated string literal" };
						}
						if (body.charAt(i) == '\\') {
							i++;
							column++;
						}
					}
					if (i >= body.length()) {
						return new Object[] { line, startColumn, "Unterminated string literal" };
					}
				} else if ("([{".indexOf(c) >= 0) {
					// a brace after ')', ';', a brace or else/try/finally/do opens a block of statements
					boolean block = c == '{' && (")};{".indexOf(last) >= 0 || body.substring(0, i).trim().matches("(?s).*\\b(else|try|finally|do)"));
					open.push(new int[] { c, line, column, block ? 1 : 0 });
				} else if (")]}".indexOf(c) >= 0) {
					if (open.isEmpty() || "([{".indexOf(open.peek()[0]) != ")]}".indexOf(c)) {
						return new Object[] { line, column, "Unexpected token '" + c + "'." };
					}
					if (open.peek()[3] == 1 && last != ';' && last != '{' && last != '}') {
						return new Object[] { lastLine, lastColumn, "Missing ';' at '}'" };
					}
					open.pop();
				}
				last = c;
				lastLine = line;
				lastColumn = column;
			}
		}
		if (!open.isEmpty()) {
			return new Object[] { open.peek()[1], open.peek()[2], "Missing closing bracket for '" + (char) open.peek()[0] + "'" };
		}
		if (last != ';' && last != '}') {
			return new Object[] { lastLine, lastColumn, "Missing ';' at end of statement" };
		}
		return null;
	}
}
