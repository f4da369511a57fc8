/*
 * Sends analytics events to the Flurry SDK and keeps events that fail to record while the device
 * is offline in a local SQLite table, so they can be replayed later. The constructor sets up
 * Flurry and a background handler thread. logEvent records an event directly; if recording fails,
 * it posts a task to that thread that inserts the event into the database. Each time Flurry
 * reports a started session, the listener posts a replay that re-logs every stored row and deletes
 * the rows that no longer need keeping. start and stop bracket a session and share the started
 * flag.
 */
package net.vallara.common.analytics.flurry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.tormerio.app.framework.AppFramework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.common.config.ConfigUtils;
import net.vallara.ads.common.util.Logger;

public class FlurryLogger
{
    /**
     * False when the Flurry classes cannot be loaded; every public method then returns early, and
     * handler, database and context stay null.
     */
    private boolean available = true;
    private Handler handler;
    private String flurryKey;
    private FlurryDatabase database;
    /**
     * Set by start and cleared by stop; it only decides whether stop calls onEndSession.
     */
    private boolean started;

    /**
     * Defaults to true here and as the config fallback; when false, failed events are not cached
     * and the replay returns without reading the table.
     */
    private boolean storeEnabled = true;
    private Context context;

    public FlurryLogger(Context context)
    {
        available = isFlurryAvailable();
        if (!available)
        {
            return;
        }
        this.context = context;
        // A single background thread with its own looper; tasks posted to handler run one at a
        // time in posting order, so inserts and replays never touch the database at the same
        // moment.
        HandlerThread handlerThread = new HandlerThread("framework.flurry_logger", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        database = new FlurryDatabase(context);
        flurryKey = ConfigUtils.getString("libCommons", "Analytics", "FlurryKey");
        storeEnabled = ConfigUtils.getBoolean(true, "libCommons", "Analytics", "EnableFlurryEventStore");
        // handler and database already exist at this point, so with an empty key failed events can
        // still be cached; Flurry is not initialised, and start refuses to open a session.
        if (TextUtils.isEmpty(flurryKey))
        {
            Logger.errorTagged("FlurryLogger", "Flurry key is empty");
            return;
        }
        FlurryAgent.init(context, flurryKey);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);

        // This listener is the only caller of logStoredEvents, so each session start posts one
        // replay of the stored events.
        FlurryAgentListener flurryAgentListener = new FlurryAgentListener()
        {
            @Override
            public void onSessionStarted()
            {
                logStoredEvents();
            }
        };
        FlurryAgent.setFlurryAgentListener(flurryAgentListener);
    }

    private static boolean isFlurryAvailable()
    {
        try
        {
            // Referencing FlurryAgent.class forces the class to load; if the SDK is absent at
            // runtime, a NoClassDefFoundError is caught and analytics are switched off instead of
            // crashing the app.
            FlurryAgent.class.getName();
        }
        catch (java.lang.NoClassDefFoundError e)
        {
            return false;
        }

        return true;
    }

