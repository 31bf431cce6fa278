/*
 * Stores a base URL, a RouteConfig and a path that must start and end with '/'; absolute is always
 * true.
 */
package net;

import routing.RouteConfig;

public final class RoutePath {
    public final String baseUrl;
    public final boolean absolute;
    public final String path;
    public final RouteConfig config;

    public RoutePath(String baseUrl, String path, RouteConfig config) {
        // The empty check runs first so charAt(0) cannot throw; "/" alone passes both checks.
        if (path.isEmpty() || path.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");

        }
        this.baseUrl = baseUrl;
        this.path = path;
        this.absolute = true;
        this.config = config;
    }
}
