/*
 * Stand-in for the Facebook SDK's Graph request methods (Graph server, not rebuilt).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
