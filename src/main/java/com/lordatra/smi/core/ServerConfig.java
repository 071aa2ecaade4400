/*
 * Plain holder for one server's id, host, path and key plus a public URL prefix. The no-argument
 * constructor leaves every field null. Only host and path have getters; id and key are
 * package-private.
 */
package com.lordatra.smi.core;

public final class ServerConfig {
    String id;
    private String host;
    private String path;
    String key;
    public String urlPrefix;

    public ServerConfig() {
    }

    public ServerConfig(String id, String host, String path, String key) {
        this.id = id;
        this.host = host;
        this.path = path;
        this.key = key;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getHost() {
        return this.host;
    }
}
