/*
 * Runs real refreshes over HTTP against a local feed server and checks what they leave behind: the
 * cache, the status texts, the open screen, any widgets and the scheduled update jobs. Each test
 * gets a fresh temp file served on PORT. A test changes the response by rewriting or deleting the
 * file, or by swapping in a server of its own, and stop tears down whichever server is left.
 * FeedStore.refresh is called directly and its results are read at once. Button taps and jobs are
 * waited on through Feeds.awaitRefresh or by polling.
 */
package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import feedserver.FeedServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 11 against the feed stand-in, which the build points FeedStore.FEED_URL at. */
@RunWith(RobolectricTestRunner.class)
public class FeedRefreshTest {
    /**
     * Read from the feed.port system property. It must be set, or unboxing the missing value fails
     * while the class loads.
     */
    static final int PORT = Integer.getInteger("feed.port");
    /**
     * A valid two-item feed. everyFailureKeepsTheLastGoodFeed relies on these two items to show
     * that a failed refresh left the cache alone.
     */
    static final String GOOD = Feeds.feed(Feeds.item("a", "speed", "国道2号", "国道2号 / 岩国", "day", AppScreenTest.ALLOWED), Feeds.item("b", "speed", "国道9号", "国道9号 / 萩", "night_early", AppScreenTest.ALLOWED));
    final Context context = RuntimeEnvironment.getApplication();
    Path file;
    HttpServer server;

    @Before public void serve() throws Exception { file = Files.createTempFile("feed", ".json"); write(GOOD); server = FeedServer.start(file, PORT); }
    /**
     * server is null when a test stopped it and did not start another.
     */
    @After public void stop() throws Exception { if (server != null) server.stop(0); Files.deleteIfExists(file); }

    void write(String body) throws Exception { Files.write(file, body.getBytes(StandardCharsets.UTF_8)); }

    @Test public void refreshButtonFetchesTheFeedAndRedrawsTheOpenScreenAndWidgets() {
        // Stopping the server first makes the launch's own refresh fail, so any rows seen later
        // come from the button.
        server.stop(0); server = null;
        MainActivity activity = AppScreenTest.launch(new Intent());
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TodayWidget.class, R.layout.today_widget);
        assertTrue(AppScreenTest.rows(activity).isEmpty());
        // The server restarts and the button is clicked inside the wait, so the wait covers the
        // fetch the button starts.
        Feeds.awaitRefresh(() -> { try { server = FeedServer.start(file, PORT); } catch (Exception e) { throw new AssertionError(e); } AppScreenTest.click(activity, "最新情報を取得"); });
        assertEquals(2, AppScreenTest.rows(activity).size());
        // After a successful fetch, the device-check line shows a month/day and a two-digit time.
        assertTrue(AppScreenTest.lines(activity).stream().anyMatch(line -> line.matches("端末確認 \\d{1,2}/\\d{1,2} \\d{2}:\\d{2}")));
        // The same refresh redraws the widget added after launch, and its list is now visible.
        assertEquals(View.VISIBLE, shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(R.id.widget_list).getVisibility());
    }

    @Test public void everyFailureKeepsTheLastGoodFeed() throws Exception {
        // A first successful refresh sets the last-check time that every failure below must keep
        // reporting.
        FeedStore.refresh(context);
        String checked = FeedStore.status(context).substring("端末確認 ".length());
        // Inserts a million-character string ahead of "days" and leaves the feed otherwise valid,
        // so only its size differs from GOOD.
        String big = GOOD.replace("\"days\"", "\"pad\":\"" + "x".repeat(1000000) + "\",\"days\"");
        // Each case fails a different way: oversized, malformed JSON, another prefecture, schema
        // 2, and (null) the file deleted so there is nothing to serve.
        for (String body : new String[] { big, "{not json", GOOD.replace("山口県", "広島県"), GOOD.replace("\"schema_version\":1", "\"schema_version\":2"), null }) {
            if (body == null) Files.delete(file); else write(body);
            FeedStore.refresh(context);
            // After each failure, the cache still holds GOOD's two items and the status keeps the
            // earlier check time.
            assertEquals(2, FeedStore.cached(context).items.size());
            assertEquals("通信エラー・前回確認 " + checked, FeedStore.status(context));
            assertEquals("通信エラー", FeedStore.compactStatus(context));
        }
        // A redirect to a good feed is not followed, and neither is a server that has stopped answering
        write(GOOD); server.stop(0); server = FeedServer.start(file, PORT + 1);
        HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        redirect.createContext("/", exchange -> { exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + (PORT + 1) + FeedServer.PATH); exchange.sendResponseHeaders(302, -1); exchange.close(); });
        redirect.start();
        try { FeedStore.refresh(context); } finally { redirect.stop(0); }
        assertEquals("通信エラー・前回確認 " + checked, FeedStore.status(context));
        // Nothing listens on PORT once the redirect server stops, so this refresh fails to
        // connect.
        FeedStore.refresh(context);
        assertEquals("通信エラー・前回確認 " + checked, FeedStore.status(context));
        assertEquals(2, FeedStore.cached(context).items.size());
    }

    @Test public void updateJobIsScheduledAndRunsARefresh() throws Exception {
        // Three calls leave two pending jobs, so scheduling again replaces a job by its ID rather
        // than adding a copy.
        UpdateJob.schedule(context, false); UpdateJob.schedule(context, false); UpdateJob.schedule(context, true);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        JobInfo periodic = scheduler.getPendingJob(2001), once = scheduler.getPendingJob(2002);
        // The periodic job is persisted and runs every 1,800,000 ms within a 600,000 ms flex
        // window, on any network.
        assertTrue(periodic.isPeriodic() && periodic.isPersisted()); assertEquals(1800000L, periodic.getIntervalMillis()); assertEquals(600000L, periodic.getFlexMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, periodic.getNetworkType()); assertFalse(once.isPeriodic()); assertEquals(JobInfo.NETWORK_TYPE_ANY, once.getNetworkType());
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // onStartJob returns true because the work goes on off the main thread. The wait ends on
        // the refresh's CHANGED broadcast.
        Feeds.awaitRefresh(() -> assertTrue(job.onStartJob(parameters(2002))));
        // Polls up to 200 times at 10 ms for the job to call jobFinished.
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished()); assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(2, FeedStore.cached(context).items.size());
        assertTrue(job.onStopJob(parameters(2002)));
        // Stopping the periodic job mid-fetch leaves the one-shot job queued behind it to run
        server.stop(0); CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1); AtomicInteger requests = new AtomicInteger();
        // The replacement server holds the first request open until release, then answers 404 to
        // every request.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> { if (requests.incrementAndGet() == 1) { reached.countDown(); try { release.await(); } catch (InterruptedException e) { } } exchange.sendResponseHeaders(404, -1); exchange.close(); });
        server.start();
        // The periodic job's fetch is now blocked on the server.
        assertTrue(job.onStartJob(parameters(2001))); assertTrue(reached.await(5, TimeUnit.SECONDS));
        // The one-shot starts while the periodic fetch is still blocked, and the periodic job is
        // stopped before the server lets go.
        assertTrue(job.onStartJob(parameters(2002))); assertTrue(job.onStopJob(parameters(2001))); release.countDown();
        for (int i = 0; i < 200 && requests.get() < 2; i++) Thread.sleep(10);
        // A second request shows that the queued one-shot ran its own fetch after the stopped job.
        assertEquals(2, requests.get());
    }

    /**
     * Only the job ID is filled in; every other argument is null, zero or false.
     */
    static JobParameters parameters(int id) { return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null); }
}
