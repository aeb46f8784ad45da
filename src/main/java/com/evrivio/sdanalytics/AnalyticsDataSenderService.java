/*
 * Uploads queued analytics events in the background as gzipped JSON batches. startUpload gets the
 * process-wide instance, and scheduleUpload either posts the upload runnable for a later uptime or
 * queues it to run as soon as possible. The runnable runs handleActionUpload on the worker thread:
 * it reads the events table, builds a header plus an events array, and binary-searches the largest
 * batch under the size cap. It posts that batch to a server picked from bootstrap data in default
 * shared preferences and deletes the sent rows when the reply is SUCCESS. mScheduledUploadUptime
 * and mIsUploading are shared between calling threads and the worker, and are read and written
 * only under the instance lock.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background upload service for SDAnalytics.
 */
public class AnalyticsDataSenderService {
    /**
     * Taken from the constructor argument through getApplicationContext, so the long-lived
     * singleton keeps only the application context.
     */
    private final Context mAppContext;
    private final HandlerThread mWorkerThread;
    private final Handler mWorkerHandler;
    /**
     * SystemClock.uptimeMillis value at which the delayed post will fire, or 0 when no delayed
     * post is recorded.
     */
    private long mScheduledUploadUptime;
    /**
     * True while the runnable is inside handleActionUpload; scheduleUpload reads it so an
     * immediate request does not queue a second pass during a running one.
     */
    private boolean mIsUploading;

    /**
     * Clears the scheduled time before uploading, so a scheduleUpload call made during the pass
     * can arm a new delayed post; the finally block resets mIsUploading even when the upload
     * throws.
     */
    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (AnalyticsDataSenderService.this) {
                mScheduledUploadUptime = 0;
                mIsUploading = true;
            }

