package com.oe.common;

import com.oe.common.project.ProjectManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.ServiceUtil;
import com.oe.example.ExampleApp;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared test settings: a copy of the shipped client.properties in a test's temp folder,
 * registered with the example app's services.
 */
public final class TestEnvironment {

	/**
	 * Both fields are guarded by the class lock.
	 */
	private static BackendServer backend;
	private static boolean restClientCreated;

	private TestEnvironment() {
	}

	/**
	 * One backend stand-in for the test JVM, started on a free port at the first call. RestClient
	 * is a singleton that keeps the api.url of its first use, so test classes that go through it
	 * should share this one server rather than start their own.
	 */
	public static synchronized BackendServer backend() throws IOException {
		if (backend == null) {
			backend = BackendServer.start(0);
		}
		return backend;
	}

	/**
	 * Logs a seeded stand-in user in through the library's LoginAuthenticatedTask, so LoginContext
	 * holds a real authenticated user (the registered settings must point at the stand-in).
	 */
	public static void login(String email, String password) throws Exception {
		// call() runs the task on the calling thread, so the login is done when this returns.
		new LoginAuthenticatedTask(email, password).call();
	}

	/**
	 * Writes folder/client.properties from the shipped settings, with api.url, auth.url and
	 * honeybadger.url on 127.0.0.1:backendPort (0: left as shipped) and project.home.path in the
	 * folder, then starts the FX toolkit, registers it through ExampleApp.registerServices and points
	 * ProjectManager's folders at it.
	 * <p>
	 * RestClient is a singleton that keeps the api.url it is created with: the first call in the
	 * JVM creates it on settings that point at {@link #backend()}, so tests that need the backend
	 * through RestClient pass backend().getPort() rather than start a stand-in of their own.
	 */
	public static PropertyService settings(File folder, int backendPort) throws Exception {
		FxTestSupport.startFx();
		synchronized (TestEnvironment.class) {
			// Only on the first call are settings pointing at the shared backend registered, so
			// the RestClient created here keeps that api.url. registerServices below then replaces
			// them.
			if (!restClientCreated) {
				// This always uses the shared backend's port, whatever backendPort the caller
				// passed.
				File pin = writeSettings(new File(folder, "restclient.properties"), folder, backend().getPort());
				ServiceUtil.register(IPropertyService.class, new PropertyService(pin.getAbsolutePath()));
				RestClient.getInstance();
				restClientCreated = true;
			}
		}
		// The test's own settings, with the port it asked for.
		File file = writeSettings(new File(folder, "client.properties"), folder, backendPort);
		PropertyService settings = new PropertyService(file.getAbsolutePath());
		ExampleApp.registerServices(settings);
		// ProjectManager is a singleton that computed its folders from the settings it saw first
		ProjectManager.inst().checkCurrentUserDirs();
		return settings;
	}

	private static File writeSettings(File file, File folder, int backendPort) throws IOException {
		List<String> lines = new ArrayList<>();
		// base is used only when backendPort is not 0. For the projects path, home /home/u and
		// folder /tmp/x give ../../tmp/x/projects.
		String base = "http://127.0.0.1:" + backendPort;
		// project.home.path is read relative to the user's home
		Path projects = Paths.get(System.getProperty("user.home")).toAbsolutePath()
			.relativize(new File(folder, "projects").toPath().toAbsolutePath());
		// \R splits on any line break.
		for (String line : shippedSettings().split("\\R")) {
			if (backendPort != 0 && line.startsWith("api.url=")) {
				line = "api.url=" + base;
			} else if (backendPort != 0 && line.startsWith("auth.url=")) {
				line = "auth.url=" + base + "/oauth/token";
			} else if (backendPort != 0 && line.startsWith("honeybadger.url=")) {
				line = "honeybadger.url=" + base;
			} else if (line.startsWith("project.home.path=")) {
				// Backslashes become slashes, since a properties file reads a backslash as an
				// escape.
				line = "project.home.path=" + projects.toString().replace('\\', '/');
			}
			lines.add(line);
		}
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		return file;
	}

	private static String shippedSettings() throws IOException {
		// The built copy in target/classes is preferred; otherwise the one on the classpath is
		// read.
		File built = new File("target/classes/client.properties");
		if (built.exists()) {
			return Files.readString(built.toPath(), StandardCharsets.UTF_8);
		}
		try (InputStream in = TestEnvironment.class.getResourceAsStream("/client.properties")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
