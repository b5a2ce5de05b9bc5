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
 *
 * It is also the stand-in for the cloud log storage (Aliyun OSS, Azure Blob; not their code): PUT
 * /<bucket>/<key> (OSS PutObject, path style, as the OSS SDK sends it to an IP endpoint), PUT
 * /<container>?restype=container (Azure create container; HEAD/GET = exists) and PUT
 * /<container>/<blob> (Azure put blob, or put block + put block list, as the Azure SDK sends them to a
 * BlobEndpoint) store each object as <store folder>/<bucket or container>/<key>; GET and HEAD serve
 * stored objects before the folder's files. No signature is checked. With setRefusing(true) every
 * PUT is answered 403 with the service's XML error. On start it sets the system property
 * "oha.storage.endpoint" to its URL; the native stand-ins (stubs/native/SecurityAPI.c,
 * SecurityNew.c) hand that to the SDKs.
 * Run alone: java stubs/host/com/syvimex/stub/LocalWebServer.java [folder] [port] [store folder]
 */
public class LocalWebServer {

	private final HttpServer server;
	private final File root;
	private final File store;
	private volatile boolean refusing;
	private int requestCount;
	/** Azure blocks not yet committed: "<path> <block id>" to bytes. */
	private final java.util.Map<String, byte[]> blocks = new java.util.concurrent.ConcurrentHashMap<>();

	public LocalWebServer(File root, int port) throws IOException {
		this(root, port, Files.createTempDirectory("oha-storage").toFile());
	}

	public LocalWebServer(File root, int port, File store) throws IOException {
		this.root = root.getCanonicalFile();
		store.mkdirs();
		this.store = store.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("oha.storage.endpoint", getBaseUrl());
	}

	/** Where uploaded objects are kept: <store>/<bucket or container>/<key>. */
	public File getStoreDir() {
		return store;
	}

	/** The stored object, or null when nothing arrived under that bucket/container and key. */
	public File storedObject(String bucket, String key) {
		File f = new File(new File(store, bucket), key);
		return f.isFile() ? f : null;
	}

	/** While true, every upload (PUT) is refused with 403. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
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
		String query = ex.getRequestURI().getRawQuery();
		if (method.equals("PUT") || (query != null && query.contains("restype=container"))) {
			handleStorage(ex, method, path, query);
			return;
		}
		File file = new File(store, path).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(store.getPath() + File.separator)) {
			file = new File(root, path).getCanonicalFile();
		}
		boolean inside = file.getPath().startsWith(root.getPath() + File.separator)
				|| file.getPath().startsWith(store.getPath() + File.separator);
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

	private void handleStorage(HttpExchange ex, String method, String path, String query) throws IOException {
		boolean container = "container".equals(param(query, "restype"));
		String comp = param(query, "comp");
		boolean azure = ex.getRequestHeaders().getFirst("x-ms-version") != null;
		File file = new File(store, path).getCanonicalFile();
		if (!file.getPath().startsWith(store.getPath() + File.separator)) {
			reply(ex, 400, azure, "InvalidUri", "Bad path " + path);
			return;
		}
		String etag = "\"" + Long.toHexString(System.nanoTime()).toUpperCase() + "\"";
		ex.getResponseHeaders().set(azure ? "x-ms-request-id" : "x-oss-request-id", "standin-" + (++requestCount));
		if (container) {
			if (method.equals("PUT")) {
				if (refusing) {
					reply(ex, 403, azure, "AuthorizationFailure", "The storage stand-in refuses uploads.");
				} else if (!file.mkdirs()) {
					reply(ex, 409, azure, "ContainerAlreadyExists", "The specified container already exists.");
				} else {
					ex.getResponseHeaders().set("ETag", etag);
					ex.getResponseHeaders().set("Last-Modified", httpDate());
					reply(ex, 201, azure, null, null);
				}
			} else if (file.isDirectory()) {
				ex.getResponseHeaders().set("ETag", etag);
				ex.getResponseHeaders().set("Last-Modified", httpDate());
				reply(ex, 200, azure, null, null);
			} else {
				reply(ex, 404, azure, method.equals("HEAD") ? null : "ContainerNotFound", "The specified container does not exist.");
			}
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		if (refusing) {
			reply(ex, 403, azure, azure ? "AuthorizationFailure" : "AccessDenied", "The storage stand-in refuses uploads.");
			return;
		}
		String bucket = path.substring(1).split("/", 2)[0];
		if (azure && !new File(store, bucket).isDirectory()) {
			reply(ex, 404, azure, "ContainerNotFound", "The specified container does not exist.");
			return;
		}
		if ("block".equals(comp)) {
			blocks.put(path + " " + param(query, "blockid"), body);
			reply(ex, 201, azure, null, null);
			return;
		}
		if ("blocklist".equals(comp)) {
			java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(Latest|Committed|Uncommitted)>([^<]*)</").matcher(new String(body, "UTF-8"));
			while (m.find()) {
				byte[] block = blocks.remove(path + " " + m.group(2));
				if (block == null) {
					reply(ex, 400, azure, "InvalidBlockList", "Unknown block " + m.group(2));
					return;
				}
				joined.write(block);
			}
			body = joined.toByteArray();
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		System.out.println("LocalWebServer: stored " + body.length + " bytes as " + path.substring(1));
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", httpDate());
		reply(ex, azure ? 201 : 200, azure, null, null);
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String part : query.split("&")) {
				if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/** A reply without body, or with the service's XML error document when code is given. */
	private static void reply(HttpExchange ex, int status, boolean azure, String code, String message) throws IOException {
		if (code == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			String requestId = ex.getResponseHeaders().getFirst(azure ? "x-ms-request-id" : "x-oss-request-id");
			byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
					+ message + "</Message>" + (azure ? "" : "<RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId>")
					+ "</Error>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/xml");
			if (azure) ex.getResponseHeaders().set("x-ms-error-code", code);
			ex.sendResponseHeaders(status, xml.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(xml);
			}
		}
		ex.close();
	}

	private static String httpDate() {
		return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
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
		LocalWebServer s = args.length > 2 ? new LocalWebServer(folder, port, new File(args[2])) : new LocalWebServer(folder, port);
		System.out.println("Serving " + folder + " at " + s.getBaseUrl() + ", uploads stored in " + s.getStoreDir());
	}
}
