/*
 * Keeps objects as files on disk, each at the configured base directory followed by the key, so
 * the key acts as a relative path. Nothing is sent elsewhere, and purge does nothing.
 */
package com.velsavan.storage;

import com.velsavan.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.smartboot.http.common.multipart.Part;

public class LocalFileStorage implements FileStorage {

    @Override
    public String upload(Part part, String key, String contentType, boolean isPublic) throws IOException {
        // The first seven characters of the key name the directory; for a key Storage.upload
        // builds, such as /f01/ab/cdef.png, that is /f01/ab. A key shorter than seven characters
        // makes substring throw.
        Files.createDirectories(Path.of(AppConfig.getBaseDir() + key.substring(0,7)));
        // Files.copy without options throws if a file already exists at the key, so each upload
        // needs a fresh key.
        Files.copy(part.getInputStream(), Path.of(AppConfig.getBaseDir() + key));
        // When fileWebDomain is set, the caller gets a URL made by joining it to the key;
        // otherwise the bare key.
        String webDomain = AppConfig.getSetting("fileWebDomain");
        if(webDomain != null) {
            return webDomain + key;
        }
        return key;
    }

    @Override
    public String upload(InputStream inputStream, String key, String contentType, boolean isPublic) throws IOException {
        Files.createDirectories(Path.of(AppConfig.getBaseDir() + key.substring(0,7)));
        Files.copy(inputStream, Path.of(AppConfig.getBaseDir() + key));
        // This overload returns the bare key, without the web domain.
        return key;
    }

    /**
     * Writes the text as UTF-8 under the base directory, replacing any file at the key.
     */
    @Override
    public void writeText(String key, String text, String contentType) {
        try {
            Path file = Path.of(AppConfig.getBaseDir() + key);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String key) {
        try {
            Files.deleteIfExists(Path.of(AppConfig.getBaseDir() + key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the file's text, as the other backends return the object content; null when there
     * is no such file.
     */
    @Override
    public String read(String key) {
        Path file = Path.of(AppConfig.getBaseDir() + key);
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void purge(String key) {

    }
}
