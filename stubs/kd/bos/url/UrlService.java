// Stand-in for the host platform: URLs of the file and image service (setting imageServer.url).
package kd.bos.url;

public class UrlService {
    public static String getImageFullUrl(String path) {
        String base = System.getProperty("imageServer.url", "http://127.0.0.1:8080/image");
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
