package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing, screenshot + share and the server ping, as the running game reaches them. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

	@Test
	public void startUpPingsTheConfiguredServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		server.createContext("/ping", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("crazyhippo.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/ping");
		try {
			Robolectric.buildActivity(AppDescriptor.class).create();
			assertEquals("GET /ping?id=0", requests.poll(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("crazyhippo.server");
			server.stop(0);
		}
	}
}
