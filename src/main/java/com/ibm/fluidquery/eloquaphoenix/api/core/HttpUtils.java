package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP helpers of the session.
 */
public class HttpUtils {

    public static String trimLeading(String text, char c) {
        int i = 0;
        while (i < text.length() && text.charAt(i) == c)
            i++;
        return text.substring(i);
    }

    /** Gives the request's connection back to the client's pool. */
    public static void release(HttpRequestBase req) {
        req.releaseConnection();
    }

    public static byte[] toBytes(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The text at a '/'-separated path of the JSON body, or null. */
    public static String findValue(ResponseBody body, String path) {
        try {
            JsonNode root = CoreUtils.JSON_MAPPER.readTree(body.peek(-1));
            return StringUtils.textOrDefault(StringUtils.findNode(root, path), null);
        } catch (IOException e) {
            return null;
        }
    }

    /** The key of the next page: the value the body gives, trimmed. */
    public static String toPageToken(String value) {
        return value.trim();
    }
}
