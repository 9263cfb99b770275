/*
 * Tests the NetWorkCore request helpers against small local HTTP servers and the shared test
 * server, recording each message their results post to a main-looper handler. GET is checked for
 * how its query reaches the server and for how many times it retries after empty replies. POST is
 * checked for still answering the caller when a value is null. The schedule download is checked
 * for how it reports a failure and its progress. Each test calls a helper, waits for messages in
 * got and drains background work before counting, so a late retry or extra message would show.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.FileOperate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The requests under every screen: what reaches the caller's handler, and what reaches the server. */
public class NetWorkCoreTest extends AppTestCase {
    /**
     * Copies of each delivered message, in arrival order; a copy is kept because the looper
     * recycles the original after handleMessage returns.
     */
    private final List<Message> got = new ArrayList<>();
    /**
     * Bound to the main looper, so results posted from background threads arrive on the thread the
     * test waits on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }
    };
    /**
     * A started activity passed as the context each helper needs, for example for the loading
     * dialog a post opens.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void getEncodesItsValuesAndAsksAgainAfterAnEmptyReplyThreeTimesAtMost() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The first request gets an empty body and each later one a JSON code, so the trace is:
        // empty reply, one retry, then that code as the single answer.
        String url = otherServer(ex -> {
            asked.add(ex.getRequestURI().getQuery());
            byte[] body = (asked.size() == 1 ? "" : "{\"code\":\"0000\"}").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the JDK HttpServer there is no body at all, which is how the
            // empty reply is made.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        HashMap<String, String> params = new HashMap<>();
        // Non-ASCII text, spaces and an ampersand test the value's encoding; getQuery returns it
        // decoded, so the server should see the original text each time.
        params.put("text", "鸭肠 & 毛肚");
        NetWorkCore.doGet(url + "x", params, handler, screen);
        waitUntil("the answer", () -> !got.isEmpty());
        // Draining here makes sure no further retry or second message follows the first answer.
        finishBackgroundWork();
        assertEquals(1, got.size());
        assertEquals("{\"code\":\"0000\"}", got.get(0).obj);
        // Two identical queries: the first request plus one retry after its empty reply.
        assertEquals(List.of("text=鸭肠 & 毛肚", "text=鸭肠 & 毛肚"), asked);

        List<String> emptyAsked = new CopyOnWriteArrayList<>();
        // A server that never sends a body, to find where retrying stops.
        String empty = otherServer(ex -> {
            emptyAsked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        got.clear();
        NetWorkCore.doGet(empty + "x", null, handler, screen);
        waitUntil("the last answer", () -> !got.isEmpty());
        finishBackgroundWork();
        // Four requests are the first one plus three retries, after which the empty reply is
        // handed to the caller as it is.
        assertEquals(4, emptyAsked.size());
        assertEquals(1, got.size());
        assertEquals("", got.get(0).obj);
    }

    @Test
    public void postsWithAMissingValueSendNothingAndStillAnswer() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("feedBack.userId", "1");
        params.put("feedBack.context", null);
        // feedBack.context is null, so no feedback is stored, yet the caller still gets an answer
        // with what 0.
        NetWorkCore.doPost(SERVER.baseUri() + "user!saveFeedback.action", params, handler, screen);
        // Taken right after the post so the wait below can see this post's loading dialog being
        // dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("the answer", () -> got.size() == 1 && !loading.isShowing());
        // The variant without a toast must answer once as well.
        NetWorkCore.doPostNotToast(SERVER.baseUri() + "user!saveFeedback.action", params, handler, screen);
        waitUntil("the second answer", () -> got.size() == 2);
        assertEquals(0, got.get(0).what);
        assertEquals(0, got.get(1).what);
        // Neither post stored any feedback on the server.
        assertEquals(0, SERVER.feedbacks().size());
    }

    @Test
    public void downloadTellsAFailureAndEndsWithoutALength() throws Exception {
        File apk = FileOperate.mkdirFile("downLoad", "mldp1.0.apk");
        int closed;
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
        // download's connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        NetWorkCore.downLoadSchedule("http://127.0.0.1:" + closed + "/mldp.apk", handler, screen, apk);
        waitUntil("the failure", () -> !got.isEmpty());
        // what 0 marks the failure; otherwise what carries the progress, ending at 100.
        assertEquals(0, got.get(0).what);
        assertFalse("no broken file left", apk.exists());

        byte[] body = new byte[50000];
        String chunked = otherServer(ex -> {
            // A length of 0 makes the JDK server send the body in chunks, so the download sees no
            // content length.
            ex.sendResponseHeaders(200, 0); // no length: sent in chunks
            ex.getResponseBody().write(body);
            ex.close();
        });
        got.clear();
        NetWorkCore.downLoadSchedule(chunked + "mldp.apk", handler, screen, apk);
        // The wait ends once the last message reports 100.
        waitUntil("the end", () -> !got.isEmpty() && got.get(got.size() - 1).what == 100);
        assertEquals(50000, apk.length());
        for (Message m : got) {
            // Without a known length, no progress value may come out negative.
            assertTrue("progress " + m.what, m.what >= 0);
        }
    }

    @Test
    public void folderIsMadeWhenAskedFor() {
        assertTrue(FileOperate.mkdirDirs("cache_data/restraurant_data").isDirectory());
    }
}
