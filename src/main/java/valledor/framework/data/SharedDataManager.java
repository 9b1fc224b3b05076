/*
 * Lets processes on the same device share named string data, either from a file in this app's
 * private files directory or by asking another process for it over a loopback TCP socket. When
 * getSharedData finds no local copy, it opens a listening socket, schedules a timeout and
 * broadcasts the socket's port, the data name and its own pid. A responder calls sendSharedData,
 * which puts a 16-character hex pid header in front of the payload. On arrival, mHandler decodes
 * that pid and runs checkPeerValidation. That check confirms through /proc that the pid listens on
 * the reported port, that its package hosts the framework service, and that its signature matches
 * a digest from UpdateManager. mIsWaitingV2, mWaitingPortV2 and mListenerV2 are shared by
 * getSharedData and both handlers, and all of them are touched on the looper thread the handlers
 * belong to.
 */
package valledor.framework.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valledor.framework.UpdateManager;
import valledor.framework.sdk.util.PackageUtil;
import valledor.framework.util.Constants;
import valledor.framework.util.MyLogger;

public class SharedDataManager {

    private static final String TAG = "SharedDataManager";
    private static MyLogger logger = MyLogger.getLogger(TAG);

    /**
     * Default wait in milliseconds (10 * 1000 = 10 000 ms), used by the two-argument
     * getSharedData.
     */
    private static int TIME_OUT = 10 * 1000;

    /**
     * Extra keys for the request broadcast in getSharedData: the listening port, the data name and
     * the requester's pid.
     */
    public static String KEY_DATA_PORT = "valledor.framework.data.KEY_SHARED_DATA";
    public static String KEY_DATA_NAME = "valledor.framework.data.KEY_DATA_NAME";
    public static String KEY_SHARED_DATA = "valledor.framework.data.KEY_SHARED_DATA";
    public static String KEY_PID = "valledor.framework.KEY_PID";

    /**
     * The two results delivered to IOnGotPeerValidationListener.peerValidation.
     */
    public static final int PEER_INVALIDE = 2000;
    public static final int PEER_VALIDE = 2001;    

    /**
     * Loopback address, so both the requesting socket and the responding socket are on this
     * device.
     */
    private static final String ADDR = "127.0.0.1";

    /**
     * Callback for getSharedData: onGotSharedData receives "suc" and the data bytes, and
     * onGotSharedDataTimeOut fires when no validated reply came before the deadline; return values
     * are ignored here.
     */
    public interface IOnGotShareDataListener {
        public int onGotSharedData(String result, byte[] b);
        public int onGotSharedDataTimeOut();
    }

    private Context mContext = null;

    /**
     * Listener of the most recent getSharedData call; each call replaces it, and both handlers
     * report to whatever is stored at that moment.
     */
    private IOnGotShareDataListener mListenerV2 = null;

    public SharedDataManager(Context context) {
        mContext = context;
    }
    
    /**
     * Receives exactly one of PEER_VALIDE or PEER_INVALIDE per completed check; nothing is
     * reported for an auth reply of another type.
     */
    public interface IOnGotPeerValidationListener {
        public void peerValidation(int result);
    }
    
