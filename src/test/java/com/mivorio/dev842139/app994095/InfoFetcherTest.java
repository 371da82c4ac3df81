/*
 * Checks how InfoFetcher reads a stream server's status page, using a local HTTP server. The
 * server answers only the status path, with the statusPage body, and gives 404 for any other path
 * or when statusPage is null. fetch runs the fetcher to completion, then idles the main looper so
 * the listener calls land in info and errors. The tests cover a well-formed status line, a missing
 * page, malformed lines and a stopped server, with the error code and the shared empty info each
 * one yields.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoFetcherTest {
    private HttpServer server;
    private String streamUrl;
    /** The body the server sends for /7.html; null for none (404). */
    private volatile String statusPage;
    /**
     * Volatile because it is written on the server's handler thread and read on the test thread.
     */
    private volatile String userAgent;

    private ShoutcastInfo info;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and streamUrl is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the status path is answered from statusPage. The fetcher is given the
                // /stream URL and must ask for this path on the same host itself.
                String page = "/7.html".equals(exchange.getRequestURI().getPath()) ? statusPage : null;
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
                // An empty body is sent with length -1, which tells the server there is no
                // response body at all.
                exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch() throws Exception {
        info = null;
        errors.clear();
        InfoFetcher fetcher = new InfoFetcher(new InfoFetcher.TrackLoadListener() {
            @Override
            public void onTrackInfo(ShoutcastInfo result) {
                info = result;
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        });
        // get() blocks until the background work ends, and the idle then runs what was posted back
        // to the main looper.
        fetcher.execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheStatusLineFieldsInOrder() throws Exception {
        statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        fetch();

        assertEquals(0, errors.size());
        assertEquals("Artist - Song, Live", info.getCurrentSong());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // Stream servers give the page only to browsers.
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void serverWithoutStatusPageGivesMinusOneForTheStreamUrl() throws Exception {
        statusPage = null;
        fetch();

        // The page keeps the URL as bad on -1 (Audio551743StreamInfoListener.onError), then shows no status.
        assertEquals(1, errors.size());
        assertEquals(streamUrl + " -1", errors.get(0));
        assertSame(ShoutcastInfo.empty(), info);
    }

    @Test
    public void malformedStatusLineGivesMinusThree() throws Exception {
        // Each page fails a different way: six fields with no song, a non-numeric field, and a
        // line not wrapped in a body element. All three give -3.
        String[] pages = {
                "<html><body>12,1,40,100,9,128</body></html>",
                "<html><body>12,1,forty,100,9,128,Song</body></html>",
                "12,1,40,100,9,128,Song",
        };
        for (String page : pages) {
            statusPage = page;
            fetch();

            assertEquals(page, streamUrl + " -3", errors.get(0));
            assertSame(page, ShoutcastInfo.empty(), info);
        }
    }

    @Test
    public void unreachableServerGivesMinusThree() throws Exception {
        // With the server stopped the connection fails, and that counts as -3, not -1 as for a
        // 404.
        server.stop(0);
        fetch();

        assertEquals(streamUrl + " -3", errors.get(0));
        assertSame(ShoutcastInfo.empty(), info);
    }
}
