/*
 * Checks that the download engine continues a partly written file from a local HTTP server that
 * honours Range headers. The server records each Range header it gets and serves from the parsed
 * offset. An in-memory store keeps the session rows in a list. A callback turns progress,
 * completion and errors into strings on a queue, which the test drains with timeouts. The test
 * then checks that the first request asked only for the missing bytes, that the file equals the
 * payload and the row is done, and that a missing path reports an HTTP error.
 */
package com.zaltatro.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zaltatro.download.DownloadCallback;
import com.zaltatro.download.DownloadFile;
import com.zaltatro.download.IDataListener;
import com.zaltatro.download.IDataStore;
import com.zaltatro.download.StreamSession;
import com.zaltatro.framework.component.log.Logger;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The app update download: a partly fetched file is continued, the row ends done, errors are reported. */
public class DownloadEngineTest {

    @Test
    public void resumesAPartialFileAndReportsDoneOrTheError() throws Exception {
        byte[] apk = new byte[300 * 1024];
        // A fixed seed gives the same 300 KiB payload on every run, so a mismatch at the end
        // points at the engine and not at the data.
        new java.util.Random(7).nextBytes(apk);
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Stripping non-digits from a header like bytes=102400- leaves 102400, the offset to
            // serve from; only the open start- form parses to its start this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The response is 206 for a ranged request and 200 otherwise, with the remaining
            // length as the body size: 307200 - 102400 = 204800 bytes on the first call.
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            exchange.getResponseBody().write(apk, from, apk.length - from);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        // The first 100 KiB written here are what the engine should detect and continue from.
        File file = new File(Files.createTempDirectory("dl").toFile(), "v2.0");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk, 0, 100 * 1024);
        }
        List<StreamSession> rows = new ArrayList<>();
        IDataStore store = new IDataStore() {
            // The row id is the list size, so the first session gets 1.
            public long insert(StreamSession session) { rows.add(session); return rows.size(); }
            // This changes nothing in the list, so the later state check passes only because rows
            // holds the same StreamSession object that the engine changes.
            public boolean update(StreamSession session) { return true; }
            public List<StreamSession> query(String clause, String[] params) { return new ArrayList<>(rows); }
        };
        BlockingQueue<String> events = new ArrayBlockingQueue<>(1000);
        IDataListener listener = new DownloadCallback() {
            @Override
            public void onProgressChanged(DownloadFile f, int state) {
                // Completion becomes done and progress becomes downloaded/total, so the loop below
                // can tell them apart.
                events.add(state == IDataListener.STATE_DONE ? "done" : f.getDownloadedSize() + "/" + f.getFileSize());
            }
            @Override
            public void onError(DownloadFile f, int errorType) {
                events.add("error " + errorType);
            }
        };
        DownloadEngine engine = new DownloadEngine(store, Logger.getInstance());
        try {
            assertTrue(engine.invoke(url, file.getPath(), listener));
            String event;
            String last = null;
            // Every event before done must be a progress line whose total is the full file length.
            // A poll that times out after 10 s gives null and fails the assertion.
            while (!"done".equals(event = events.poll(10, TimeUnit.SECONDS))) {
                assertTrue("progress, not " + event, event != null && event.endsWith("/" + apk.length));
                last = event;
            }
            // The last progress report before done must show the whole file: 307200/307200.
            assertEquals(apk.length + "/" + apk.length, last);
            // The first request must start at byte 102400, which proves the engine used the size
            // of the existing file.
            assertEquals("bytes=" + 100 * 1024 + "-", ranges.get(0));
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(IDataListener.STATE_DONE, rows.get(0).getState());
            assertEquals(0, engine.queryState(url));

            // No context matches /missing.apk, so the server answers 404. The separate .b target
            // leaves the finished file as it is.
            assertTrue(engine.invoke(url.replace("app.apk", "missing.apk"), file.getPath() + ".b", listener));
            assertEquals("error " + IDataListener.ERROR_HTTP, events.poll(10, TimeUnit.SECONDS));
        } finally {
            // This runs even when an assertion fails, so neither the engine nor the server's port
            // is left running.
            engine.release();
            server.stop(0);
        }
    }
}
