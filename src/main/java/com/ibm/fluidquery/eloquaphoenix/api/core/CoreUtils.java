package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Text, JSON and I/O helpers of the REST layer.
 */
public class CoreUtils {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /** The type of a JSON request body. */
    public static final ContentType CONTENT_TYPE = ContentType.APPLICATION_JSON;

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    public static boolean isEmpty(String[] items) {
        return items == null || items.length == 0;
    }

    public static String join(String[] items, char sep) {
        return String.join(String.valueOf(sep), items);
    }

    /** The Base64 form of the bytes, as characters. */
    public static char[] toChars(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes).toCharArray();
    }

    /** The Base64 form of the text's UTF-8 bytes. */
    public static String encodeBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(DEFAULT_CHARSET));
    }

    /** Reads at most max characters (0 = all). */
    public static String readText(Reader reader, int max) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((max == 0 || sb.length() < max) && (n = reader.read(buf, 0, max == 0 ? buf.length : Math.min(buf.length, max - sb.length()))) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    public static String readAll(Reader reader, int max) throws IOException {
        return readText(reader, max);
    }

    /** A duration in milliseconds as text, e.g. 1m 5.250s. */
    public static String formatDuration(long millis) {
        return (millis >= 60000 ? millis / 60000 + "m " : "") + String.format("%d.%03ds", millis % 60000 / 1000, millis % 1000);
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static String bytesToString(byte[] bytes, int length) {
        return new String(bytes, 0, length, DEFAULT_CHARSET);
    }

    public static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
            // nothing to do
        }
    }

    /** The text filled with c on the left up to length; a longer text comes back unchanged. */
    public static String padLeft(String text, int length, char c) {
        return text.length() >= length ? text : String.valueOf(c).repeat(length - text.length()) + text;
    }

    /** The text filled with c on the right up to length; a longer text comes back unchanged. */
    public static String padRight(String text, int length, char c) {
        return text.length() >= length ? text : text + String.valueOf(c).repeat(length - text.length());
    }

    public static void closeQuietly(HttpRequestBase req) {
        if (req != null)
            req.releaseConnection();
    }

    /** The text of the named field, or null when the node or the field is absent. */
    public static String getText(JsonNode node, String key) {
        JsonNode value = node == null ? null : node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    /** This host's address (with true, its name), or null when it cannot be found. */
    public static String getHostAddress(Boolean name) {
        try {
            InetAddress host = InetAddress.getLocalHost();
            return name ? host.getHostName() : host.getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    /** The SHA-256 digest of the text, in hex. */
    public static String digest(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(DEFAULT_CHARSET)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
