/*
 * Runs ExampleClient against an in-process HTTP server on a free local port. serve starts that
 * server with a fixed status and body and returns its URL. run points ExampleManager's property at
 * a URL, registers one shared listener under the three outcome names, builds a counting client and
 * blocks on a latch until the first notification arrives. run only constructs the client, so
 * building it is what sets the request off. tearDown unregisters the listener and stops any
 * server.
 */
package com.elrevio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrevio.ObservingService;
import com.elrevio.RequestNotification;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ExampleClient against a local server, under Robolectric: it logs with android.util.Log, so Android is its host. */
@RunWith(RobolectricTestRunner.class)
public class ExampleClientTest {

	private HttpServer server;

	/**
	 * Filled in the order notifications arrive; the first entry is the outcome that run returns.
	 */
	private final List<RequestNotification> received = new ArrayList<RequestNotification>();

	private int clientCalls;

	private ExampleClient client;

	/**
	 * Released by the first notification only; later ones are still added to received.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Registered under reposSuccess, reposFail and reposBad, so whichever outcome is posted first
	 * releases run.
	 */
	private final Observer listener = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			received.add((RequestNotification) data);
			done.countDown();
		}
	};

	private String serve(final int status, final String body) throws IOException {
		// Port 0 lets the system choose a free port; the URL is built from the port the server
		// reports back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/repos", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				// The header gets the body's byte length in UTF-8, and closing the stream ends the
				// exchange.
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/repos";
	}

	private RequestNotification run(String url) throws InterruptedException {
		// Set before the listener and client exist, so the client is built with this URL already
		// in place.
		System.setProperty(ExampleManager.REPOS_URL_PROPERTY, url);
		for (String name : new String[]{"reposSuccess", "reposFail", "reposBad"}) {
			ObservingService.getInstance().addObserver(name, listener);
		}
		// The subclass counts calls to the client's own observer callback before passing each one
		// on.
		client = new ExampleClient() {
			@Override
			public void update(Observable observable, Object data) {
				clientCalls++;
				super.update(observable, data);
			}
		};
		// Ten seconds bounds a hung request; a timeout fails the test instead of blocking it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return received.get(0);
	}

	@After
	public void tearDown() {
		for (String name : new String[]{"reposSuccess", "reposFail", "reposBad"}) {
			ObservingService.getInstance().removeObserver(name, listener);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void reposArriveAndTheClientStopsObservingSuccess() throws Exception {
		// The expected result ends with a newline that the served body lacks.
		RequestNotification notification = run(serve(200, "[{\"name\":\"elrevio\"}]"));
		assertEquals("reposSuccess", notification.getRequestName());
		assertEquals("[{\"name\":\"elrevio\"}]\n", notification.getValues().get("result"));

		// ExampleClient removed itself from reposSuccess: a second success reaches only the listener.
		assertEquals(1, clientCalls);
		// The assertion right after this call relies on the listener having been notified within
		// the call itself.
		ObservingService.getInstance().postNotification(new RequestNotification("reposSuccess",
				new java.util.HashMap<String, Object>()));
		assertEquals(2, received.size());
		assertEquals(1, clientCalls);
	}

	@Test
	public void serverErrorFails() throws Exception {
		assertEquals("reposFail", run(serve(500, "oops")).getRequestName());
	}

	@Test
	public void unreachableServerFails() throws Exception {
		// A server that was started and then stopped leaves a port with nothing listening, so the
		// request fails to connect; clearing server keeps tearDown from stopping it a second time.
		String url = serve(200, "");
		server.stop(0);
		server = null;
		RequestNotification notification = run(url);
		assertEquals("reposFail", notification.getRequestName());
		assertTrue(notification.getValues().containsKey("error"));
	}

	@Test
	public void malformedAddressIsBad() throws Exception {
		// The space in the host makes the address malformed, which the client reports as reposBad
		// rather than reposFail.
		assertEquals("reposBad", run("http://bad address/repos").getRequestName());
	}
}
