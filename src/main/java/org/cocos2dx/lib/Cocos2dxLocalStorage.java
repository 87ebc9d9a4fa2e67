/*
 * Stores string key-value pairs in a SQLite table whose database and table names are set by init,
 * and can also delete a folder tree. Reads and direct writes share one static database handle and
 * hold a read-write lock around it. setItemAsync and removeItem only put requests on a bounded
 * queue, which a single daemon writer thread started by init drains through the same direct write
 * methods. setItem first drops queued requests for its key and then writes on the caller's thread.
 * Until init opens the database, reads and direct writes log and do nothing; destroy stops the
 * writer, applies what is still queued on the calling thread, then closes the database.
 */
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Cocos2dxLocalStorage {
    private static final String TAG = "Cocos2dxLocalStorage";
    private static final int DATABASE_VERSION = 1;
    /**
     * Replaced on each init and set to null by destroy; closing it also closes the database it
     * opened.
     */
    private static DatabaseHelper mDatabaseOpenHelper;
    private static SQLiteDatabase mDatabase;
    private static String DATABASE_NAME = "jsb.sqlite";
    private static String TABLE_NAME = "data";
    private static boolean bDebug = false;
    /**
     * Readers (getItem) share the read lock; every statement that changes rows, and the swap or
     * close of the handle, takes the write lock.
     */
    private static final ReadWriteLock databaseLock = new ReentrantReadWriteLock();
    /**
     * Timestamp and key of the last accepted setItemAsync call; together they decide whether the
     * next async call is skipped.
     */
    private static final AtomicLong lastSetItemTime = new AtomicLong(0);
    private static final AtomicReference<String> lastKey = new AtomicReference<>("");
    /**
     * Serialises the duplicate check in setItemAsync with queueing, and the scan-and-remove of
     * queued requests in setItem.
     */
    private static final ReentrantLock asyncSetLock = new ReentrantLock();
    private static volatile ExecutorService writeExecutor;
    /**
     * Bounds the pending requests; once 2000 are waiting, offer fails and new async sets or
     * removes are dropped with a warning.
     */
    private static final int WRITE_QUEUE_CAPACITY = 2000;
    private static final LinkedBlockingQueue<StorageRequest> writeQueue = new LinkedBlockingQueue<>(WRITE_QUEUE_CAPACITY);
    /**
     * True from startWriteThread until destroy; it stops a second writer from starting and tells
     * the writer loop to wind down.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 3;

    private static void LogD(final String tag, final String msg) {
        if (bDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * Creates the key/value table with an index on key, turns on WAL journaling when the database
     * is writable, and on a version change drops the table and recreates it empty.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS %s" +
            "(key TEXT PRIMARY KEY, value TEXT)";

        private static final String INDEX_CREATE =
            "CREATE INDEX IF NOT EXISTS idx_%s_key ON %s(key)";

        /**
         * The database file name is read here, so init must set DATABASE_NAME before building the
         * helper.
         */
        DatabaseHelper(final Context context) {
            super(context, Cocos2dxLocalStorage.getDatabaseName(), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(String.format(TABLE_CREATE, getTableName()));
            db.execSQL(String.format(INDEX_CREATE, getTableName(), getTableName()));
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
            try {
                if (!db.isReadOnly()) {
                    // 尝试启用WAL日志模式
                    Cursor cursor = db.rawQuery("PRAGMA journal_mode=WAL",null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String currentMode = cursor.getString(0);
                        logMessage(TAG,"Journal mode: " + currentMode);

                        if ("wal".equalsIgnoreCase(currentMode)) {
                            db.execSQL("PRAGMA synchronous=NORMAL");
                            Log.i(TAG, "WAL mode enabled successfully");
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to enable WAL mode, using default journal mode", e);
                // WAL模式失败不影响基本功能，继续使用默认模式
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
            onCreate(db);
        }
    }

    /**
     * Makes a single attempt; an exception from _initInternal is caught and reported as false,
     * like a normal failure.
     */
    public static boolean init(String dbName, String tableName) {
        try {
            if (_initInternal(dbName, tableName)) {
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Init attempt 1 failed", e);
        }
        return false;
    }

    /**
     * Returns false if there is no Context or opening the database throws; on success the writer
     * thread is started, or left as is if one already runs.
     */
    private static boolean _initInternal(String dbName, String tableName) {
        LogD(TAG, "Initializing local storage with dbName: " + dbName + ", tableName: " + tableName);
        Context context = Cocos2dxActivity.getContext();

        if (context == null) {
            Log.e(TAG, "Initialization failed: Context is null.");
            return false;
        }

        // Held while the names, helper and handle change, so no read or write sees a helper and
        // handle from different inits.
        databaseLock.writeLock().lock();
        try {
            DATABASE_NAME = dbName;
            TABLE_NAME = tableName;

            // A repeated init without destroy closes the database that the earlier one opened.
            if (mDatabaseOpenHelper != null) {
                mDatabaseOpenHelper.close();
            }
            mDatabaseOpenHelper = new DatabaseHelper(context);
            mDatabase = mDatabaseOpenHelper.getWritableDatabase();

            // startWriteThread runs while the write lock is still held; it only starts the
            // executor and takes no database lock itself.
            Log.i(TAG, "Database initialized successfully.");

            // 启动异步写入线程
            startWriteThread();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Initialization failed with dbName: " + dbName + ", tableName: " + tableName, e);
            return false;
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    private static boolean isDatabaseReady() {
        return mDatabase != null && mDatabase.isOpen();
    }

    /**
     * Returns null for a null key, an unopened database, a missing row or any exception, so
     * callers cannot tell these cases apart from the result alone.
     */
    public static String getItem(final String key) {
        if (key == null) {
            Log.w(TAG, "getItem: key is null");
            return null;
        }

        databaseLock.readLock().lock();
        try {
            if (!isDatabaseReady()) {
                Log.w(TAG, "getItem: Database not ready");
                return null;
            }

            String sql = "SELECT value FROM " + getTableName() + " WHERE key = ?";

            // The key is bound as a parameter; only the table name is put into the SQL text.
            try (Cursor cursor = mDatabase.rawQuery(sql, new String[]{key})) {
                if (cursor.moveToFirst()) {
                    int valueIndex = cursor.getColumnIndexOrThrow("value");
                    String value = cursor.getString(valueIndex);
                    // Only the first row's value is returned; a second row, if any, just triggers
                    // a warning.
                    if (cursor.moveToNext()) {
                        Log.w(TAG, "The key '" + key + "' contains more than one value.");
                    }
                    return value;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in getItem for key: " + key, e);
            return null;
        } finally {
            databaseLock.readLock().unlock();
        }
    }

    /**
     * Runs on the caller's thread for setItem and on the writer thread for queued sets; replace
     * inserts the row or overwrites the one with the same key.
     */
    private static void setItemDirect(final String key, final String value) {
        if (key == null) {
            Log.w(TAG, "setItemDirect: key is null");
            return;
        }

        databaseLock.writeLock().lock();
        try {
            if (!isDatabaseReady()) {
                Log.w(TAG, "setItemDirect: Database not ready");
                return;
            }

            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // replace returns -1 on failure rather than throwing, so the failure is only logged.
            long result = mDatabase.replace(getTableName(), null, values);
            if (result == -1) {
                Log.e(TAG, "Failed to set item for key: " + key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in setItemDirect for key: " + key, e);
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    /**
     * Synchronous set. Queued sets and removes for the same key that the writer has not yet taken
     * are discarded first, then the value is written directly.
     */
    public static void setItem(final String key, final String value) {
        if (key == null) {
            Log.w(TAG, "setItem: key is null");
            return;
        }
        // 移除所有相同key的待处理请求
        asyncSetLock.lock();
        try {
            // Matches are collected first and removed in one call, since the queue is scanned
            // while it is being iterated.
            List<StorageRequest> toRemove = new ArrayList<>();
            for (StorageRequest request : writeQueue) {
                if (key.equals(request.key)) {
                    toRemove.add(request);
                }
            }
            if (!toRemove.isEmpty()) {
                writeQueue.removeAll(toRemove);
            }
        } finally {
            asyncSetLock.unlock();
        }

        // 直接写入数据库
        setItemDirect(key, value);
    }

    /**
     * Queues a set that the writer thread applies later. ts must parse as a long; a null or
     * non-numeric value logs and returns.
     */
    public static void setItemAsync(String k, String v, String ts) {
        if (k == null) {
            Log.e(TAG, "setItemAsync failed: key is null");
            return;
        }

        long timestamp;
        try {
            timestamp = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid timestamp format: " + ts + " for key: " + k, e);
            return;
        }

        asyncSetLock.lock();
        try {
            long lastTime = lastSetItemTime.get();
            String lastKeyValue = lastKey.get();

            // A call is skipped only if it repeats the last accepted key with a timestamp not
            // newer. Example: after ("a", 100) is accepted, ("a", 100) and ("a", 99) are skipped,
            // ("a", 101) is accepted, and ("b", 50) is accepted because the key differs.
            if (lastTime < timestamp || !k.equals(lastKeyValue)) {
                lastSetItemTime.set(timestamp);
                lastKey.set(k);
            } else {
                Log.w(TAG, String.format("Asynchronous setItem skipped for key: %s, timestamp: %d, lastTime: %d",
                        k, timestamp, lastTime));
                return;
            }

            // Queue the storage request under the lock, so accepted requests are queued in the
            // order they were accepted.
            StorageRequest request = new StorageRequest(k, v, false);
            if (!writeQueue.offer(request)) {
                Log.w(TAG, String.format("Failed to queue storage request for key: %s, queue is full", k));
            }
        } finally {
            asyncSetLock.unlock();
        }
    }

    /**
     * compareAndSet makes only the first call after startup or destroy create an executor; later
     * calls return at once.
     */
    private static void startWriteThread() {
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }

        // A daemon thread does not keep the process alive, so requests still queued at exit are
        // applied only if destroy runs first.
        writeExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LocalStorage-Writer");
            t.setDaemon(true); // 设置为守护线程
            return t;
        });

        writeExecutor.execute(() -> {
            LogD(TAG, "Write thread started");
            // The loop goes on while the queue holds requests even after isRunning turns false, so
            // a graceful shutdown drains the queue before the thread ends.
            while (isRunning.get() || !writeQueue.isEmpty()) {
                try {
                    // The 100 ms timeout lets the loop recheck isRunning when the queue stays
                    // empty.
                    StorageRequest request = writeQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (request == null) continue;

                    processStorageRequest(request);

                } catch (InterruptedException e) {
                    Log.w(TAG, "Write thread interrupted, remaining queue size: " + writeQueue.size());
                    processRemainingTasks();
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error processing storage request", e);
                }
            }
            LogD(TAG, "Write thread stopped");
        });
    }

    /**
     * Dispatches a queued request to the direct method that takes the write lock.
     */
    private static void processStorageRequest(StorageRequest request) {
        if (request.isRemove) {
            removeItemDirect(request.key);
        } else {
            setItemDirect(request.key, request.value);
        }
    }

    /**
     * Asynchronous remove: the delete happens only when the writer thread or destroy processes the
     * request, and it bypasses the duplicate check and lock used by setItemAsync.
     */
    public static void removeItem(final String key){
        if (key == null) {
            Log.w(TAG, "removeItem: key is null");
            return;
        }
        StorageRequest request = new StorageRequest(key, null, true);
        if (!writeQueue.offer(request)) {
            Log.w(TAG, "Failed to queue remove request for key: " + key + ", queue is full");
        }
    }

    /**
     * Runs on the caller's thread; deleting a key that is absent is not an error.
     */
    public static void removeItemDirect(final String key){
        if (key == null) {
            Log.w(TAG, "removeItemDirect: key is null");
            return;
        }

        databaseLock.writeLock().lock();
        try {
            if (!isDatabaseReady()) {
                Log.w(TAG, "removeItemDirect: Database not ready");
                return;
            }

            String sql = "DELETE FROM " + getTableName() + " WHERE key = ?";
            mDatabase.execSQL(sql, new Object[]{key});
        } catch (Exception e) {
            Log.e(TAG, "Exception in removeItemDirect for key: " + key, e);
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    private static void processRemainingTasks() {
        int processed = 0;
        StorageRequest request;
        // At most 50 requests are processed here. The count is checked before the poll, so no
        // request is taken off the queue and left unprocessed.
        while (processed < 50 && (request = writeQueue.poll()) != null) { // 限制处理数量
            try {
                processStorageRequest(request);
                // Only successful requests are counted, so requests that throw do not use up the
                // limit of 50.
                processed++;
            } catch (Exception e) {
                Log.e(TAG, "Error processing remaining task: " + request, e);
            }
        }

        if (processed > 0) {
            Log.i(TAG, "Processed " + processed + " remaining tasks before shutdown");
        }
    }

    /**
     * Deletes every row at once; requests still in the queue are applied afterwards as usual.
     */
    public static void clear() {
        databaseLock.writeLock().lock();
        try {
            if (!isDatabaseReady()) {
                Log.w(TAG, "clear: Database not ready");
                return;
            }

            String sql = "DELETE FROM " + getTableName();
            mDatabase.execSQL(sql);
            LogD(TAG, "All items cleared from local storage.");
        } catch (Exception e) {
            Log.e(TAG, "Exception in clear.", e);
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    /**
     * Diagnostic text, for example "Queue size: 3/2000, Running: true, Executor: active".
     */
    public static String getQueueStatus() {
        return String.format("Queue size: %d/%d, Running: %s, Executor: %s",
                                   writeQueue.size(),
                                   WRITE_QUEUE_CAPACITY,
                                   isRunning.get(),
                                   writeExecutor != null ? "active" : "null");
    }

    /**
     * Shutdown order: stop the writer, apply what is left on the calling thread, drop the rest,
     * then close the database under the write lock. After this, init can start a new writer.
     */
    public static void destroy() {
        LogD(TAG, "Destroying local storage...");
        // 1. 停止接受新任务
        if (isRunning.compareAndSet(true, false)) {
            if (writeExecutor != null) {
                writeExecutor.shutdown();
                try {
                    // 等待正在执行的任务完成
                    if (!writeExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        Log.w(TAG, "Write thread did not terminate gracefully, forcing shutdown. Queue size: " + writeQueue.size());

                        // 强制停止
                        writeExecutor.shutdownNow();

                        // 给强制停止一些时间
                        if (!writeExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                            Log.e(TAG, "Write thread did not terminate after forced shutdown");
                        }
                    } else {
                        Log.i(TAG, "Write thread terminated gracefully");
                    }
                } catch (InterruptedException e) {
                    writeExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                writeExecutor = null;
            }
        }

        // Runs on the calling thread with the writer stopped, so requests left behind are still
        // applied before the database closes.
        forceProcessRemainingTasks();

        // Counts requests queued after the forced drain, such as ones added by other threads
        // meanwhile; they are discarded.
        int remainingTasks = writeQueue.size();
        writeQueue.clear();

        if (remainingTasks > 0) {
            Log.w(TAG, "Cleared " + remainingTasks + " pending write requests");
        }

        databaseLock.writeLock().lock();
        try {
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
                mDatabase = null;
                Log.i(TAG, "Database closed successfully.");
            }
            if (mDatabaseOpenHelper != null) {
                mDatabaseOpenHelper.close();
                mDatabaseOpenHelper = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while destroying the database.", e);
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    /**
     * Applies up to 1000 successful requests in queue order; requests that throw are logged and
     * not counted, and anything left afterwards is cleared.
     */
    private static void forceProcessRemainingTasks() {
        int forcedProcessed = 0;

        while (!writeQueue.isEmpty() && forcedProcessed < 1000) { // 限制强制处理数量
            StorageRequest request = writeQueue.poll();
            if (request != null) {
                try {
                    processStorageRequest(request);
                    forcedProcessed++;
                } catch (Exception e) {
                    Log.e(TAG, "Error processing final task: " + request, e);
                }
            }
        }

        if (!writeQueue.isEmpty()) {
            Log.e(TAG, String.format("Force shutdown: %d requests discarded", writeQueue.size()));
            writeQueue.clear();
        }
    }

    /**
     * One queued operation. value is null for removes, and isRemove selects delete or replace.
     */
    private static class StorageRequest {
        final String key;
        final String value;
        final boolean isRemove;
        /**
         * Creation time in milliseconds; shown code reads it only in toString.
         */
        final long timestamp;

        StorageRequest(String key, String value, boolean isRemove) {
            this.key = key;
            this.value = value;
            this.isRemove = isRemove;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Logs the value's length instead of its content, with 0 for a null value.
         */
        @Override
        public String toString() {
            return String.format("StorageRequest{key='%s', valueLength=%d, isRemove=%s, timestamp=%d}",
                    key, value != null ? value.length() : 0, isRemove, timestamp);
        }
    }

    /**
     * Goes through LogD, so it logs only when bDebug is true.
     */
    static private void logMessage(final String tag, final String msg) {
        LogD(tag, msg);
    }

    /**
     * Read by the helper's constructor when init builds it.
     */
    static String getDatabaseName() {
        return DATABASE_NAME;
    }

    /**
     * Read on each statement, so every query uses the table name from the latest init.
     */
    static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns false for a null or blank path; otherwise returns whether the whole tree is gone,
     * and true if it never existed.
     */
    public static boolean deleteFolder(String path) {
        LogD(TAG, "deleteFolder: " + path);

        if (path == null || path.trim().isEmpty()) {
            Log.w(TAG, "deleteFolder: invalid path");
            return false;
        }

        return deleteDirectory(new File(path));
    }

    /**
     * Deletes children depth-first, then the entry itself, and stops at the first child it cannot
     * delete, so part of the tree may be gone already.
     */
    private static boolean deleteDirectory(File directory) {
        if (!directory.exists()) {
            return true;
        }

        // listFiles returns null when a directory cannot be listed; the children are then skipped
        // and deleting the directory itself fails unless it is empty.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteDirectory(file)) {
                        Log.w(TAG, "Failed to delete: " + file.getPath());
                        return false;
                    }
                }
            }
        }

        boolean result = directory.delete();
        if (result) {
            LogD(TAG, "Successfully deleted: " + directory.getPath());
        } else {
            Log.w(TAG, "Failed to delete: " + directory.getPath());
        }

        return result;
    }

    /**
     * Returns 1 when the database handle is open and 0 otherwise, read without taking the lock.
     */
    public static int localStorageInitCheck() {
        return isDatabaseReady() ? 1 : 0;
    }
}
