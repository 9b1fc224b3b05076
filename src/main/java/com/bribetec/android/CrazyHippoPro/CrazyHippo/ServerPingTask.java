/*
 * Runnable that sends one GET request to the URL ServerConfig gives for its current server id,
 * using the configured connect timeout. It reads only the status code. An unknown host ends the
 * run silently, other failures print a stack trace, and the connection is disconnected whenever it
 * was opened.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class ServerPingTask
implements Runnable {
    ServerPingTask() {
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            String serverUrl = ServerConfig.getServerUrl(ServerConfig.serverId);
            connection = (HttpURLConnection)new URL(serverUrl).openConnection();
            connection.setConnectTimeout(ServerConfig.connectTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            // Asking for the status code sends the request; no response body is read.
            connection.getResponseCode();
        }
        catch (UnknownHostException unknownHostException) {
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
