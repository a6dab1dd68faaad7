/*
 * Stand-in for HttpCommon of the maker's common SDK (com.felink.sdk.common), which is not served:
 * a small working replacement with only the members that the SDK calls.
 *
 * Wire form, which the stand-in server (com.vellano.account.standin.StandInServer) follows:
 *   request: POST to the URL's path on the server that the system property "felink.server"
 *            names (scheme://host:port; when it is unset, the URL's own scheme and host), with
 *            the request values as a URL-encoded query string and the JSON, as it is, as the
 *            UTF-8 body (empty when there is none).
 *   answer:  a JSON object {"Code": int, "Message": string, "Data": the result's JSON}; Code 0
 *            is OK. A failed connection or an unreadable answer is a failing result.
 * The encryption types and keys belong to the maker's own protocol with its server, which is
 * not rebuilt: they are kept where the SDK sets them, and the body goes as it is.
 */
package com.felink.sdk.common;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpCommon {

    public static int PID;
    public static String CUSTOM_DESEDE_KEY;
    public static String RANDOM_DESEDE_KEY;
    public static byte[] ModulusBytes;
    public static byte[] ExponentBytes;

    private final String url;

    public HttpCommon(String url) {
        this.url = url;
    }

    public ServerResultHeader getResponseAsCsResultPost(HashMap<String, String> params, String json, int encryptType) {
        try {
            URL target = new URL(url);
            String server = System.getProperty("felink.server");
            StringBuilder address = new StringBuilder(server != null ? server
                    : target.getProtocol() + "://" + target.getAuthority()).append(target.getPath());
            char separator = '?';
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    address.append(separator).append(utf8URLencode(e.getKey())).append('=')
                           .append(utf8URLencode(e.getValue()));
                    separator = '&';
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            connection.disconnect();
            JSONObject result = new JSONObject(answer.toString("UTF-8"));
            Object data = result.opt("Data");
            return new ServerResultHeader(result.getInt("Code"), result.optString("Message"),
                    data == null || data == JSONObject.NULL ? "" : data.toString());
        } catch (Exception e) {
            return new ServerResultHeader(-1, "网络连接失败: " + e.getMessage(), "");
        }
    }

    public static String utf8URLencode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getApkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
