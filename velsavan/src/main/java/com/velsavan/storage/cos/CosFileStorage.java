/*
 * Stores objects in COS, using a public and a private bucket named in configuration, and returns a
 * URL for each upload. Public uploads return the configured storage domain joined to the key;
 * private ones return the client's object URL. Text writes and reads always use the public bucket,
 * and purge does nothing. The client is built only when an access key is configured, and every
 * operation goes through it.
 */
package com.velsavan.storage.cos;

import com.google.common.base.Strings;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;
import com.velsavan.storage.FileStorage;
import com.velsavan.storage.Storage;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.StringKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.multipart.Part;

public class CosFileStorage implements FileStorage {
    private static final Logger log = LoggerFactory.getLogger(CosFileStorage.class);
    private final String publicBucket;
    private final String privateBucket;
    private COSClient client = null;
    private final String domain;

    public CosFileStorage() {
        String accessKey = ConfigKit.get("bucketAK");
        String secretKey = ConfigKit.get("bucketSK");
        String region = ConfigKit.get("bucketRegion");
        publicBucket = ConfigKit.get("bucketPublic");
        privateBucket = ConfigKit.get("bucketPrivate");
        domain = ConfigKit.get("storageDomain");

        // Without an access key the constructor stops here, leaving client null while the bucket
        // names and domain are already read.
        if (StringKit.isEmpty(accessKey)) {
            return;
        }
        //1 初始化用户身份信息(secretId, secretKey)
        BasicCOSCredentials cred = new BasicCOSCredentials(accessKey, secretKey);

        //2 设置bucket所在的区域
        ClientConfig clientConfig = new ClientConfig(new Region(region));
        client = new COSClient(cred, clientConfig);
    }

    @Override
    public void delete(String key) {
        // The bucket follows the key, by the rule Storage uses when it stores the object.
        client.deleteObject(Storage.isPublic(key) ? publicBucket : privateBucket, key);
    }

    @Override
    public String upload(Part part, String key, String contentType, boolean isPublic) {
        try {
            // The Part's stream is handed to the stream overload, and an IOException from
            // getInputStream becomes unchecked.
            return upload(part.getInputStream(), key, contentType, isPublic);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String upload(InputStream inputStream, String key, String contentType, boolean isPublic) throws IOException {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        // A null content type leaves the metadata's type unset.
        if(contentType != null) {
            objectMetadata.setContentType(contentType);
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(isPublic ? publicBucket:privateBucket, key, inputStream, objectMetadata);
        client.putObject(putObjectRequest);
        if (isPublic) {
            return domain + key;
        }

        // The URL is built for the private bucket, where the object was just written.
        GetObjectRequest getObjectRequest = new GetObjectRequest(privateBucket, key);
        return client.getObjectUrl(getObjectRequest).toString();
    }

    @Override
    public void writeText(String key, String text, String contentType) {
        // Null or empty text or key writes nothing and returns quietly.
        if(Strings.isNullOrEmpty(text) || Strings.isNullOrEmpty(key)) return;

        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentType(contentType);
        // The length comes from the UTF-8 bytes, not the character count, which matters for
        // non-ASCII text: é is one char but two bytes.
        objectMetadata.setContentLength(data.length);
        PutObjectRequest putObjectRequest = new PutObjectRequest(publicBucket, key, buffer, objectMetadata);
        client.putObject(putObjectRequest);
    }

    @Override
    public String read(String key) {
        try {
            // Any failure, such as a missing object, is logged and turns into a null result.
            return IOKit.readToString(client.getObject(publicBucket, key).getObjectContent());
        } catch (Exception e) {
            log.error("uploader", e);
        }
        return null;
    }

    @Override
    public void purge(String key) {

    }
}
