/*
 * Keeps unsent JSON rows in three tables of the same shape. Each insert, read and delete goes
 * through run, which posts a Callable to a dedicated HandlerThread and returns a Result that is
 * resolved there. The single thread handles posts in order, so work is applied in the order it was
 * requested, and handlers attached before resolution run on that database thread. A Callable that
 * throws resolves its Result unsuccessfully with a null value, and a post the thread no longer
 * accepts cancels the Result.
 */
package com.optimizely.LogAndEvent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores events, metrics and logs until they are sent, one SQLite table each. All database work
 * runs on the thread that getDatabaseRunner() returns; results come through Result.
 */
public class OptimizelyDataStore extends SQLiteOpenHelper {
    public static final String EVENTS_TABLE = "events";
    public static final String METRICS_TABLE = "metrics";
    public static final String LOGS_TABLE = "logs";
    private static final String COMPONENT = "OptimizelyDataStore";
    private static final String kDatabaseName = "optimizely_events.db";
    private static final int kDatabaseVersion = 1;

    @NonNull
    private final Optimizely optimizely;
    /**
     * Started in the constructor; the Callables of store, getPending and delete run on it one at a
     * time.
     */
    @NonNull
    private final HandlerThread databaseRunner = new HandlerThread("Optimizely Database");
    @NonNull
    private final Handler databaseHandler;

    /**
     * A store kept in memory.
     */
    public OptimizelyDataStore(@NonNull Optimizely optimizely) {
        this(optimizely, false);
    }

    /**
     * @param onDisk true to keep the store in a file of the app's databases
     */
    public OptimizelyDataStore(@NonNull Optimizely optimizely, boolean onDisk) {
        // A null name makes SQLiteOpenHelper open an in-memory database that is lost when it
        // closes; onDisk uses the optimizely_events.db file instead.
        super(optimizely.getCurrentContext(), onDisk ? kDatabaseName : null, null, kDatabaseVersion);
        this.optimizely = optimizely;
        // The thread must start before getLooper, which waits until the thread's looper exists, so
        // that the handler can be built.
        databaseRunner.start();
        databaseHandler = new Handler(databaseRunner.getLooper());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{EVENTS_TABLE, METRICS_TABLE, LOGS_TABLE}) {
            // AUTOINCREMENT keeps ids rising, so ordering by _id gives insertion order.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @NonNull
    public HandlerThread getDatabaseRunner() {
        return databaseRunner;
    }

    /**
     * Stores a conversion event, unless event recording is disabled.
     */
    @NonNull
    public Result<Long> storeEvent(@NonNull String json) {
        if (!optimizely.isEventRecordingEnabled()) {
            // An already-resolved failure shared by all callers; nothing is queued.
            return Result.FAILURE;
        }
        return store(EVENTS_TABLE, json);
    }

    @NonNull
    public Result<ArrayList<Pair<Long, String>>> getPendingEvents() {
        return getPending(EVENTS_TABLE);
    }

    @NonNull
    public Result<Boolean> deleteEvents(@NonNull List<Long> ids) {
        return delete(EVENTS_TABLE, ids);
    }

    /**
     * @return the row id of the stored JSON
     */
    @NonNull
    public Result<Long> store(@NonNull final String table, @NonNull final String json) {
        return run(new Callable<Long>() {
            @Override
            public Long call() {
                ContentValues values = new ContentValues();
                values.put("json", json);
                // insertOrThrow turns an insert failure into an exception, which run reports as an
                // unsuccessful Result instead of returning a -1 id.
                return getWritableDatabase().insertOrThrow(table, null, values);
            }
        });
    }

    /**
     * @return the stored rows of a table, oldest first, as (row id, JSON)
     */
    @NonNull
    public Result<ArrayList<Pair<Long, String>>> getPending(@NonNull final String table) {
        return run(new Callable<ArrayList<Pair<Long, String>>>() {
            @Override
            public ArrayList<Pair<Long, String>> call() {
                ArrayList<Pair<Long, String>> rows = new ArrayList<>();
                try (Cursor cursor = getReadableDatabase().query(table, new String[]{"_id", "json"},
                        null, null, null, null, "_id")) {
                    while (cursor.moveToNext()) {
                        rows.add(new Pair<>(cursor.getLong(0), cursor.getString(1)));
                    }
                }
                return rows;
            }
        });
    }

    @NonNull
    public Result<Boolean> delete(@NonNull final String table, @NonNull final List<Long> ids) {
        return run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SQLiteDatabase db = getWritableDatabase();
                // All ids are deleted in one transaction: if anything throws, endTransaction runs
                // without setTransactionSuccessful, every delete is rolled back and run reports
                // failure. An empty list commits nothing and still returns true, and an id with no
                // row deletes nothing.
                db.beginTransaction();
                try {
                    for (Long id : ids) {
                        db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            }
        });
    }

    @NonNull
    private <T> Result<T> run(@NonNull final Callable<T> work) {
        final Result<T> result = new Result<>();
        // post returns false when the looper is exiting; the work then never runs, so the Result
        // is cancelled and getSuccess returns false instead of waiting forever.
        boolean queued = databaseHandler.post(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = work.call();
                } catch (Exception e) {
                    optimizely.verboseLog(true, COMPONENT, "Database error: %s", e.getLocalizedMessage());
                    // Resolving in the catch keeps waiters from blocking when the work fails.
                    result.resolve(false, null);
                    return;
                }
                result.resolve(true, value);
            }
        });
        if (!queued) {
            result.cancel(true);
        }
        return result;
    }
}
