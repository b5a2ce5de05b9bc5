package com.syvimex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's web servers (not the vendor's code): a small HTTP server on 127.0.0.1
 * that serves the files of one folder, one sub-folder per host name, e.g.
 * GET /www.vendor.example/OHA/OHA_API/oMass/config.js. The app reaches it through
 * OhaOptions.useLocalServer / OhaOptions.baseUrl = "http://127.0.0.1:&lt;port&gt;".
 * HEAD and GET; 404 for what is missing or outside the folder; files are sent byte for byte.
 * Run alone: java stubs/host/com/syvimex/stub/LocalWebServer.java [folder] [port]
 */
public class LocalWebServer {

	private final HttpServer server;
	private final File root;

	public LocalWebServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The folder shipped with the project: stubs/www. */
	public static File defaultFolder() {
		return new File(System.getProperty("user.dir"), "stubs/www");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
		File file = new File(root, path).getCanonicalFile();
		boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
		if (inside && file.isDirectory()) file = new File(file, "default.html");
		if (!inside || !file.isFile() || !(method.equals("GET") || method.equals("HEAD"))) {
			ex.sendResponseHeaders(method.equals("GET") || method.equals("HEAD") ? 404 : 405, -1);
			ex.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		if (method.equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
		if (name.endsWith(".json") || name.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (name.endsWith(".zip")) return "application/zip";
		if (name.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0]) : defaultFolder();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		LocalWebServer s = new LocalWebServer(folder, port);
		System.out.println("Serving " + folder + " at " + s.getBaseUrl());
	}
}
