package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Home's NetworkManager: the server is chosen by racing connects to the vendor's hosts (all on the
 * server stand-in here), and page files are read and checked through the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	static final String SOFT = "http://www.vendor.example/OHA/OHA_API/oMass/";
	LocalWebServer server;
	NetworkManager net;

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		Home home = StartedHomes.start();
		shadowOf(Looper.getMainLooper()).idle();
		net = home.getWebCtrl();
	}

	@After
	public void tearDown() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: worker threads still running must not reach outside hosts
		server.stop();
	}

	/** Off the main thread, as the loaders call it. */
	static <T> T worker(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		return task.get();
	}

	@Test
	public void filesAreReadThroughTheChosenServer() throws Exception {
		assertTrue(worker(() -> net.exists(SOFT + "UI.zip")));
		assertFalse(worker(() -> net.exists(SOFT + "none.zip")));
		byte[] body = worker(() -> {
			try (InputStream in = net.getInputStream(SOFT + "config.js")) {
				return in.readAllBytes();
			}
		});
		assertEquals(new String(Files.readAllBytes(new File(LocalWebServer.defaultFolder(),
				"www.vendor.example/OHA/OHA_API/oMass/config.js").toPath()), StandardCharsets.UTF_8), new String(body, StandardCharsets.UTF_8));
		assertEquals("20240301", worker(() -> net.readJson(SOFT + "config.js")).getString("DateCode"));
	}

	/** No host answers: the check fails with "Network is fail" instead of answering for a server. */
	@Test
	public void noReachableServerIsAnError() throws Exception {
		server.stop();
		try {
			worker(() -> net.exists(SOFT + "UI.zip"));
			fail("no server answers");
		} catch (ExecutionException e) {
			assertEquals("Network is fail", e.getCause().getMessage());
		}
	}

	@Test(expected = Exception.class)
	public void mainThreadIsRefused() throws Exception {
		net.exists(SOFT + "UI.zip");
	}
}
