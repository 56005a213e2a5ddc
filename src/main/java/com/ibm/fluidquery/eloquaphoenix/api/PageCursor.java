package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * The window of rows a paged request wants, per nesting level of the response.
 */
public interface PageCursor {
    int size();

    int start();

    int end();

    void enterLevel(int level);

    void leaveLevel();
}