    /**
     * Runs on the handler thread, after any insert tasks that were posted earlier. Stored rows are
     * keyed by SQLite rowid, and those ids are what deleteEvents later removes.
     */
    private void logStoredEvents()
    {
        if (!storeEnabled)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<Long, FlurryDatabase.StoredEvent> events = database.loadAllEvents();

                String logStr;
                if (events.isEmpty())
                {
                    logStr = "logStoredFlurry(), stored flurry list is empty";
                }
                else
                {
                    // Read once before the loop, so every event in one replay is judged against
                    // the same network state.
                    boolean isNetworkAvailable = AppFramework.isNetworkAvailable();
                    ArrayList<String> succStrings = new ArrayList<>();
                    // A row is deleted when Flurry does not report failure, or when it does but
                    // the network is up; only events that fail while offline stay for the next
                    // session. Example: rows 1, 2 and 3 with 2 failing offline gives succStrings
                    // ["1", "3"].
                    for (Map.Entry<Long, FlurryDatabase.StoredEvent> entry : events.entrySet())
                    {
                        long eventId = entry.getKey();
                        FlurryDatabase.StoredEvent event = entry.getValue();

                        FlurryEventRecordStatus result = FlurryAgent.logEvent(event.name, event.params);
                        if (FlurryEventRecordStatus.kFlurryEventFailed != result)
                        {
                            succStrings.add(String.valueOf(eventId));
                            Logger.debugTagged("FlurryLogger", "logStoredFlurry() status=" + result + " " + eventId + "=" + event.name);
                        }
                        else if (isNetworkAvailable)
                        {
                            succStrings.add(String.valueOf(eventId));
                            Logger.debugTagged("FlurryLogger", "logStoredFlurry() status=" + result + " " + eventId + "=" + event.name);
                        }
                    }

                    // Ids are removed in one batch after the loop, so an interruption before this
                    // line leaves every row in place for the next replay.
                    database.deleteEvents(succStrings);
                    logStr = "logStoredFlurry() success";
                }
                Logger.debugTagged("FlurryLogger", logStr);
            }
        });
    }

    public void stop()
    {
        if (!available)
        {
            return;
        }
        if (started)
        {

            // Ends the session that start opened with onStartSession.
            FlurryAgent.onEndSession(context);
        }
        else
        {
            Logger.debugTagged("FlurryLogger", "!!!!!!!!!!!!!!!!!!!! stop() with isStarted as FALSE");
        }
        started = false;
    }

    public void start(Context context)
    {
        // The key check comes before the availability check; when Flurry is unavailable the key
        // was never read and is null, so this branch logs and returns.
        if (TextUtils.isEmpty(flurryKey))
        {
            Logger.error("Flurry key is empty");
            return;
        }
        if (!available)
        {
            return;
        }
        FlurryAgent.onStartSession(context);
        started = true;
    }

    /**
     * A null name is ignored. params is passed to Flurry unchanged and is serialized as-is if it
     * has to be stored.
     */
    public void logEvent(final String eventName, final Map<String, String> params)
    {
        if (!available)
        {
            return;
        }
        if (null == eventName)
        {
            return;
        }
        FlurryEventRecordStatus status = FlurryAgent.logEvent(eventName, params);

        Logger.debugTagged("FlurryLogger", "logEvent() " + status + ", event name = " + eventName);

        // Caching is only considered when Flurry reports failure and storing is enabled; a
        // successful or queued status ends here.
        if (status == FlurryEventRecordStatus.kFlurryEventFailed && storeEnabled)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked on the handler thread when the task runs, not when logEvent was
                    // called; a failure while online is only logged and dropped.
                    if (!AppFramework.isNetworkAvailable())
                    {
                        Logger.debugTagged("FlurryLogger", "logEvent() cache a new FlurryItem, event id = " + eventName + ", value = " + String.valueOf(params));
                        long res = database.insertEvent(eventName, params);

                        Logger.debugTagged("FlurryLogger", "logEvent() insert flurry count = " + res);
                    }
                }
            });
        }
    }

    /**
     * SQLite helper for the file flurry.db, version 1. It holds table FlurryData with an
     * event_name text column and an event_value blob of the serialized params; rows are addressed
     * by SQLite's implicit rowid.
     */
    private static class FlurryDatabase extends SQLiteOpenHelper
    {

        FlurryDatabase(final Context context)
        {
            super(context, "flurry.db", null, 1);
        }

        /**
         * Builds the statement from a column-to-type map. The counter puts a comma after every
         * column except the last. With two entries this gives e.g. "CREATE TABLE IF NOT EXISTS
         * FlurryData (event_name text, event_value blob);", with the column order following
         * HashMap iteration.
         */
        private static void createTable(SQLiteDatabase db, String tableName, Map<String, String> map)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("CREATE TABLE IF NOT EXISTS ");
            stringBuilder.append(tableName);
            stringBuilder.append(" (");
            int size = map.size();
            int i = 0;
            for (String column : map.keySet())
            {
                ++i;
                String type = map.get(column);
                stringBuilder.append(column);
                stringBuilder.append(" ");
                stringBuilder.append(type);
                if (i < size)
                {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append(");");
            db.execSQL(stringBuilder.toString());
        }

        /**
         * Returns null instead of throwing when the database cannot be opened, and reports the
         * failure as a Flurry event with the exception message; every caller checks for null. The
         * first successful open creates the file and runs onCreate.
         */
        private SQLiteDatabase openDatabase()
        {
            SQLiteDatabase db = null;
            try
            {
                db = this.getWritableDatabase();
            }
            catch (Exception e)
            {
                HashMap<String, String> param = new HashMap<>();
                if (e != null)
                {
                    param.put("Exception", e.getMessage());
                }
                FlurryAgent.logEvent("FLURRYLOGGER_CANT_getWritableDatabase", param);
                db = null;
            }
            return db;
        }

        /**
         * Serializes params with Java object serialization into the blob column. Returns 0 if
         * serialization throws (for example NotSerializableException), -1 if the database cannot
         * be opened, and otherwise the result of insert. A null params map is written as null and
         * reads back as null.
         */
        long insertEvent(final String eventName, final Map<String, String> params)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("event_name", eventName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = null;
            try
            {
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(params);
                contentValues.put("event_value", outputStream.toByteArray());
            }
            catch (IOException ex)
            {
                return 0;
            }
            finally
            {
                if (objectOutputStream != null)
                {
                    try
                    {
                        objectOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            SQLiteDatabase db = openDatabase();
            if (db != null)
            {
                return db.insert("FlurryData", null, contentValues);
            }
            else
            {
                return -1;
            }
        }

        /**
         * An unopenable database yields an empty map, which the replay handles like an empty
         * table.
         */
        HashMap<Long, StoredEvent> loadAllEvents()
        {
            SQLiteDatabase db = openDatabase();
            if (db != null)
            {
                return readEvents(db);
            }
            else
            {
                return new HashMap<>();
            }
        }

        private HashMap<Long, StoredEvent> readEvents(SQLiteDatabase db)
        {
            // A HashMap, so the replay visits events in hash order of their row ids, not in
            // insertion order.
            HashMap<Long, StoredEvent> hashMap = new HashMap<>();
            Cursor cursor = null;
            try
            {
                cursor = db.query("FlurryData", new String[]{
                        "rowid", "event_name", "event_value"
                }, null, null, null, null, null);
                if (cursor != null)
                {
                    Logger.debugTagged("FlurryLogger", "getFlurryItems(), cursor count = " + cursor.getCount());
                    while (cursor.moveToNext())
                    {
                        // Each row gets its own pair of streams, which are closed in the finally
                        // block below.
                        java.io.InputStream inputStream = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("event_value")));
                        ObjectInputStream objectInputStream = null;

                        try
                        {
                            // If the blob is not a valid serialization stream, the IOException
                            // skips this row. The row is never put in the map, so its id is never
                            // deleted and it stays in the table.
                            objectInputStream = new ObjectInputStream(inputStream);

                            long index = cursor.getLong(cursor.getColumnIndex("rowid"));
                            String eventName = cursor.getString(cursor.getColumnIndex("event_name"));

                            Logger.debugTagged("FlurryLogger", "id   " + index + "  eventName  " + eventName);
                            // The blob holds whatever insertEvent wrote, so the cast matches the
                            // Map<String, String> that was serialized.
                            hashMap.put(index, new StoredEvent(eventName, (Map<String, String>) objectInputStream.readObject()));

                        }
                        catch (ClassNotFoundException classNotFoundException)
                        {
                            classNotFoundException.printStackTrace();
                            // an undecodable row ends reading of the remaining rows
                            break;
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                        finally
                        {
                            if (objectInputStream != null)
                            {
                                try
                                {
                                    objectInputStream.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            try
                            {
                                inputStream.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            catch (Exception ex2)
            {
                // Any other failure, such as a failing query, ends reading; the rows decoded so
                // far are still returned.
                ex2.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            return hashMap;
        }

        /**
         * A null or empty list returns without opening the database. Every deletion runs in one
         * transaction: endTransaction commits only if setTransactionSuccessful was reached, so an
         * exception midway rolls all of them back. The connection is then closed, and the next
         * openDatabase reopens it through the helper.
         */
        void deleteEvents(final ArrayList<String> list)
        {
            if (list == null)
            {
                return;
            }
            if (list.isEmpty())
            {
                return;
            }
            SQLiteDatabase db = null;
            try
            {
                db = openDatabase();
                if (db == null)
                {
                    return;
                }
                db.beginTransaction();
                for (String index : list)
                {
                    db.delete("FlurryData", "rowid = " + index, null);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Logger.debugTagged("FlurryLogger", Log.getStackTraceString(ex));
            }
            finally
            {
                if (db != null)
                {
                    try
                    {
                        db.endTransaction();
                        db.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Called by SQLiteOpenHelper only when the file is first created; the transaction makes
         * table creation all or nothing.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.beginTransaction();
            try
            {
                Map<String, String> param = new HashMap<>();
                param.put("event_name", "text");
                param.put("event_value", "blob");
                createTable(db, "FlurryData", param);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }

        /**
         * The version passed to the constructor is fixed at 1, so no upgrade path is needed.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

        /**
         * Name and decoded params of one stored row, as handed to the replay.
         */
        private static class StoredEvent
        {
            private String name;
            private Map<String, String> params;

            StoredEvent(final String name, final Map<String, String> params)
            {
                this.name = name;
                this.params = params;
            }
        }
    }
}
