/*
 * Tests the analytics upload end to end. Rows written into the events table are sent by
 * AnalyticsDataSenderService as one gzipped JSON batch to a local AnalyticsCollectionServer, and
 * the service finds that server's address in the bootstrap preference. Sent rows leave the table
 * and rows stay when sending fails. A batch holds only the leading rows that fit in 32 KiB, and
 * the earliest requested start decides when an upload runs.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDataSenderServiceTest {
    private Context context;
    private AnalyticsCollectionServer server;

    @Before
    public void setUp() throws Exception {
        // The service is a process-wide singleton; each test has a new application.
        ReflectionHelpers.setStaticField(AnalyticsDataSenderService.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        server = new AnalyticsCollectionServer();
        // The service takes its upload address from the Analytics-Servers list in this preference,
        // so it must be written before any upload.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("xd.lobby.bootstrapdata", "{\"Analytics-Servers\":[\"" + server.url() + "\"]}")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every row has the same time, device and account and no subAppID. A fresh helper is opened
     * and closed for each insert, so the row is stored before the service opens its own
     * connection.
     */
    private void queue(String eventID, String data) {
        ContentValues row = new ContentValues();
        row.put("time", 1700000000L);
        row.put("deviceID", "dev-1");
        row.put("channelName", "uc");
        row.put("siteName", "9game");
        row.put("accountID", "acc-1");
        row.put("eventID", eventID);
        row.put("data", data);
        SQLAnalyticsDataStorage storage = new SQLAnalyticsDataStorage(context);
        storage.getWritableDatabase().insert("events", null, row);
        storage.close();
    }

    private long queued() {
        SQLAnalyticsDataStorage storage = new SQLAnalyticsDataStorage(context);
        SQLiteDatabase db = storage.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "events");
        storage.close();
        return count;
    }

    /**
     * A fixed seed gives the same string, and so the same gzipped size, on every run. Characters
     * drawn evenly from 64 carry 6 bits each and cannot gzip much below that, about 6750 bytes for
     * 9000 characters.
     */
    private static String noise(int length, long seed) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        Random random = new Random(seed);
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /** Starts an upload at once and waits until the worker thread has run it. */
    private void upload() {
        AnalyticsDataSenderService.startUpload(context, 0);
        idleWorker();
    }

    private void idleWorker() {
        // Uploads run on the service's own Handler. Idling its looper runs only the messages due
        // at the current fake clock time, so a delayed run waits until the clock is advanced.
        Handler worker = ReflectionHelpers.getField(AnalyticsDataSenderService.getInstance(context), "mWorkerHandler");
        shadowOf(worker.getLooper()).idle();
    }

    @Test
    public void uploadSendsQueuedRowsAndDeletesThem() throws Exception {
        queue("login", "{\"level\":3}");
        queue("logout", null);
        upload();

        assertEquals(1, server.batches().size());
        JSONObject batch = server.batches().get(0);
        assertEquals(1, batch.getInt("v"));
        assertEquals("android", batch.getString("os"));
        assertEquals("dev-1", batch.getString("uuid"));
        assertEquals("uc,9game", batch.getString("channel"));
        assertEquals("com.zenrovia.yhyh.aligames", batch.getString("bundle"));
        JSONArray events = batch.getJSONArray("events");
        // Each event is [time, accountID, subAppID, eventID, data]. The null subAppID goes out as
        // an empty string, data is sent as a string rather than parsed JSON, and a row with null
        // data sends only four elements. The batch's uuid comes from deviceID, and channel joins
        // channelName and siteName with a comma.
        assertEquals("[1700000000,\"acc-1\",\"\",\"login\",\"{\\\"level\\\":3}\"]", events.getJSONArray(0).toString());
        assertEquals("[1700000000,\"acc-1\",\"\",\"logout\"]", events.getJSONArray(1).toString());
        assertEquals(0, queued());
    }

    @Test
    public void failedSendKeepsRows() {
        queue("login", null);
        // With the server stopped the post cannot connect, so no row may be deleted.
        server.stop();
        upload();
        assertEquals(1, queued());
    }

    @Test
    public void sendsLargestPrefixThatFits32KiBAndKeepsTheRest() throws Exception {
        // each row gzips to about 6.8 KiB: four fit in 32 KiB, five do not
        for (int i = 0; i < 10; i++) {
            queue("e" + i, noise(9000, i));
        }
        upload();

        JSONArray events = server.batches().get(0).getJSONArray("events");
        // The first four rows in insertion order, about 27 KiB, are sent; adding a fifth would
        // pass 32 KiB, so the other six stay queued.
        assertEquals(4, events.length());
        for (int i = 0; i < 4; i++) {
            assertEquals("e" + i, events.getJSONArray(i).getString(3));
        }
        assertEquals(6, queued());
    }

    @Test
    public void rowTooLargeAloneIsDropped() {
        queue("huge", noise(60000, 1));
        queue("small", null);
        // Nothing is posted, and one of the two rows leaves the queue while the other stays for a
        // later upload.
        upload();
        assertTrue(server.batches().isEmpty());
        assertEquals(1, queued());
    }

    @Test
    public void earlierDelayReplacesPendingRunAndLaterOneIsIgnored() {
        queue("login", null);
        // The delays are 20 s, 10 s and 30 s. Idling at once runs nothing, but advancing the fake
        // clock by 10 s makes the upload due, so the earliest delay decides when it runs.
        AnalyticsDataSenderService.startUpload(context, 20000);
        AnalyticsDataSenderService.startUpload(context, 10000);
        AnalyticsDataSenderService.startUpload(context, 30000);
        idleWorker();
        assertEquals(1, queued());

        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        idleWorker();
        assertEquals(1, server.batches().size());
        assertEquals(0, queued());
    }
}
