/*
 * Stand-in for minified OkHttp (Headers): an immutable header list, held by okhttp3.Headers.
 */
package app.update;

import okhttp3.Headers;

public final class n_2 {
    public final Headers headers;

    n_2(Headers headers) {
        this.headers = headers;
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
