/*
 * Tests SharedDataManager's data exchange under Robolectric. A value set by name is answered at
 * once from the file. A request for a peer's data broadcasts a port under KEY_DATA_PORT and waits
 * on a socket there, reporting a timeout through the listener after 10 seconds of looper time. Got
 * records the answer or counts timeouts. advertisedPort reads the port from the last broadcast,
 * and refused scans the log for UpdateManager's refusal warning. A message without a pid header,
 * or from a peer that the apk-auth query refuses, is dropped, so the listener sees only the
 * timeout.
 */
package valledor.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import valledor.framework.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class SharedDataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what the listener is told. */
    static class Got implements SharedDataManager.IOnGotShareDataListener {
        /**
         * Stays null until answered; an answer is stored as "result:bytes", e.g. "suc:1200".
         */
        String data = null;
        int timeOuts = 0;

        public int onGotSharedData(String result, byte[] b) {
            data = result + ":" + new String(b);
            return 0;
        }

        public int onGotSharedDataTimeOut() {
            timeOuts++;
            return 0;
        }
    }

    @Test
    public void getSharedDataIsAnsweredFromTheFile() {
        SharedDataManager manager = new SharedDataManager(app);
        manager.setDataByName("score", "1200");
        assertEquals("1200", manager.getDataByName("score"));
        Got got = new Got();
        manager.getSharedData("score", got);
        // Checked right after the call, so the answer from the file is delivered before
        // getSharedData returns.
        assertEquals("suc:1200", got.data);
    }

    @Test
    public void answerOverLoopbackIsDroppedWhenAuthServerRefusesPeer() throws Exception {
        // make this process look like a peer hosting the framework service,
        // so the message gets as far as the apk-auth query
        int pid = (int) ProcessHandle.current().pid();
        // The shadowed pid is set to the JVM's own, so the pid the message carries matches the
        // running process listed next.
        ShadowProcess.setPid(pid);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), pid, null)));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.applicationInfo = app.getApplicationInfo();
        // Resolving the framework service action to this app's ApplicationInfo makes the package
        // look like a peer that hosts the service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Constants.SAF_FRAMEWORK_SERVICE_ACTION), service);

        SharedDataManager seeker = new SharedDataManager(app);
        Got got = new Got();
        seeker.getSharedData("score", got);

        // A second manager sends "1200" to the port the seeker broadcast.
        new SharedDataManager(app).sendSharedData(advertisedPort(), "1200");
        // Polls at most 100 times, 50 ms apart (5 s), idling the main looper each time so that
        // posted work runs, until the refusal is logged.
        for (int i = 0; i < 100 && !refused(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("peer check reached the apk-auth query", refused());

        // Advancing the looper 10 seconds fires the seeker's timeout; the refused answer never
        // reached the listener.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(got.data);
        assertEquals(1, got.timeOuts);
    }

    @Test
    public void messageWithoutAPidHeaderIsDropped() throws Exception {
        SharedDataManager seeker = new SharedDataManager(app);
        Got got = new Got();
        seeker.getSharedData("score", got);
        ShareDataClientSocket socket = new ShareDataClientSocket("localhost", advertisedPort());
        // There is no pid header in front of the data, so the receiver drops the message.
        socket.sendMsg("not a pid header1200");
        socket.closeSocket();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(got.data);
        assertEquals(1, got.timeOuts);
    }

    @Test
    public void unansweredRequestTimesOut() {
        SharedDataManager manager = new SharedDataManager(app);
        Got got = new Got();
        manager.getSharedData("score", got);
        int port = advertisedPort();
        // The second request reuses the waiting socket, and the same Got later counts only one
        // timeout.
        manager.getSharedData("score", got);  // asked again while waiting: the same socket
        assertEquals(port, advertisedPort());
        // There is no timeout at 9 s but one at 10 s, so the wait ends in that last second.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(0, got.timeOuts);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(got.data);
        assertEquals(1, got.timeOuts);
    }

    private int advertisedPort() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns 0 if the extra is absent; with no broadcast sent at all, get(-1) throws.
        return sent.get(sent.size() - 1).getIntExtra(SharedDataManager.KEY_DATA_PORT, 0);
    }

    private static boolean refused() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateManager")) {
            // Matches the text UpdateManager.startQueryApkAuthTask logs at WARN when it refuses a
            // package.
            if (item.type == Log.WARN && item.msg.startsWith("no apk-auth server, refused")) {
                return true;
            }
        }
        return false;
    }
}
