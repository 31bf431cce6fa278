/*
 * Stand-in for minified OkHttp (HttpUrl): a parsed http or https URL, held by okhttp3.HttpUrl.
 */
package app.update;

import okhttp3.HttpUrl;

public final class p_2 {
    public final HttpUrl url;

    public p_2(String url) {
        this.url = HttpUrl.get(url);
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
