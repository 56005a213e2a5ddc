package com.ibm.fluidquery.eloquaphoenix.api.core;

/**
 * How a response body is read. The STREAM_ forms read the same formats on demand rather than at
 * once; AUTO reads the format the Content-Type names.
 */
public enum ResponseFormat {
    AUTO, EMPTY, ERROR, JSON, CSV, TEXT, LINES, XML, HTML, YAML, MAP, PROTOBUF,
    STREAM_JSON, STREAM_CSV, STREAM_PROTOBUF;

    public boolean isStreamed() {
        return this == STREAM_JSON || this == STREAM_CSV || this == STREAM_PROTOBUF;
    }

    public ResponseFormat baseFormat() {
        switch (this) {
            case STREAM_JSON:
                return JSON;
            case STREAM_CSV:
                return CSV;
            case STREAM_PROTOBUF:
                return PROTOBUF;
            default:
                return this;
        }
    }
}