            try {
                handleActionUpload();
            } finally {
                synchronized (AnalyticsDataSenderService.this) {
                    mIsUploading = false;
                }
            }
        }
    };

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AnalyticsDataSenderService sInstance;
    /**
     * Only the first call uses context, to build the instance and start its worker thread; later
     * calls return the same object.
     */
    public static AnalyticsDataSenderService getInstance(Context context) {
        if(null == sInstance) {
            synchronized (AnalyticsDataSenderService.class) {
                if(null == sInstance)
                    sInstance = new AnalyticsDataSenderService(context);
            }
        }

        return sInstance;
    }

    /**
     * A null context is ignored; delayMillis of 0 or less requests an immediate upload.
     */
    public static void startUpload(Context context, int delayMillis) {
        if(null == context)
            return;

        AnalyticsDataSenderService.getInstance(context).scheduleUpload(delayMillis);
    }

    private AnalyticsDataSenderService(Context appContext){
        mScheduledUploadUptime = 0;
        mIsUploading = false;
        mAppContext = appContext.getApplicationContext();
        // One dedicated looper thread for the process: every upload runs serially on it, so two
        // passes never overlap.
        mWorkerThread = new HandlerThread("AnalyticsUploadThread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Example: with a post pending at uptime 10000 and now at 5000, a delay of 3000 gives 8000,
     * which is sooner, so the old post is removed and 8000 is posted; a delay of 6000 gives 11000,
     * which is later, so the call returns and 10000 stands.
     */
    private synchronized void scheduleUpload(int delayMillis){
        if(delayMillis > 0) {
            long scheduledUploadUptime = SystemClock.uptimeMillis() + delayMillis;
            if (mScheduledUploadUptime > 0) {
                if (scheduledUploadUptime >= mScheduledUploadUptime)
                    return;
                mWorkerHandler.removeCallbacks(mUploadRunnable);
                // Reset so the check below posts the earlier time.
                mScheduledUploadUptime = 0;
            }

            if(0 == mScheduledUploadUptime){
                mScheduledUploadUptime = scheduledUploadUptime;
                // postAtTime returns false when the looper cannot accept the message; that case is
                // only logged.
                if(!mWorkerHandler.postAtTime(mUploadRunnable, scheduledUploadUptime))
                    Log.w("AnalyticsDataSender", "postAtTime upload failed");
            }
        } else {
            // An immediate request cancels any delayed post, and posts a new run only when no pass
            // is currently executing.
            mWorkerHandler.removeCallbacks(mUploadRunnable);
            mScheduledUploadUptime = 0;

            if(!mIsUploading)
                mWorkerHandler.post(mUploadRunnable);
        }
    }

    /**
     * Runs one upload pass on the worker thread: it reads every queued row, sends the largest
     * prefix that fits MAX_PAYLOAD_SIZE once gzipped, and deletes only rows the server accepted.
     * Rows beyond that prefix stay queued until the next scheduled upload. Any exception is
     * logged, and the cursor and database are still closed.
     */
    private void handleActionUpload() {
        // Declared outside the try so the finally block can close whichever of them were opened.
        SQLAnalyticsDataStorage dataStorage = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            dataStorage = new SQLAnalyticsDataStorage(mAppContext);
            database = dataStorage.getWritableDatabase();
            // No selection or ordering: all rows are read. The rowid column lets the delete later
            // target exactly the rows that were packed.
            cursor = database.query("events",
                    new String[] {
                            "rowid",
                            "time",
                            "deviceID",
                            "channelName",
                            "siteName",
                            "accountID",
                            "subAppID",
                            "eventID",
                            "data" }, null, null, null, null,
                    null);
            int i_rowid = cursor.getColumnIndexOrThrow("rowid");
            int i_d = cursor.getColumnIndexOrThrow("deviceID");
            int i_time = cursor.getColumnIndexOrThrow("time");
            int i_ch = cursor.getColumnIndexOrThrow("channelName");
            int i_site = cursor.getColumnIndexOrThrow("siteName");
            int i_aid = cursor.getColumnIndexOrThrow("accountID");
            int i_sapid = cursor.getColumnIndexOrThrow("subAppID");
            int i_eid = cursor.getColumnIndexOrThrow("eventID");
            int i_data = cursor.getColumnIndexOrThrow("data");

            ArrayList<String> rowid_list = new ArrayList<>();
            ArrayList<JSONArray> slice_data_array = new ArrayList<>();

            // The header takes deviceID, channelName and siteName from the first row where each is
            // non-null; values in later rows are ignored for the whole batch.
            String deviceID = null;
            String channelName = null;
            String siteOrChannelName = null;
            int data_count = 0;

            while (cursor.moveToNext()) {
                // Each event is a positional array of time, accountID, subAppID and eventID, with
                // data appended only when it is not null.
                JSONArray el = new JSONArray();
                long rowid = cursor.getLong(i_rowid);
                long time = cursor.getLong(i_time);
                String sapid = cursor.getString(i_sapid);
                if(null == sapid)
                    sapid = "";
                String eid = cursor.getString(i_eid);
                String data = cursor.getString(i_data);

                if(null == deviceID)
                    deviceID = cursor.getString(i_d);
                if(null == channelName)
                    channelName = cursor.getString(i_ch);
                if(null == siteOrChannelName)
                    siteOrChannelName = cursor.getString(i_site);
                String aid = cursor.getString(i_aid);

                el.put(time);
                el.put(aid);
                el.put(sapid);
                el.put(eid);

                if (null != data)
                    el.put(data);

                slice_data_array.add(el);

                // Kept in the same order as slice_data_array, so the first n row ids belong to the
                // first n packed events.
                rowid_list.add(String.valueOf(rowid));
                data_count++;
            }
            // Closed as soon as reading ends; the finally block closes it again inside its own
            // try.
            cursor.close();

            if(data_count > 0) {
                String data_sent = null;
                JSONObject o = new JSONObject();

                // Static caches filled once per process. A stored time of 0 leaves the cache at 0,
                // so it is read again on the next pass.
                if(0 == firstLaunchTime)
                    firstLaunchTime = PreferenceManager.getDefaultSharedPreferences(mAppContext).getLong("xd.lobby.firstlaunchtime", 0);
                if(null == bundleId)
                    bundleId = mAppContext.getPackageName();

                int send_count = 0;
                byte[] gzip = null;
                try {
                    // Current time in whole seconds, not milliseconds.
                    long t = System.currentTimeMillis() / 1000L;
                    o.put("v",1);
                    o.put("os", "android");
                    o.put("uuid", deviceID);
                    // Channel and site names joined by a comma into one field.
                    o.put("channel", channelName + "," + siteOrChannelName);
                    o.put("t",t);

                    if(firstLaunchTime > 0)
                        o.put("t1", firstLaunchTime);

                    if(null != bundleId && false == bundleId.isEmpty())
                        o.put("bundle", bundleId);

                    // One buffer, reset before each probe, with its initial capacity equal to the
                    // cap.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(MAX_PAYLOAD_SIZE);
                    int search_low = 1;
                    // Binary search over the prefix length. With 100 rows, 50 is tried first; if
                    // it fits, 75 is tried next, otherwise 25. send_count and gzip always hold the
                    // last prefix that fit, so send_count stays 0 when even one row is too large.
                    int search_high = data_count;
                    // Binary search for the largest prefix of events whose gzipped payload fits MAX_PAYLOAD_SIZE
                    while (search_low <= search_high) {
                        int check_mid = (search_low+search_high)/2;
                        int bos_size;
                        try {
                            bos.reset();
                            // Each probe overwrites the "events" key, so o holds only the prefix
                            // being tried; the bytes kept for sending come from gzip.
                            o.put("events", new JSONArray(slice_data_array.subList(0, check_mid)));
                            data_sent = o.toString();
                            // The anonymous subclass's initializer raises its deflater to
                            // BEST_COMPRESSION, so more rows fit under the cap at the cost of CPU
                            // time.
                            GZIPOutputStream gos = new GZIPOutputStream(bos) {
                                {
                                    this.def.setLevel(Deflater.BEST_COMPRESSION);
                                }
                            };
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android and matches the declared Content-Type.
                            gos.write(data_sent.getBytes());
                            gos.close();
                            bos_size = bos.size();
                        }
                        catch (JSONException | IOException e) {
                            // A serialization or stream failure ends the search, keeping the last
                            // prefix that fit.
                            break;
                        }

                        if(bos_size <= MAX_PAYLOAD_SIZE) {
                            send_count = check_mid;
                            // Copied now because bos is reset on the next probe.
                            gzip = bos.toByteArray();
                            search_low = check_mid + 1;
                        } else {
                            search_high = check_mid - 1;
                        }
                    }
                } catch (JSONException e) {}

                ArrayList<String> removeList = new ArrayList<>();
                // send_count is also 0 when building the header threw a JSONException, so that case
                // drops the first row too.
                if(send_count <= 0){
                    // Nothing could be packed: drop the first event so the queue keeps moving
                    removeList.add(rowid_list.get(0));
                } else {
                    // Rows are deleted only when the server accepted them; on failure nothing is
                    // removed and the same rows are read again on a later pass.
                    boolean sendPass = sendToServer(gzip, deviceID);
                    if(sendPass)
                        removeList.addAll(rowid_list.subList(0, send_count));
                }

                if(false == removeList.isEmpty()) {
                    // Builds an IN list from the numeric row ids, e.g. "rowid IN (3,4,7)".
                    String del = "rowid IN (" + String.join(",", removeList) + ")";
                    boolean del_ok = false;
                    // Retries every millisecond for as long as the database reports itself locked;
                    // any other exception leaves the loop and reaches the outer catch.
                    while(false == del_ok) {
                        try {
                            database.delete("events", del, null);
                            del_ok = true;
                        } catch (SQLiteDatabaseLockedException e) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ee) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged here, and queued rows are kept unless the delete already ran.
            Log.e("AnalyticsDataSender", "Upload failed", ex);
        } finally {
            if(null != cursor)
                try { cursor.close(); } catch (Exception ex) {}
            if(null != database)
                try { database.close(); } catch (Exception ex) {}
            if(null != dataStorage)
                try { dataStorage.close(); } catch (Exception ex) {}
        }

    }

    /**
     * A null server, from missing bootstrap data or an empty list, counts as a failed send.
     */
    private boolean sendToServer (byte[] data, String deviceID){
        String server = selectServer(deviceID);
        return null != server && sendToServerInternal(server, data);
    }

    /**
     * Indexes the server list by the deviceID hash, so a device keeps using the same entry while
     * the list is unchanged. Example: hash -7 with 3 servers gives -7 % 3 = -1, and Math.abs turns
     * that into index 1.
     */
    private String selectServer(String deviceID){
        int hash = deviceID.hashCode();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        String server = null;

        // Missing preference, missing key or malformed JSON all leave server null.
        String bootstrapData = sp.getString("xd.lobby.bootstrapdata", null);
        if(bootstrapData != null) {
            try {
                final JSONObject data = new JSONObject(bootstrapData);

                if (data.has("Analytics-Servers")) {
                    JSONArray array = data.getJSONArray("Analytics-Servers");

                    if (array.length() > 0)
                        server = array.getString(Math.abs(hash % array.length()));
                }
            } catch (JSONException e) {
            }
        }

        return server;
    }

    /**
     * Returns true only for HTTP 200 with a body exactly equal to SUCCESS; any exception returns
     * false.
     */
    private boolean sendToServerInternal(String server, byte[] data) {
        boolean ret = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setDoOutput(true);
            // The body is already gzipped by handleActionUpload; this header tells the server to
            // inflate it.
            conn.addRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.getOutputStream().write(data);
            // Closing the request stream completes the body before the response code is read.
            conn.getOutputStream().close();

            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int read = in.read(buf);
                while (read >= 0) {
                    out.write(buf, 0, read);
                    read = in.read(buf);
                }
                // Decoded with the default charset, then compared with SUCCESS.
                String response = out.toString();
                out.close();
                in.close();

                if(response.equals("SUCCESS"))
                {
                    ret = true;
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including after exceptions.
            if(null != conn)
                conn.disconnect();
        }

        return ret;
    }

    /**
     * Process-wide caches shared by every upload pass.
     */
    private static long firstLaunchTime = 0;
    private static String bundleId = null;
    /**
     * Cap of 32768 bytes on the gzipped request body.
     */
    private static final int MAX_PAYLOAD_SIZE = 32 * 1024;
}
