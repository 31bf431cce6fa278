/*
 * Stand-in for minified OkHttp (Request): URL, method, headers, body and tags, handed on to an
 * okhttp3.Request, which checks them once more.
 */
package f1;

import app.update.n_2;
import app.update.p_2;
import app.update.w_2;

import java.util.Map;

import okhttp3.Request;

public final class o_2 {
    public final Request request;
    public final Map tags;

    public o_2(p_2 url, String method, n_2 headers, w_2 body, Map tags) {
        this.request = new Request.Builder().url(url.url).headers(headers.headers)
            .method(method, body == null ? null : body.body).build();
        this.tags = tags;
    }
}
