// Stand-in for the oral evaluation service, a scoring server that can't be had here: a small HTTP
// server on loopback. Start it with: java -cp target/classes cn.gardario.oraleval.service.EvalService [port]
package cn.gardario.oraleval.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * POST /eval?refText=...&mode=...&token=... with the PCM as body answers 200 with the JSON result
 * and a new session id, or 400 when the reference text or the audio is missing.
 */
public final class EvalService {
	public static final int DEFAULT_PORT = 8088;

	private EvalService() {
	}

	/** Starts the service on loopback; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/eval", EvalService::evaluate);
		server.start();
		return server;
	}

	private static void evaluate(HttpExchange exchange) throws IOException {
		byte[] pcm = exchange.getRequestBody().readAllBytes();
		String query = exchange.getRequestURI().getRawQuery();
		String refText = "";
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("refText=")) {
				refText = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
			}
		}
		byte[] answer;
		int status = 200;
		try {
			if (refText.isEmpty() || !"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("a POST with a reference text is needed");
			}
			answer = Scorer.result(UUID.randomUUID().toString(), pcm).getBytes(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		HttpServer server = start(port);
		System.out.println("evaluation service on http://localhost:" + server.getAddress().getPort() + "/eval");
	}
}
