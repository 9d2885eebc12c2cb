package de.cysatro.vce;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.cysatro.vce.stubs.directory.DirectoryStandIn;

/**
 * The directory stand-in with its seed and the built web app in Jetty at /vce4, with its own class
 * loader as in a container and a database of its own; started once for all tests of this JVM.
 */
public final class TestServer {

	public static final ObjectMapper JSON = new ObjectMapper();
	private static TestServer instance;

	public final InMemoryDirectoryServer directory;
	public final Path dataDir;
	private final Server jetty;
	private final WebAppContext context;
	public final String base;

	private TestServer() throws Exception {
		dataDir = Files.createTempDirectory("vce4-test");
		directory = DirectoryStandIn.start(0, DirectoryStandIn.DEFAULT_BASE, DirectoryStandIn.DEFAULT_BIND_DN,
				DirectoryStandIn.DEFAULT_PASSWORD, true, List.of(new File("../stubs/directory/seed.ldif")));
		// The built web app (target/vce4), its vce.properties pointed at this directory stand-in.
		Path webapp = dataDir.resolve("webapp");
		try (var files = Files.walk(Path.of("target/vce4"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Files.copy(from, webapp.resolve(Path.of("target/vce4").relativize(from).toString()));
			}
		}
		Path props = webapp.resolve("WEB-INF/classes/vce.properties");
		Files.writeString(props, Files.readString(props)
				.replace("vce.ldap.port=10389", "vce.ldap.port=" + directory.getListenPort()));
		System.setProperty("hibernate.connection.url", "jdbc:h2:file:" + dataDir.resolve("db/vce4"));

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		context = new WebAppContext(webapp.toString(), "/vce4");
		context.addConfiguration(new AnnotationConfiguration());
		JavaxWebSocketServletContainerInitializer.configure(context, null);
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/vce4";
		waitReady();
	}

	public static synchronized TestServer get() throws Exception {
		if (instance == null) {
			instance = new TestServer();
		}
		return instance;
	}

	/** Stops and starts the web app, as a container restart does. */
	public void restart() throws Exception {
		context.stop();
		context.start();
		waitReady();
	}

	/** The level of a logger as the web app's own Log4j sees it. */
	public String webappLogLevel(String name) throws Exception {
		Class<?> logManager = context.getClassLoader().loadClass("org.apache.logging.log4j.LogManager");
		Object logContext = logManager.getMethod("getContext", ClassLoader.class, boolean.class)
				.invoke(null, context.getClassLoader(), false);
		Object logger = logContext.getClass().getMethod("getLogger", String.class).invoke(logContext, name);
		return String.valueOf(logger.getClass().getMethod("getLevel").invoke(logger));
	}

	/** Waits until the WorldInit job has synced the directory and the API stops answering 503. */
	public void waitReady() throws Exception {
		Client probe = new Client(this);
		for (int i = 0; i < 120; i++) {
			if (probe.post("/ws/getRoot").status != 503) {
				return;
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("web app not ready");
	}

	/** One user's HTTP client, with its own cookies. */
	public static final class Client {
		private final TestServer server;
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public Client(TestServer server) {
			this.server = server;
		}

		public Reply post(String path, String... params) throws Exception {
			String body = java.util.stream.IntStream.range(0, params.length / 2)
					.mapToObj(i -> URLEncoder.encode(params[2 * i], StandardCharsets.UTF_8) + "="
							+ URLEncoder.encode(params[2 * i + 1], StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(server.base + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
			return new Reply(res.statusCode(), res.body());
		}

		/** A multipart/form-data POST: files as file name/content pairs, then params as name/value pairs. */
		public Reply multipart(String path, String[] files, String... params) throws Exception {
			String b = "vce" + System.nanoTime();
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n"
						+ params[i + 1] + "\r\n");
			}
			for (int i = 0; i < files.length; i += 2) {
				body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ files[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + files[i + 1] + "\r\n");
			}
			body.append("--" + b + "--\r\n");
			HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(server.base + path))
					.header("Content-Type", "multipart/form-data; boundary=" + b)
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
			return new Reply(res.statusCode(), res.body());
		}

		public Reply login(String cn, String password) throws Exception {
			return post("/auth/login", "cn", cn, "passwd", password);
		}
	}

	public static final class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public JsonNode json() throws Exception {
			return JSON.readTree(body);
		}

		public int code() throws Exception {
			return json().path("messageCode").asInt();
		}

		/** The objects of the reply, by cn. */
		public Map<String, JsonNode> objects() throws Exception {
			Map<String, JsonNode> byName = new java.util.HashMap<>();
			json().path("objects").forEach(o -> byName.put(o.path("cn").asText(o.path("displayName").asText()), o));
			return byName;
		}
	}
}
