// Stand-in for the host platform: the HTTP client.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpClientUtils {
    /** POSTs the JSON body with the headers (may be null); the response body, also on an error status. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                header.forEach(con::setRequestProperty);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) {
                return "";
            }
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }
}
