/*
 * Runs a DirectoryWatcher on a fresh temporary directory in its own thread. It checks that
 * creating, writing and deleting a file in a subdirectory arrive as events with paths relative to
 * the root. Events pass through a blocking queue, so the test thread waits up to five seconds for
 * each one.
 */
package com.velsavan.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DirectoryWatcherTest {

    @Test
    void reportsCreatedModifiedAndDeletedFiles() throws Exception {
        Path dir = Files.createTempDirectory("watched");
        // The file goes inside this subdirectory, so the test covers events below the top level.
        Files.createDirectory(dir.resolve("sub"));
        DirectoryWatcher watcher = new DirectoryWatcher(dir.toString());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each event is recorded as kind plus relative path, for example "ENTRY_CREATE sub/a.txt".
        Thread thread = new Thread(() -> watcher.watch((kind, path) -> events.add(kind.name() + " " + dir.relativize(path))));
        thread.start();
        try {
            Path file = dir.resolve("sub/a.txt");
            Files.createFile(file);
            assertEquals("ENTRY_CREATE sub/a.txt", events.poll(5, TimeUnit.SECONDS));
            Files.writeString(file, "changed");
            assertEquals("ENTRY_MODIFY sub/a.txt", events.poll(5, TimeUnit.SECONDS));
            // One write can raise more than one modify event, so leftovers are cleared before the
            // delete.
            events.clear();
            Files.delete(file);
            String deleted = events.poll(5, TimeUnit.SECONDS);
            // Non-delete events are skipped. The loop ends on the delete event or on a timeout
            // that yields null, and a null then fails the assert.
            while (deleted != null && !deleted.startsWith(StandardWatchEventKinds.ENTRY_DELETE.name())) {
                deleted = events.poll(5, TimeUnit.SECONDS);
            }
            assertEquals("ENTRY_DELETE sub/a.txt", deleted);
        } finally {
            // Interrupting in finally asks the watcher thread to stop even when an assertion
            // fails.
            thread.interrupt();
        }
    }
}
