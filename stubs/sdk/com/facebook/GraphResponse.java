// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, or its error.
package com.facebook;

public class GraphResponse {
    private final Object body;
    private final String error;

    GraphResponse(Object body, String error) {
        this.body = body;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + body + ", error: " + error + "}";
    }
}