    /**
     * Returns true only if the pid's tcp6 table has a row whose local address is all zeros and
     * whose port equals the given port; a missing file, an empty header line or a read failure
     * gives false.
     */
    private boolean checkPidWithPort(int pid, int port) {
        logger.v("checkSharedDataSeeker...start, pid: " + pid
                + ", port: " + port);
        File file = new File("/proc/" + pid + "/net/tcp6");
        logger.v("path: " + file.getAbsolutePath() + ", file exist? "
                + file.exists() + ", file length: " + file.length());

        boolean ret = false;
        if (!file.exists()) {
            logger.v("check file does not exist");
            return ret;
        }

        int readLen = 0;
        final int buffer_size = 10240;
        byte[] bytes = new byte[buffer_size];

        FileInputStream in = null;

        try {
            in = new FileInputStream(file);

            // Reads the whole table in 10240-byte chunks, decoding each chunk with the platform
            // default charset before joining them.
            readLen = in.read(bytes, 0, buffer_size);
            StringBuilder builder = new StringBuilder();

            while (readLen > 0) {
                builder.append(new String(bytes, 0, readLen));

                readLen = in.read(bytes, 0, buffer_size);
            }

            String totalString = builder.toString();
            StringTokenizer lines = new StringTokenizer(totalString, "\n");
            // The first row holds column titles, so data rows start with the next token.
            String headerLine = lines.nextToken();
            if (TextUtils.isEmpty(headerLine)) {
                return ret;
            }

            while (lines.hasMoreElements()) {

                String line = lines.nextToken();
                StringTokenizer columns = new StringTokenizer(line, " ");
                int count = 0;
                String localAddress = null;
                // Stops after two space-separated tokens, so localAddress holds the second column,
                // "ADDR:PORT" in hex; rows with fewer than two columns are skipped.
                while (count < 2 && columns.hasMoreElements()) {
                    count++;
                    localAddress = columns.nextToken();
                }

                if (count < 2) {
                    continue;
                }

                StringTokenizer addressParts = new StringTokenizer(localAddress, ":");
                if (addressParts.hasMoreElements()) {
                    String ip = addressParts.nextToken();

                    // only addresses made of '0' and non-hex characters are accepted
                    boolean isZeroAddress = true;
                    for (int i = 0; i < ip.length(); i++) {
                        char ch = ip.charAt(i);
                        if ((ch > '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')
                                || (ch >= 'A' && ch <= 'F')) {
                            isZeroAddress = false;
                            break;
                        }
                    }

                    // Example: the row value "00000000000000000000000000000000:1F90" passes the
                    // zero-address test, its port becomes "0x1F90", and Integer.decode gives 8080.
                    if (isZeroAddress && addressParts.hasMoreElements()) {
                        String portStr = addressParts.nextToken();
                        logger.v("ip: " + ip + ", port: " + portStr);

                        if (!portStr.startsWith("0x")) {
                            portStr = "0x" + portStr;
                        }
                        int localPort = Integer.decode(portStr);
                        logger.v("intPort: " + localPort);

                        // Port 0 rows are skipped rather than compared.
                        if (localPort <= 0) {
                            continue;
                        }

                        if (localPort == port) {
                            ret = true;
                            break;
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
        	Log.e(TAG, "SAF-A Exception:570007");
            e.printStackTrace();
        } catch (IOException e) {
        	Log.e(TAG, "SAF-A Exception:570006");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;

    }

    /**
     * Yields null unless the port check passes; otherwise it yields the name found by
     * getPackageWithPid, which can still be null.
     */
    private String getSharedDataSeekerPkgName(int pid, int port) {
        logger.v("checkSharedDataSeeker...start, pid: " + pid
                + ", port: " + port);

        boolean ret = checkPidWithPort(pid, port);

        String pkgName = null;
        if (ret) {
            pkgName = getPackageWithPid(mContext, pid);
        }
        return pkgName;
    }

    /**
     * Runs three gates in order: the pid must listen on the port, its name must belong to a
     * package that answers Constants.SAF_FRAMEWORK_SERVICE_ACTION, and the server digest must
     * match its signature. The first two failures report PEER_INVALIDE at once, while the last is
     * reported later through PeerCheckListener; a null listener means no check runs at all.
     */
    public void checkPeerValidation(int pid, int port, Context context,
            IOnGotPeerValidationListener listener) {

        if (listener == null) {
            return;
        }        
        
        String pkgName = getSharedDataSeekerPkgName(pid, port);

        if (TextUtils.isEmpty(pkgName)) {
            listener.peerValidation(PEER_INVALIDE);
            return;
        }
        
        // The peer must host the framework service; its signature is then
        // checked against the digest returned by the server
        Intent intent = new Intent(Constants.SAF_FRAMEWORK_SERVICE_ACTION);
        PackageManager pm = context.getPackageManager();
        // Every service that resolves the framework action is scanned for one whose application
        // package equals the peer's name.
        List<ResolveInfo> resolveinfos = pm.queryIntentServices(intent, 0);

        boolean hostsFrameworkService = false;
        for (int i = 0; i < resolveinfos.size(); i++) {
            ServiceInfo serInfo = resolveinfos.get(i).serviceInfo;
            
            if (TextUtils.equals(serInfo.applicationInfo.packageName, pkgName)) {
                hostsFrameworkService = true;
                break;
            }
        }
            
        if (!hostsFrameworkService) {
            listener.peerValidation(PEER_INVALIDE);
            return;
            
        } else {
            // The answer arrives asynchronously, and PeerCheckListener turns it into a single
            // peerValidation call.
            UpdateManager updateManager = new UpdateManager(context);
            updateManager.startQueryApkAuthTask(pkgName, new PeerCheckListener(pkgName, listener));            
        }
    }
    
    
    /**
     * Carries the peer's package name and the caller's listener into the auth-query callback.
     */
    class PeerCheckListener implements UpdateManager.OnGotUpdateListListener {        
        private String mPeerPkgName = null;
        private IOnGotPeerValidationListener mPeerValidationListener = null;
 
        public PeerCheckListener(String peerPkgName, IOnGotPeerValidationListener listener) {
            mPeerPkgName = peerPkgName;
            mPeerValidationListener = listener;
        }
        
        @Override
        public void onGotUpdateList(String type, ArrayList<PluginInfo> remoteInfoList) {
            logger.v("onGotUpdateList...start");
            if (UpdateManager.TYPE_AUTH_APK == type) {

                // A null or empty reply means the server vouched for no package, so the peer is
                // rejected.
                if (null == remoteInfoList || remoteInfoList.size() <= 0) {
                    if (mPeerValidationListener != null) {
                        mPeerValidationListener.peerValidation(PEER_INVALIDE);
                    }
                    logger.v("peer check rsp is null ");
                    return;
                }

                boolean isPassed = false;
                
                // Only the first entry whose package matches the peer is used; its digest is
                // compared with the installed package's signature.
                for (PluginInfo remoteInfo : remoteInfoList) {
                    logger.v("remoteInfo.pkgname: " + remoteInfo.getPackageName());
                    if (TextUtils.equals(remoteInfo.getPackageName(), mPeerPkgName)) {

                        isPassed = PackageUtil.isSignatureMatched(mContext, 
                                mPeerPkgName, remoteInfo.getDigest());
                        if (isPassed) {
                            if (mPeerValidationListener != null) {
                                mPeerValidationListener.peerValidation(PEER_VALIDE);
                            }
                        } 
                        break;
                    }
                }
                
                // Covers both cases: no matching entry, and a matching entry whose signature
                // failed.
                if (!isPassed) {
                    if (mPeerValidationListener != null) {
                        mPeerValidationListener.peerValidation(PEER_INVALIDE);
                    }
                }
            }
        }

        @Override
        public void onGotUpdateListError(String type) {

            if (mPeerValidationListener != null) {
                mPeerValidationListener.peerValidation(PEER_INVALIDE);
            }
            return;
        }
    }

    /**
     * Scans the running app processes and returns the processName of the one with this pid; a
     * non-positive pid, a null context or no match gives null.
     */
    private String getPackageWithPid(Context context, int pid) {
        String pkgName = null;
        if (pid <= 0 || context == null) {
            return pkgName;
        }
        
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> list = am
                .getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appInfo : list) {
            if (appInfo.pid == pid) {
                pkgName = appInfo.processName;
                break;
            }
        }
        return pkgName;
    }

    /**
     * MSG_TIME_OUT_V2 is handled by mTimerHandler and MSG_GET_MESSAGE_V2 by mHandler.
     */
    public static final int MSG_TIME_OUT_V2 = 20000;
    public static final int MSG_GET_MESSAGE_V2 = 20001;

    private boolean mIsWaiting = false;
    /**
     * True from the moment a server socket starts listening until validated data arrives or its
     * timeout fires; mWaitingPortV2 is that socket's port, and it lets repeat requests reuse the
     * socket.
     */
    private boolean mIsWaitingV2 = false;
    private int mWaitingPortV2 = -1;

    /**
     * Set shared data
     * 
     * @return false if error happens
     */
    public boolean setDataByName(String dataName, String data) {
        logger.v("setDataByName...start, dataName: " + dataName + ", data: "
                + data);
        if (data == null) {
            return false;
        }

        boolean isSuccess = true;
        String path = mContext.getFilesDir().getAbsolutePath();
        path += ("/" + dataName);
        File dataFile = new File(path);

        FileOutputStream out = null;

        try {
            // The result is ignored: if the file already exists, the FileOutputStream opened next
            // truncates it anyway.
            dataFile.createNewFile();
            logger.v("dataFile.path: " + dataFile.getAbsolutePath());
            out = new FileOutputStream(dataFile);
            byte[] bytes = data.getBytes();
            out.write(bytes, 0, bytes.length);
            logger.v("write file successful");
            mIsWaiting = false;
        } catch (IOException e) {
        	Log.e(TAG, "SAF-A Exception:570004");
            e.printStackTrace();
            isSuccess = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            	Log.e(TAG, "SAF-A Exception:570005");
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Get shared data, need seeker be the same APK
     * 
     * @return null if error happens
     */
    public String getDataByName(String dataName) {
        logger.v("getDataByName...start, dataName: " + dataName);
        String data = null;
        String path = mContext.getFilesDir().getAbsolutePath();
        logger.v("path: " + path);
        path += ("/" + dataName);

        File dataFile = new File(path);
        if (!dataFile.exists()) {
            logger.v("file does not exist: " + dataFile.getAbsolutePath());
            return data;
        }
        // The buffer is sized to the file's length and filled by a single read call.
        byte[] bytes = new byte[(int) dataFile.length()];
        FileInputStream in = null;
        int len = 0;
        try {
            in = new FileInputStream(dataFile);

            len = in.read(bytes);
            data = new String(bytes, 0, len);

        } catch (FileNotFoundException e) {
        	Log.e(TAG, "SAF-A Exception:570002");
            e.printStackTrace();
            data = null;
        } catch (IOException e) {
        	Log.e(TAG, "SAF-A Exception:570001");
            e.printStackTrace();
            data = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            	Log.e(TAG, "SAF-A Exception:570003");
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * object, so that thread must have a looper; data callbacks then run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            logger.v("handle message: " + msg.what);
            switch (msg.what) {
                // The received text is taken from obj and a port from arg1; messages with an empty
                // header or a non-positive port are dropped.
                case MSG_GET_MESSAGE_V2:
                    String orgMsg = (String)msg.obj;
                    int port = msg.arg1;
                    
                    String header = getMsgHeader(orgMsg);
                    logger.v("getHeader: " + header);
                    
                    if (TextUtils.isEmpty(header) || port <= 0) {
                        break;
                    }
                    
                    if (!header.startsWith("0x")) {
                        header = "0x" + header;
                    }
                    int pid;
                    try {
                        // Example: "0000000000001234hello" gives the header "0x0000000000001234",
                        // which decodes to pid 4660; a header beyond int range throws, and the
                        // message is dropped.
                        pid = Integer.decode(header);
                    } catch (NumberFormatException e) {
                        break;
                    }
                    logger.v("pid: " + pid + ", port: " + port);
                    if (pid <= 0) {
                        break;
                    }
                    
                    final String message = orgMsg;
                    // The payload is delivered only if the peer check confirms this pid owns the
                    // port and passes the package and signature checks.
                    checkPeerValidation(pid, port, mContext, new IOnGotPeerValidationListener() {
                        
                        @Override
                        public void peerValidation(int result) {
                            logger.v("check shared data seeker, result: " + result);
                            if (result == PEER_VALIDE) {
                                // Clearing the flag first means the pending timeout only closes
                                // the socket and does not report a timeout.
                                mIsWaitingV2 = false;
                                // strip the pid header
                                String body = getMsgBody(message);

                                if (mListenerV2 != null) {
                                    mListenerV2.onGotSharedData("suc", body.getBytes());
                                }
                            
                            } else {
                                logger.v("got message from invalid apk: " + message);
                            }
                        }
                    });                   
                                  
                    break;
            }
        }
    };

    /**
     * Both helpers split at the fixed 16-character pid header that sendSharedData writes; shorter
     * or empty text yields null.
     */
    private String getMsgHeader(String message) {
        if (TextUtils.isEmpty(message) || message.length() < 16) {
            return null;
        }
        
        return message.substring(0, 16);
    }
    
    private String getMsgBody(String message) {
        if (TextUtils.isEmpty(message) || message.length() < 16) {
            return null;
        }
        
        return message.substring(16);
    }
    
    /**
     * Handles the deadline set by getSharedData for one listening port.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            logger.v("mTimerHandler.handle message: " + msg.what);

            switch (msg.what) {
                case MSG_TIME_OUT_V2:

                    final int port = msg.arg1;

                    // "end" is sent to the listening port on a background thread at every
                    // deadline, even after data arrived, so socket I/O stays off the looper
                    // thread.
                    new Thread(new Runnable() {
                        public void run() {
                            ShareDataClientSocket socket = new ShareDataClientSocket(
                                    ADDR, port);
                            socket.sendMsg("end");
                            socket.closeSocket();
                        }
                    }).start();

                    // an answered request, or an earlier one, only has its socket ended
                    if (!mIsWaitingV2 || port != mWaitingPortV2) {
                        break;
                    }
                    mIsWaitingV2 = false;

                    if (mListenerV2 != null) {
                        mListenerV2.onGotSharedDataTimeOut();
                    }

                    break;
            }
        }
    };

    /**
     * Send the shared data to the seeker listening on the given port
     * 
     * @param port local port of the seeker
     * @param message data to send
     */
    public void sendSharedData(final int port, final String message) {
        logger.v("sendSharedDataV2..start, original message: " + message);
        if (message == null) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                ShareDataClientSocket socket = new ShareDataClientSocket(ADDR,
                        port);
                
                Integer pid = android.os.Process.myPid();
                
                StringBuilder strb = new StringBuilder(message.length() + 16);
                
                String pidStr = Integer.toHexString(pid);                
                // A positive int has at most 8 hex digits, so at least 8 zeros are padded and the
                // header is always exactly 16 characters.
                int count = 16 - pidStr.length();
                //fill in zero
                for (int i = 0; i < count; i++) {
                	strb.append('0');
                }                
                
                strb.append(pidStr);
                strb.append(message);                
                logger.v("construct message: " + strb.toString());
                socket.sendMsg(strb.toString());
                
                socket.closeSocket();
            }
        }).start();
    }

    /**
     * Get shared data from the local file, or else request it by broadcast
     * and wait for it on a local socket
     */
    public void getSharedData(String dataName, int timeOut,
            IOnGotShareDataListener listener) {
        logger.v("getSharedDataV2...start");
        if (mContext == null) {
            return;
        }

        // Stored even when a request is already pending, so the newest caller receives the
        // eventual result or timeout.
        mListenerV2 = listener;

        String data = getDataByName(dataName);
        if (!TextUtils.isEmpty(data)) {
            if (mListenerV2 != null) {
                mListenerV2.onGotSharedData("suc", data.getBytes());
            }

            return;
        }

        // While already waiting, no new socket is created and the pending port is reused;
        // otherwise a new server socket reporting to mHandler supplies the port.
        ShareDataServerSocket server = mIsWaitingV2 ? null : new ShareDataServerSocket(mHandler);
        final int port = mIsWaitingV2 ? mWaitingPortV2 : server.getPort();

        // A non-positive port ends the call with no listener thread, timer or broadcast, and no
        // callback.
        if (port <= 0) {
            return;
        }

        if (!mIsWaitingV2) {
            // start socket listening
            new Thread(new Runnable() {
                public void run() {
                    if (port > 0) {
                        server.beginListen();
                    }
                }
            }).start();
            // Set after the listener thread starts; the timeout message carries the port so
            // mTimerHandler can match it to mWaitingPortV2.
            mIsWaitingV2 = true;
            mWaitingPortV2 = port;

            // start time out handler
            Message msg = new Message();
            msg.what = MSG_TIME_OUT_V2;
            msg.arg1 = port;
            // The deadline is timeOut milliseconds from now on the uptime clock.
            mTimerHandler.sendMessageAtTime(msg, SystemClock.uptimeMillis()
                    + timeOut);
        }

        // Sent on every call, including repeats that reuse the pending port, so responders learn
        // where to reply.
        Intent intent = new Intent("valledor.GET_SHARED_DATA_V2");
        intent.putExtra(KEY_DATA_PORT, port);
        intent.putExtra(KEY_DATA_NAME, dataName);
        intent.putExtra(KEY_PID, android.os.Process.myPid());
        mContext.sendBroadcast(intent);
    }

    /**
     * Uses the default TIME_OUT of 10 000 ms.
     */
    public void getSharedData(String dataName, IOnGotShareDataListener listener) {
        getSharedData(dataName, TIME_OUT, listener);
    }
}
