/*
 * Packs long text into a short storable string by UTF-8 encoding, gzip and Base64, and unpacks it
 * in the reverse order. It also serialises objects to JSON through fastjson. I/O failures surface
 * as UncheckedIOException.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;

/** String helpers: compact storage of long texts (gzip + Base64) and quick JSON. */
public class StrUtil {

    public static String compress(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip trailer is written only when try-with-resources closes the stream, so out must
        // be read after the block; reading it inside would give a truncated stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String uncompress(String str) {
        // The input must be Base64 of gzip data; a bad Base64 string makes the decoder throw
        // IllegalArgumentException, which is not caught here.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String fast2JsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
