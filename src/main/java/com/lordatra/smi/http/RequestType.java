package com.lordatra.smi.http;

/** The kind of request SmiHttpClient.httpPost makes: it picks the headers, and how UrlRewriter rewrites the URL. */
public enum RequestType {
    PRIMARY,
    SECONDARY,
    WEBVIEW,
    TYPE_A,
    TYPE_B,
    TYPE_C,
    TYPE_D
}
