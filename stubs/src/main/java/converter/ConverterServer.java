/*
 * Plain stand-in for the report converter server that ServerConverter posts to (setting
 * converterServerIp): a small HTTP server on this machine. It answers /aiconverter0-4 and
 * /aiprinter0-4 with a file made from the posted report document (the AIDocument XML itself,
 * named after the calling page and the requested type), as a real converter would answer with
 * the converted file. It converts nothing. Start: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar
 * converter.ConverterServer 18090
 */
package converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConverterServer {

	private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();
	static {
		EXTENSIONS.put("SERVERJUNGUM", ".gul");
		EXTENSIONS.put("SERVERHWP", ".hwp");
		EXTENSIONS.put("SERVERWORD", ".doc");
		EXTENSIONS.put("SERVERPDF", ".pdf");
		EXTENSIONS.put("SERVEREXCEL", ".xls");
		EXTENSIONS.put("SERVERTIFF", ".tif");
		EXTENSIONS.put("SERVERPOWERPOINT", ".ppt");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		for (int i = 0; i < 5; i++) {
			server.createContext("/aiconverter" + i, ConverterServer::answer);
			server.createContext("/aiprinter" + i, ConverterServer::answer);
		}
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String type = form.get("TYPE");
		String document = form.get("AR5");
		String extension = type == null ? null : EXTENSIONS.get(type.replace("PRINT", ""));
		if (document == null || extension == null) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		String page = form.containsKey("callJsp") ? form.get("callJsp") : "report.jsp";
		String name = page.contains(".") ? page.substring(0, page.lastIndexOf('.')) : page;
		byte[] body = document.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name + extension);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
	}
}
