package de.cysatro.vce;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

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
	/** What the web app writes to the console (its log), recorded from the start. */
	public final StringBuffer log = new StringBuffer();

	private TestServer() throws Exception {
		dataDir = Files.createTempDirectory("vce4-test");
		directory = DirectoryStandIn.start(0, DirectoryStandIn.DEFAULT_BASE, DirectoryStandIn.DEFAULT_BIND_DN,
				DirectoryStandIn.DEFAULT_PASSWORD, true,
				List.of(new File("../stubs/directory/seed.ldif"), new File("../stubs/directory/ad.ldif")));
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				log.append(new String(b, off, len, StandardCharsets.UTF_8));
			}
		}, true));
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

	/**
	 * Stops and starts the web app, as a container restart does. Its scheduler is paused first
	 * and running jobs and background writes end, so none holds the database while it closes.
	 */
	public void restart() throws Exception {
		Object scheduler = scheduler();
		scheduler.getClass().getMethod("standby").invoke(scheduler);
		for (int i = 0; i < 600 && !((List<?>) scheduler.getClass().getMethod("getCurrentlyExecutingJobs").invoke(scheduler)).isEmpty(); i++) {
			Thread.sleep(200);
		}
		var pool = context.getClassLoader().loadClass("de.cysatro.vce.world.MasterBean").getDeclaredField("executorService");
		pool.setAccessible(true);
		var writes = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
		for (int i = 0; i < 600 && (writes.getActiveCount() > 0 || !writes.getQueue().isEmpty()); i++) {
			Thread.sleep(200);
		}
		context.stop();
		context.start();
		waitReady();
	}

	/** Restarts the web app on a new, empty database, which then syncs from the directory again. */
	public void restartWithFreshDatabase() throws Exception {
		System.setProperty("hibernate.connection.url",
				"jdbc:h2:file:" + Files.createTempDirectory(dataDir, "db") + "/vce4");
		restart();
	}

	/** Starts the WorldUpdate job (write-back and sync) now and waits until its run has ended. */
	public void writeBack() throws Exception {
		Object env = context.getServletContext().getAttribute("de.cysatro.vce.VCEEnv");
		Object controller = env.getClass().getMethod("getSchedulerController").invoke(env);
		var active = controller.getClass().getMethod("isJobActive", String.class);
		while ((boolean) active.invoke(controller, "WorldUpdate") || (boolean) active.invoke(controller, "WorldInit")) {
			Thread.sleep(200);
		}
		fireJob("WorldUpdate", "UPDATE");
		for (int i = 0; i < 50 && !(boolean) active.invoke(controller, "WorldUpdate"); i++) {
			Thread.sleep(100);
		}
		while ((boolean) active.invoke(controller, "WorldUpdate")) {
			Thread.sleep(200);
		}
	}

	/** The level of a logger as the web app's own Log4j sees it. */
	public String webappLogLevel(String name) throws Exception {
		Class<?> logManager = context.getClassLoader().loadClass("org.apache.logging.log4j.LogManager");
		Object logContext = logManager.getMethod("getContext", ClassLoader.class, boolean.class)
				.invoke(null, context.getClassLoader(), false);
		Object logger = logContext.getClass().getMethod("getLogger", String.class).invoke(logContext, name);
		return String.valueOf(logger.getClass().getMethod("getLevel").invoke(logger));
	}

	/** A workstation agent on the push socket of workstation wsID; the queue gets what it receives. */
	public BlockingQueue<String> agentSocket(String wsID) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.setMaxIdleTimeout(0); // an agent stays connected; Jetty's client would close after 30 s
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create(base.replace("http:", "ws:") + "/ws-workstations/" + wsID));
		return received;
	}

	/** Calls a public method of an object of the web app (e.g. the world controller), by name and argument count. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The web app's world controller. */
	public Object worldController() throws Exception {
		return call(context.getServletContext().getAttribute("de.cysatro.vce.VCEEnv"), "getWorldController");
	}

	/** Fires a Quartz job of the web app now, as its schedule would, and waits until that run is over. */
	public void runJob(String name, String group) throws Exception {
		Object key = fireJob(name, group);
		Object scheduler = scheduler();
		var triggersOfJob = scheduler.getClass().getMethod("getTriggersOfJob", key.getClass());
		// The one-shot trigger is dropped when its run completes; the job's own cron trigger stays.
		for (int i = 0; i < 600 && ((List<?>) triggersOfJob.invoke(scheduler, key)).size() > 1; i++) {
			Thread.sleep(200);
		}
	}

	/** The web app's Quartz scheduler. */
	private Object scheduler() throws Exception {
		Class<?> repository = context.getClassLoader().loadClass("org.quartz.impl.SchedulerRepository");
		return repository.getMethod("lookup", String.class)
				.invoke(repository.getMethod("getInstance").invoke(null), "vCE4Scheduler");
	}

	/** Fires a job of the web app's Quartz scheduler now, as its own trigger would; returns its JobKey. */
	public Object fireJob(String name, String group) throws Exception {
		Object scheduler = scheduler();
		Class<?> jobKey = context.getClassLoader().loadClass("org.quartz.JobKey");
		Object key = jobKey.getConstructor(String.class, String.class).newInstance(name, group);
		scheduler.getClass().getMethod("triggerJob", jobKey).invoke(scheduler, key);
		return key;
	}

	/**
	 * Waits until the WorldInit job has synced the directory, the API stops answering 503 and the
	 * web app has loaded its file system plugins (which file requests need).
	 */
	public void waitReady() throws Exception {
		Client probe = new Client(this);
		for (int i = 0; i < 120; i++) {
			Object env = context.getServletContext().getAttribute("de.cysatro.vce.VCEEnv");
			Object plugins = env.getClass().getMethod("getPluginManager").invoke(env);
			if (probe.post("/ws/getRoot").status != 503
					&& !((Map<?, ?>) plugins.getClass().getMethod("getFileSystemPlugin").invoke(plugins)).isEmpty()) {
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
			return send(HttpRequest.newBuilder(url(path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		/** A GET of a path of the web app or of a full URL; redirects are not followed. */
		public Reply get(String path) throws Exception {
			return send(HttpRequest.newBuilder(url(path)).GET());
		}

		private URI url(String path) {
			return URI.create(path.startsWith("http") ? path : server.base + path);
		}

		private Reply send(HttpRequest.Builder request) throws Exception {
			HttpResponse<String> res = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			return new Reply(res.statusCode(), res.body(), res.headers().firstValue("Location").orElse(null));
		}

		/** A multipart/form-data POST of text fields. */
		public Reply multipart(String path, String... params) throws Exception {
			return multipart(path, new String[0], params);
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
			return send(HttpRequest.newBuilder(url(path)).header("Content-Type", "multipart/form-data; boundary=" + b)
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		}

		public Reply login(String cn, String password) throws Exception {
			return post("/auth/login", "cn", cn, "passwd", password);
		}
	}

	public static final class Reply {
		public final int status;
		public final String body;
		public final String location;

		Reply(int status, String body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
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
