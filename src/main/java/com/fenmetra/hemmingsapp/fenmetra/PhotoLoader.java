package com.fenmetra.hemmingsapp.fenmetra;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

        String query = "";
        if (objId != null) {
            query += "&obj_id=" + URLEncoder.encode(objId, "UTF-8");
        }
        if (objType != null) {
            query += "&obj_type=" + URLEncoder.encode(objType, "UTF-8");
        }
        String url = HMNConstants.API_URL + "placement/uploadimage";
        if (query.length() > 0) {
            url += "?" + query.substring(1);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", file.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");

            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            InputStream body = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = body.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
            } finally {
                body.close();
            }

            JSONObject obj = new JSONObject(bytes.toString("UTF-8"));
            HashMap m = new HashMap();
            m.put("image_id", obj.getString("image_id"));
            m.put("image_url", obj.getString("image_url"));
            m.put("width", Integer.valueOf(obj.getInt("width")));
            m.put("height", Integer.valueOf(obj.getInt("height")));
            m.put("image_local_url", path);
            return m;
        } finally {
            conn.disconnect();
        }
    }
}
