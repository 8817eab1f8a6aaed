/*
 * Tests the package download list and DownloadService against a local HTTP server that serves
 * files from stubs/packages. Each test resets shared state and points the "Download_server" config
 * at that server. It then opens DownloadActivity and reads the rows through their view holders.
 * The server sends half of each body and then blocks on a latch, which lets a test see
 * mid-download progress and queued rows. Releasing the latch lets every download finish.
 */
package com.alnora.zjxh.downloadPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.alnora.zjxh.R;
import com.alnora.zjxh.TestSupport;
import com.alnora.zjxh.data.TourDataTool;
import com.alnora.zjxh.total.download.DownloadService;
import com.alnora.zjxh.total.model.DownloadDataPackageObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** The download list, its rows' states, and DownloadService fetching from stubs/packages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Bound to port 0, so the system picks a free port; setUp reads that port back when it builds
     * the config URL.
     */
    private HttpServer server;
    /** Each response stops after its first half until this opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * File names that the handler answers with 404 even when the file exists; only the last path
     * segment is compared.
     */
    private final Set<String> missing = new HashSet<String>();
    private DownloadActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 asks for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash and resolves the request path under stubs/packages relative
            // to the working directory, so "/lingyin.json" maps to stubs/packages/lingyin.json.
            Path file = Paths.get("stubs/packages", exchange.getRequestURI().getPath().substring(1));
            if (missing.contains(file.getFileName().toString()) || !Files.exists(file)) {
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            // Declares the full length even though only half is sent before the gate opens, so the
            // client knows the total size. The tests expect a progress of 50 while the response is
            // paused.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Integer division splits odd lengths unevenly: a 7-byte body is written as 3
                // bytes, then 4 after the gate opens.
                out.write(body, 0, body.length / 2);
                out.flush();
                // Parks the handler thread until a test or tearDown counts the latch down. A
                // CountDownLatch never resets, so after one countDown every later response streams
                // in full.
                gate.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Set after start() so the URL carries the port the server actually got.
        TestSupport.setConfig("Download_server", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        // Opens the gate before stopping, so no handler thread stays blocked on await once the
        // server shuts down.
        gate.countDown();
        server.stop(0);
    }

    private void open() {
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Builds the service from the first intent that TestSupport recorded as started, so the
        // activity's start request gets a running DownloadService. get(0) fails if the activity
        // started none.
        Robolectric.buildService(DownloadService.class, TestSupport.startedServices().get(0)).create();
        list = activity.findViewById(R.id.recyclerView);
    }

    private DownloadAdapter.ViewHolder row(int position) {
        // Returns null for a position that is not laid out; every caller here uses positions 0 to
        // 2.
        return (DownloadAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String button(int position) {
        DownloadAdapter.ViewHolder row = row(position);
        // The row's state text is the cancel button's label when the button is visible, otherwise
        // the status text. Tests compare either one through this single string.
        return row.btn_cancel.getVisibility() == View.VISIBLE ? row.btn_cancel.getText().toString()
                : row.tv_status.getText().toString();
    }

    private void waitForRow(int position, String state) throws Exception {
        TestSupport.waitFor("row " + position + " " + state, () -> button(position).equals(state));
    }

    @Test
    public void listShowsEveryPackageWithItsHeaderSizeAndState() throws Exception {
        // Marks hangzhou.json (ids 1, 0) as already installed, so row 0 is expected to show as
        // downloaded.
        TestSupport.install("hangzhou.json", 1, 0);
        open();
        // Row 0 shows the city header. Row 1 opens the spot group and shows the spot header. Row 2
        // follows a spot row and shows no header.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hangzhou", row(0).tv_data_name.getText().toString());
        assertEquals(View.VISIBLE, row(0).ll_title_city.getVisibility());
        assertEquals(View.GONE, row(0).ll_title_spot.getVisibility());
        assertEquals("0.65K", row(0).tv_size.getText().toString());
        assertEquals("downloaded", button(0));
        assertEquals(View.VISIBLE, row(1).ll_title_spot.getVisibility());
        assertEquals("Download", button(1));
        assertEquals(View.GONE, row(2).ll_title_spot.getVisibility());
    }

    @Test
    public void downloadShowsProgressQueuesASecondRowThenBothAreDownloaded() throws Exception {
        open();
        row(1).btn_cancel.performClick();
        // The server is paused at half, so the size text and the progress bar are expected to show
        // half of the total.
        TestSupport.waitFor("progress", () -> row(1).tv_size.getText().toString().equals("0.35K/0.70K"));
        assertEquals("Cancel", button(1));
        assertEquals(50, row(1).progressBar.getProgress());
        row(2).btn_cancel.performClick();
        // A second click while row 1 is running is expected to queue row 2 with an indeterminate
        // bar rather than start it.
        waitForRow(2, "Waiting");
        assertTrue(row(2).progressBar.isIndeterminate());

        // Releases the paused response, so row 1 finishes and the queued row 2 runs to completion.
        gate.countDown();
        waitForRow(1, "downloaded");
        waitForRow(2, "downloaded");
        assertTrue(TourDataTool.isAllAudioDataComplete(3, 2));
        assertEquals(5, TourDataTool.getAllTourData().size());
    }

    @Test
    public void cancelAndWaitingButtonsTakeRowsOutOfTheQueue() throws Exception {
        open();
        row(1).btn_cancel.performClick();
        waitForRow(1, "Cancel");
        row(2).btn_cancel.performClick();
        waitForRow(2, "Waiting");
        row(2).btn_cancel.performClick();
        waitForRow(2, "Download");
        row(1).btn_cancel.performClick();
        waitForRow(1, "Download");
        // -1 means the package with these ids is no longer in the wait list after its button was
        // pressed again.
        assertEquals(-1, DownloadService.getWaitListPosition(2, 2));

        // Opens the gate before starting row 0, so its download is not paused halfway.
        gate.countDown();
        row(0).btn_cancel.performClick();
        waitForRow(0, "downloaded");
        // The cancelled package is expected to stay incomplete even though the server could have
        // finished sending it.
        assertFalse(TourDataTool.isAllAudioDataComplete(2, 2));
    }

    @Test
    public void longPressDeletesADownloadedPackage() throws Exception {
        TestSupport.install("hangzhou.json", 1, 0);
        open();
        row(0).rl_main.performLongClick();
        waitForRow(0, "Download");
        assertFalse(TourDataTool.isAllAudioDataComplete(1, 0));
    }

    @Test
    public void packageTheServerLacksEndsWithoutAFileAndTheQueueGoesOn() throws Exception {
        // lingyin.json gets a 404. The gate is opened first, so the other queued package downloads
        // without pausing.
        missing.add("lingyin.json");
        gate.countDown();
        open();
        row(1).btn_cancel.performClick();
        row(2).btn_cancel.performClick();
        waitForRow(2, "downloaded");
        // The failed row is expected to fall back to "Download" while the queue moves on to row 2.
        assertEquals("Download", button(1));
        assertFalse(TourDataTool.isAllAudioDataComplete(2, 2));
    }

    @Test
    public void adapterSizesHeadersAndRunningRowFollowTheRowsAbove() throws Exception {
        open();
        // An adapter separate from the activity's list. 5242880 is 5 × 1048576 and is expected to
        // show as "5.00M"; 524288 is 512 × 1024 and is expected to show as "512.00K".
        DownloadAdapter adapter = new DownloadAdapter(activity, Arrays.asList(
                new DownloadDataPackageObject(7, 2, "Big", 5242880f, "big.json"),
                new DownloadDataPackageObject(8, 2, "Small", 524288f, "small.json"),
                new DownloadDataPackageObject(9, 0, "City", 2048f, "city.json")));
        FrameLayout parent = new FrameLayout(activity);
        // One holder is rebound to each position, so every assertion reads the state of the most
        // recent bind.
        DownloadAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("5.00M", holder.tv_size.getText().toString());
        assertEquals(View.VISIBLE, holder.ll_title_spot.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("512.00K", holder.tv_size.getText().toString());
        // The second row of the same type (2) follows a row of that type, so its spot header is
        // expected to be hidden.
        assertEquals(View.GONE, holder.ll_title_spot.getVisibility());
        adapter.onBindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.ll_title_city.getVisibility());

        // Queues a package with ids 7, 2 so that the adapter's row 0 matches the queue head and
        // shows live progress.
        DownloadService.sendAddDownloadBroadcast(activity, new DownloadDataPackageObject(7, 2, "Big", 5242880f, "hangzhou.json"));
        TestSupport.waitFor("queued", () -> DownloadService.getWaitListPosition(7, 2) == 0);
        activity.percent = 40;
        // 2097152 is 2 × 1048576, so with a total of 5242880 the size text is expected as
        // "2.00M/5.00M", and percent 40 goes to the bar.
        activity.nowLength = 2097152f;
        adapter.onBindViewHolder(holder, 0);
        assertEquals("2.00M/5.00M", holder.tv_size.getText().toString());
        assertEquals(40, holder.progressBar.getProgress());
    }
}
