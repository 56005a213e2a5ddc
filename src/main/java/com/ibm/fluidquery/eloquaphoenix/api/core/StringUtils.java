package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Text and JSON path helpers of the REST source. Paths are '/'-separated field names (or array
 * indexes); ".." goes one level up and "." stays.
 */
public class StringUtils {

    /** The node at the path below the root, or null. */
    public static JsonNode findNode(JsonNode root, String path) {
        JsonNode node = root;
        for (String part : path.split("/")) {
            if (node == null)
                return null;
            if (!part.isEmpty() && !part.equals("."))
                node = node.isArray() && part.matches("\\d+") ? node.get(Integer.parseInt(part)) : node.get(part);
        }
        return node;
    }

    /** The node at the path, resolved from the top of the stack of nodes walked so far. */
    public static JsonNode resolveNode(Stack<JsonNode> nodes, String path) {
        int depth = nodes.size() - 1;
        JsonNode node = nodes.get(depth);
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                depth--;
                node = depth < 0 ? null : nodes.get(depth);
            } else if (!part.isEmpty() && !part.equals(".") && node != null) {
                node = node.get(part);
            }
            if (node == null)
                return null;
        }
        return node;
    }

    public static String textOrDefault(JsonNode node, String dflt) {
        return node == null || node.isNull() ? dflt : node.asText();
    }

    /** The characters of the text that are in keep, in their order. */
    public static String filterChars(String text, String keep) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
            if (keep.indexOf(c) >= 0)
                sb.append(c);
        return sb.toString();
    }

    /** The index of the first character of the text that is one of chars, or -1. */
    public static int indexOfAny(CharSequence text, CharSequence chars) {
        for (int i = 0; i < text.length(); i++)
            if (chars.toString().indexOf(text.charAt(i)) >= 0)
                return i;
        return -1;
    }

    public static boolean isTrue(String text) {
        return text != null && (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes"));
    }

    public static String[] split(String text, char sep) {
        ArrayList<String> parts = new ArrayList<>();
        int pos = 0, next;
        while ((next = text.indexOf(sep, pos)) > -1) {
            parts.add(text.substring(pos, next));
            pos = next + 1;
        }
        parts.add(text.substring(pos));
        return parts.toArray(new String[0]);
    }

    /** The index-th piece of the text split at sep, or null when there are fewer pieces. */
    public static String splitPart(String text, int index, char sep) {
        String[] parts = split(text, sep);
        return index < parts.length ? parts[index] : null;
    }

    /** The position of the item in a sep-separated list, or -1. */
    public static int indexOf(String list, String item, char sep) {
        String[] parts = split(list, sep);
        for (int i = 0; i < parts.length; i++)
            if (parts[i].trim().equalsIgnoreCase(item.trim()))
                return i;
        return -1;
    }
}
