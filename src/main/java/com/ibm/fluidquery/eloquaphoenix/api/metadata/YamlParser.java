package com.ibm.fluidquery.eloquaphoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads YAML bodies. No YAML reader is among the driver's libraries, so a YAML body is refused
 * with an IOException, which the response reader reports as a mapping error.
 */
public class YamlParser {
    public static JsonNode parse(InputStream in) throws IOException {
        throw new IOException("YAML responses cannot be read");
    }
}
