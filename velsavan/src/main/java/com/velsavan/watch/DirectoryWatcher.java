/*
 * Registers every directory under a root with one WatchService, then blocks and hands each file
 * event to a consumer with its full path. A map from watch key to directory lets each event's
 * relative name be resolved, and new directories are added to it as they appear. watch runs until
 * the thread is interrupted while waiting.
 */
package com.velsavan.watch;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a directory tree and reports each created, modified or deleted file, with its path
 * resolved against the directory it changed in.
 */
public class DirectoryWatcher {
    private static final Logger log = LoggerFactory.getLogger(DirectoryWatcher.class);
    private WatchService watchService;
    /**
     * Each registration's key maps to the directory it watches, since events carry only a name
     * relative to that directory.
     */
    private Map<WatchKey, Path> pathsByKey = new HashMap<>();

    public DirectoryWatcher(String dir) throws IOException {
        this.watchService = FileSystems.getDefault().newWatchService();
        registerTree(Paths.get(dir));
    }

    private void register(Path path) throws IOException {
        WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        pathsByKey.put(key, path);
    }

    private void registerTree(Path start) throws IOException {
        // The walk is pre-order, so each directory is registered before any below it; files are
        // visited but not registered.
        Files.walkFileTree(start, new SimpleFileVisitor() {
            public FileVisitResult registerDirectory(Path dir, BasicFileAttributes attributes)
                    throws IOException {
                register(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attributes)
                    throws IOException {
                return registerDirectory((Path)dir, attributes);
            }
        });
    }

    public void watch(BiConsumer<WatchEvent.Kind<Path>, Path> consumer) {
        while (true) {
            WatchKey key;
            try {
                // take blocks until a key has events; an interrupt ends the loop and watch
                // returns.
                key = watchService.take();
            } catch (InterruptedException e) {
                break;
            }
            Path path = pathsByKey.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                Path fileChanged = (Path) event.context();
                fileChanged = path.resolve(fileChanged);
                // A directory also raises ENTRY_MODIFY when its own entries change; these are
                // skipped so only files reach the consumer. A directory created later is
                // registered, with the directories below it.
                if(Files.isDirectory(fileChanged)) {
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        try {
                            registerTree(fileChanged);
                        } catch (IOException e) {
                            // A failed registration is logged and the watch goes on without that
                            // subtree.
                            log.error("", e);
                        }
                    }
                    continue;
                }

                // Deletions reach here too, including a deleted directory's, since a path that no
                // longer exists is not a directory.
                consumer.accept(kind, fileChanged);
            }
            // Resetting the key lets it be queued again; without it this directory would report no
            // further events.
            key.reset();
        }
    }
}
