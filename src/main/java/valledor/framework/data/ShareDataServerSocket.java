/*
 * Binds to a system-chosen port when built and, in beginListen, accepts connections one at a time,
 * reading each to end of stream as UTF-8. Each message is posted with the port as arg1, so the
 * handler can tell which server sent it. beginListen blocks its calling thread until "end" arrives
 * or an I/O error occurs, then closes the listening socket. Clients learn the port through
 * getPort.
 */
package valledor.framework.data;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a free local port; each connection carries one message, which is
 * posted to the handler as MSG_GET_MESSAGE_V2 with this port. "end" stops it.
 */
public class ShareDataServerSocket {

    private static final String TAG = "ShareDataServerSocket";

    private Handler mHandler = null;
    private ServerSocket mServerSocket = null;
    /**
     * Stays -1 if binding fails; beginListen then returns at once because mServerSocket is null.
     */
    private int mPort = -1;

    public ShareDataServerSocket(Handler handler) {
        mHandler = handler;
        try {
            // Port 0 lets the system pick any free port.
            mServerSocket = new ServerSocket(0);
            mPort = mServerSocket.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "bind failed", e);
        }
    }

    public int getPort() {
        return mPort;
    }

    public void beginListen() {
        if (mServerSocket == null) {
            return;
        }

        try {
            while (true) {
                // Blocks until a client connects; connections are served strictly one after
                // another, so a slow sender delays the rest.
                Socket socket = mServerSocket.accept();
                String msg = readMsg(socket);
                // After "end" the finally block closes the listening socket, so later connects are
                // refused.
                if ("end".equals(msg)) {
                    break;
                }
                mHandler.obtainMessage(SharedDataManager.MSG_GET_MESSAGE_V2, mPort, 0, msg)
                        .sendToTarget();
            }
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
        } finally {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private String readMsg(Socket socket) throws IOException {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; 0 ends the loop too, though a blocking read
            // returns 0 only for an empty buffer.
            int len = in.read(buffer);
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            return out.toString("UTF-8");
        } finally {
            // The client socket is closed even if reading fails; that IOException still reaches
            // beginListen and ends its loop.
            socket.close();
        }
    }
}
