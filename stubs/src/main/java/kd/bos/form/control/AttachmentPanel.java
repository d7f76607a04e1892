/*
 * Stand-in for the host platform's attachment panel (kd.bos): keeps the upload listeners
 * registered with it, and takes uploads as the platform's panel does: the file goes to the
 * temp-file cache and its {url, name, size} is listed in the page cache under
 * "TampAttCache" + page id, keyed by the panel's key.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new CopyOnWriteArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Uploads a file into this panel; returns its temp-file URL. */
    public String upload(String fileName, byte[] bytes) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 7200);
        IPageCache pageCache = getView().getPageCache();
        String cacheKey = "TampAttCache" + getView().getPageId();
        String cached = pageCache.get(cacheKey);
        JSONObject attMap = cached == null ? new JSONObject() : JSON.parseObject(cached);
        JSONArray atts = attMap.getJSONArray(getKey());
        if (atts == null) {
            atts = new JSONArray();
            attMap.put(getKey(), atts);
        }
        JSONObject att = new JSONObject();
        att.put("url", url);
        att.put("name", fileName);
        att.put("size", bytes.length);
        atts.add(att);
        pageCache.put(cacheKey, attMap.toJSONString());
        return url;
    }
}
