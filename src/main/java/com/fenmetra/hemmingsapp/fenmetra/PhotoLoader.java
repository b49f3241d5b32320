/*
 * The caller sets the file paths and, optionally, the object id and type. loadInBackground then
 * passes each path to upload in turn, one request per photo. It collects the maps that come back
 * in the same order as the paths. The paths must be set before the loader runs, because
 * loadInBackground iterates the array directly.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads the picked photos, one request each, to placement/uploadimage with the image bytes as
 * the body. Each uploaded photo gives a map with image_id, image_url, Integer width and height,
 * and image_local_url (the file:// path it came from). A photo that fails is left out.
 */
public class PhotoLoader extends AsyncTaskLoader<ArrayList> {

    private String[] paths;
    private String objId;
    private String objType;

    public PhotoLoader(Context context) {
        super(context);
    }

    public void setParameters(String[] paths) {
        this.paths = paths;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    @Override
    public ArrayList loadInBackground() {
        ArrayList list = new ArrayList();
        // A failure is dropped per photo so the others still upload. For example, three paths with
        // an unreadable second file give a list of two maps.
        for (String path : paths) {
            try {
                list.add(upload(path));
            } catch (Exception e) {
            }
        }
        return list;
    }

    private HashMap upload(String path) throws Exception {
        String file = path.startsWith("file://") ? path.substring("file://".length()) : path;

        ArrayList<NameValuePair> query = new ArrayList<NameValuePair>();
        // Each of obj_id and obj_type goes into the query only when set, so the query may be
        // empty.
        if (objId != null) {
            query.add(new BasicNameValuePair("obj_id", objId));
        }
        if (objType != null) {
            query.add(new BasicNameValuePair("obj_type", objType));
        }
        // The content type follows the extension, compared case-insensitively: ".PNG" is sent as
        // image/png, and anything else as image/jpeg.
        Object answer = HMNUtil.request("placement/uploadimage", HMNUtil.encode(query),
                HMNUtil.readAll(new FileInputStream(file)),
                file.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        // Any non-String answer counts as a failure. loadInBackground catches this exception and
        // leaves the photo out.
        if (!(answer instanceof String)) {
            throw new IOException("upload failed: " + answer);
        }

        // getString and getInt throw if a field is absent, which also drops this photo.
        JSONObject obj = new JSONObject((String) answer);
        HashMap m = new HashMap();
        m.put("image_id", obj.getString("image_id"));
        m.put("image_url", obj.getString("image_url"));
        m.put("width", Integer.valueOf(obj.getInt("width")));
        m.put("height", Integer.valueOf(obj.getInt("height")));
        m.put("image_local_url", path);
        return m;
    }
}
