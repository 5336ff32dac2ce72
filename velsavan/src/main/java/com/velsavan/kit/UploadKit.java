package com.velsavan.kit;

import com.velsavan.storage.Storage;

import java.io.InputStream;

public class UploadKit {

    /**
     * 下载图片并上传到存储
     * @param url 图片地址
     * @param dir 文件夹
     * @return 在线地址
     */
    public static String image(String url, String dir) {
        InputStream is = HttpKit.download(url);
        if (is != null) {
            return Storage.save(is, dir);
        }
        // When the download yields no stream, the folder string comes back instead of an online
        // address.
        return dir;
    }

    /**
     * 保存文本文件到存储
     * @param file 文件名
     * @param data 内容
     */
    public static void put(String file, String data) {
        Storage.publish(file, data);
    }

    /**
     * 获取在线文件Url
     *
     * @param file 文件路径
     */
    public static String get(String file) {
        return Storage.url(file);
    }

    /**
     * 删除文件 并尝试刷新CDN
     * @param file 在线文件地址
     */
    public static void remove(String file) {
        Storage.remove(file);
        refresh(file);
    }

    /**
     * 刷新CDN
     * @param file 刷新文件
     */
    public static void refresh(String file) {
        // When not online, nothing is purged, so remove only deletes from storage.
        if (!ConfigKit.isOnline()) {return;}
        // cdnHost and file are joined with no separator added.
        Storage.purgeCdn(ConfigKit.get("cdnHost") + file);
    }
}
