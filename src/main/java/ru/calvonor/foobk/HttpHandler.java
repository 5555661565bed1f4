/*
 * Performs a blocking GET and reads the whole response as UTF-8 text. It gives null, after
 * logging, when opening, connecting or reading throws an IOException.
 */
package ru.calvonor.foobk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and gives its body, or null when the request fails.
 */
public class HttpHandler {

    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // HttpURLConnection throws an IOException from getInputStream for an HTTP error
            // status, so those responses also end as null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets a '\n' back. A body "a\r\nb"
                // comes back as "a\nb\n".
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            Log.e("LOG1", "Request failed: " + e);
            return null;
        }
    }
}
