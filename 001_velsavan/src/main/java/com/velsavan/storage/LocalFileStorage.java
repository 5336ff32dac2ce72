package com.velsavan.storage;

import com.velsavan.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.smartboot.http.common.multipart.Part;

public class LocalFileStorage implements FileStorage {

    @Override
    public String upload(Part part, String key, String contentType, boolean isPublic) throws IOException {
        // Takes the first seven characters as the directory, e.g. "/f01/ab" from
        // "/f01/ab/cdef.jpg"; a shorter key throws.
        Files.createDirectories(Path.of(AppConfig.getBaseDir() + key.substring(0,7)));
        // Fails if a file already exists at this path.
        Files.copy(part.getInputStream(), Path.of(AppConfig.getBaseDir() + key));
        String webDomain = AppConfig.getSetting("fileWebDomain");
        // With fileWebDomain set, the result is that domain followed by the key, otherwise the
        // bare key.
        if(webDomain != null) {
            return webDomain + key;
        }
        return key;
    }

    @Override
    public String upload(InputStream inputStream, String key, String contentType, boolean isPublic) throws IOException {
        Files.createDirectories(Path.of(AppConfig.getBaseDir() + key.substring(0,7)));
        Files.copy(inputStream, Path.of(AppConfig.getBaseDir() + key));
        // Unlike the Part overload, this always returns the bare key.
        return key;
    }

    @Override
    public void writeText(String key, String text, String contentType) {

    }

    @Override
    public void delete(String key) {

    }

    @Override
    public String read(String key) {
        return null;
    }

    @Override
    public void purge(String key) {

    }
}
