package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The judgement of one response: the action to take.
 */
public class ResponseOutcome {
    private final ResponseAction action;

    public ResponseOutcome(ResponseAction action) {
        this.action = action;
    }

    public ResponseAction getAction() {
        return action;
    }

    /** The status line and the start of the body, or a note that no response came. */
    public String describe(CharsetUtils content) {
        if (content == null)
            return "No response from the service";
        String text = content.getStatusCode() + " " + content.getReasonPhrase();
        try {
            JsonNode json = content.getJson();
            if (json != null && json.size() > 0) {
                String body = json.toString();
                text += ": " + body.substring(0, Math.min(body.length(), 500));
            }
        } catch (RuntimeException e) {
            // the status line alone describes a body that cannot be read
        }
        return text;
    }

    @Override
    public String toString() {
        return action.toString();
    }
}
