package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Endpoint;
import com.ibm.fluidquery.eloquaphoenix.api.PageCursor;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataField;

import java.util.Map;

/**
 * How rows are taken from a response: the root path of the rows, the fields and where each comes
 * from, and the request it belongs to.
 */
public interface RowSpec {
    Endpoint createEndpoint(RequestSpec parent, PageCursor cursor) throws AuthException;

    RequestSpec requestSpec();

    /** Whether the rows are the identity of the login rather than data. */
    boolean isIdentity();

    int maxRows();

    int fieldCount();

    MetadataField[] fields();

    /** The source position of field i, or -1 when it has no source value. */
    int sourceIndex(int i);

    String rootPath();

    String headerLine();

    void setNextLinkValue(String link);

    Map valueMap();
}
