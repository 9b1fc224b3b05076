package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Where ServerPingTask sends its GET. The address comes from the system property
 * "crazyhippo.server" and defaults to a listener on this machine; it never names an outside host.
 */
final class ServerConfig {
	static int serverId = 0;
	/** Connect timeout in milliseconds. */
	static int connectTimeout = 3000;

	/**
	 * The ping URL for a server id, for example "http://127.0.0.1:8080/ping?id=0".
	 */
	static String getServerUrl(int id) {
		return System.getProperty("crazyhippo.server", "http://127.0.0.1:8080/ping") + "?id=" + id;
	}
}
