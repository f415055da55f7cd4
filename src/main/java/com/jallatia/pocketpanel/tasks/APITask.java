/*
 * Sends one signed form POST to the URL saved in the default shared preferences and parses the
 * reply as JSON. execute merges the given maps and appends the saved user name. It feeds each name
 * and value into an HMAC-SHA256 keyed with the saved key and appends the hex digest as the last
 * field. Any failure yields null; a failed handshake or peer check also sets
 * failedHTTPSValidation, which callers read through isFailedHTTPSValidation after execute returns.
 */
package com.jallatia.pocketpanel.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/*
    Sends one request to the panel's API (2.0) with the values the login screen saved, and returns
    the answer as JSON. It blocks, so it is run from loaders and AsyncTasks.
 */
public class APITask {

    Context context;
    /**
     * Set by execute and never cleared, so once a call on this instance fails validation it stays
     * true for later calls too.
     */
    boolean failedHTTPSValidation = false;

    public APITask(Context context) {
        this.context = context;
    }

    public boolean isFailedHTTPSValidation() {
        return failedHTTPSValidation;
    }

    //Posts the parameters, signed for the saved user, and returns the parsed answer (null if there is a problem)
    public JSONObject execute(HashMap<String, String>... params) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // Insertion order makes the signed order and the sent order the same. A name repeated
            // in a later map overwrites the earlier value but keeps its first position.
            Map<String, String> fields = new LinkedHashMap<>();
            for (HashMap<String, String> map : params) {
                fields.putAll(map);
            }
            // Added after the caller's fields, so it replaces any value the caller gave under this
            // name, and it is signed with the rest.
            fields.put("_MulticraftAPIUser", settings.getString("pocketpanel.username", ""));

            //The key signs every name and value, in the order they are sent
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getString("pocketpanel.key", "").getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Name and value are joined with no separator and hashed in raw form, not
                // URL-encoded. For example, fields a=1 and b=2 hash the bytes of "a1b2" while the
                // body reads "a=1&b=2&".
                mac.update((field.getKey() + field.getValue()).getBytes("UTF-8"));
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
            }
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal()) {
                // Each byte becomes two lowercase hex digits, so the 32-byte HMAC-SHA256 gives a
                // 64-character signature.
                signature.append(String.format("%02x", b));
            }
            // The loop's trailing '&' joins this last field, which is itself left out of the MAC.
            body.append("_MulticraftAPIKey=").append(signature);

            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getString("pocketpanel.url", "")).openConnection();
            if (connection instanceof HttpsURLConnection && settings.getBoolean("pocketpanel.httpsBypass", false)) {
                skipValidation((HttpsURLConnection) connection);
            }
            // Allows up to 15 s to connect and 30 s per read. A timeout throws, and execute
            // returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Statuses of 400 and above are read from the error stream, so the panel's error body
            // can still be parsed and returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            in.close();

            // A body that is not a JSON object throws and ends in the null return below.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (SSLHandshakeException | SSLPeerUnverifiedException ex) {
            //The certificate or the host name failed validation
            failedHTTPSValidation = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after one of the catches.
        return null;
    }

    //Trusts any certificate and host name for this one connection (the user chose to skip validation)
    void skipValidation(HttpsURLConnection connection) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
