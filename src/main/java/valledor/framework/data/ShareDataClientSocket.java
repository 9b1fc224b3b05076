/*
 * Opens a TCP connection in the constructor and keeps it in mSocket, which sendMsg writes over and
 * closeSocket releases. A failed connect leaves mSocket null, so both later calls then return
 * without doing anything.
 */
package valledor.framework.data;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends one message to a local ShareDataServerSocket: connect, write, close
 */
public class ShareDataClientSocket {

    private static final String TAG = "ShareDataClientSocket";

    private Socket mSocket = null;

    public ShareDataClientSocket(String addr, int port) {
        connect(addr, port);
    }

    private void connect(String addr, int port) {
        try {
            mSocket = new Socket(addr, port);
        } catch (IOException e) {
            Log.e(TAG, "connect failed: " + addr + ":" + port, e);
            mSocket = null;
        }
    }

    public void sendMsg(String msg) {
        if (mSocket == null || msg == null) {
            return;
        }

        try {
            OutputStream out = mSocket.getOutputStream();
            // No length or terminator is written, and the server reads to end of stream, so the
            // message is complete only once closeSocket closes the connection.
            out.write(msg.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
        }
    }

    public void closeSocket() {
        if (mSocket == null) {
            return;
        }

        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
        // Cleared even when close throws, so a second closeSocket returns at once.
        mSocket = null;
    }
}
