/*
 * Runs Cocos2dxLocalStorage against a database that is opened after each launch under the name and
 * table given to init, and closed after each test. The tests cover direct reads and writes, writes
 * and removals queued for a background writer along with their timestamp rule, clearing, the flush
 * that destroy does, and recursive folder deletion. Queued work is observed by polling, since the
 * writer runs on its own thread.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.Launch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Plays the engine's native side, which calls the public static methods after the launch. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxLocalStorageTest {
    @Before
    public void launchAndInit() {
        Launch.start();
        assertTrue(Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        // The check reads 1 while the database is open and 0 after destroy.
        assertEquals(1, Cocos2dxLocalStorage.localStorageInitCheck());
    }

    @After
    public void destroy() {
        Cocos2dxLocalStorage.destroy();
    }

    /** Waits for the writer thread to leave the expected value under the key. */
    private static void awaitItem(String key, String expected) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. String.valueOf turns null into the
        // text null on both sides, so awaiting a null expected value waits until the key is gone.
        for (int i = 0; i < 100 && !String.valueOf(expected).equals(String.valueOf(Cocos2dxLocalStorage.getItem(key))); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, Cocos2dxLocalStorage.getItem(key));
    }

    @Test
    public void setItemKeepsKeysApartAndAMissingKeyReadsNull() {
        Cocos2dxLocalStorage.setItem("level", "3");
        Cocos2dxLocalStorage.setItem("coins", "250");
        // setItem is visible to getItem at once, with no wait.
        assertEquals("3", Cocos2dxLocalStorage.getItem("level"));
        assertEquals("250", Cocos2dxLocalStorage.getItem("coins"));
        assertNull(Cocos2dxLocalStorage.getItem("missing"));
    }

    @Test
    public void asyncWritesGoThroughTheWriterAndSkipStaleTimestamps() throws InterruptedException {
        Cocos2dxLocalStorage.setItemAsync("async_a", "first", "100");
        awaitItem("async_a", "first");
        // A timestamp below the stored 100 is skipped, and so is an equal one, because only a
        // newer timestamp replaces. Timestamps count per key, so async_b's 50 still applies.
        Cocos2dxLocalStorage.setItemAsync("async_a", "older", "90");
        Cocos2dxLocalStorage.setItemAsync("async_a", "same", "100");
        Cocos2dxLocalStorage.setItemAsync("async_b", "other key", "50");
        Cocos2dxLocalStorage.setItemAsync("async_c", "bad", "soon");
        // Waiting on async_b relies on queued writes being applied in the order they were given.
        awaitItem("async_b", "other key");
        assertEquals("first", Cocos2dxLocalStorage.getItem("async_a"));
        assertNull(Cocos2dxLocalStorage.getItem("async_c"));
    }

    @Test
    public void removeItemIsQueuedAndRemoveItemDirectIsImmediate() throws InterruptedException {
        Cocos2dxLocalStorage.setItem("queued", "v");
        Cocos2dxLocalStorage.setItem("direct", "v");
        // removeItemDirect deletes at once; removeItem only queues, so its result is awaited.
        Cocos2dxLocalStorage.removeItemDirect("direct");
        assertNull(Cocos2dxLocalStorage.getItem("direct"));
        Cocos2dxLocalStorage.removeItem("queued");
        awaitItem("queued", null);
    }

    @Test
    public void clearRemovesEveryItem() {
        Cocos2dxLocalStorage.setItem("a", "1");
        Cocos2dxLocalStorage.setItem("b", "2");
        Cocos2dxLocalStorage.clear();
        assertNull(Cocos2dxLocalStorage.getItem("a"));
        assertNull(Cocos2dxLocalStorage.getItem("b"));
    }

    @Test
    public void destroyAppliesWhatIsQueuedAndClosesTheDatabase() {
        Cocos2dxLocalStorage.setItem("gone", "v");
        Cocos2dxLocalStorage.setItemAsync("saved", "v", "1");
        Cocos2dxLocalStorage.removeItem("gone");
        // destroy applies the queued write and removal before closing, so after reopening, saved
        // holds v and gone is absent; while the database is closed, getItem gives null.
        Cocos2dxLocalStorage.destroy();
        assertEquals(0, Cocos2dxLocalStorage.localStorageInitCheck());
        assertNull(Cocos2dxLocalStorage.getItem("saved"));

        assertTrue(Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        assertEquals("v", Cocos2dxLocalStorage.getItem("saved"));
        assertNull(Cocos2dxLocalStorage.getItem("gone"));
    }

    @Test
    public void deleteFolderRemovesATreeAndAnswersForGoneAndBlankPaths() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        File inner = new File(root, "inner");
        assertTrue(inner.mkdir());
        Files.write(new File(inner, "file.bin").toPath(), new byte[] {1, 2});
        Files.write(new File(root, "top.txt").toPath(), new byte[] {3});

        assertTrue(Cocos2dxLocalStorage.deleteFolder(root.getPath()));
        assertFalse(root.exists());
        // A path that is already gone still counts as deleted, while a blank path gives false.
        assertTrue(Cocos2dxLocalStorage.deleteFolder(root.getPath()));
        assertFalse(Cocos2dxLocalStorage.deleteFolder(" "));
    }
}
