/*
 * Defines the backend operations Storage delegates to: storing an upload or text under a key,
 * reading stored text back, deleting by key, and purging.
 */
package com.velsavan.storage;

import java.io.IOException;
import java.io.InputStream;

import org.smartboot.http.common.multipart.Part;

public interface FileStorage {
    String upload(Part part, String key, String contentType, boolean isPublic) throws IOException;
    String upload(InputStream inputStream, String key, String contentType, boolean isPublic) throws IOException;
    void writeText(String key, String text, String contentType);
    void delete(String key);
    String read(String key);
    void purge(String key);
}
