/*
 * Stand-in for minified OkHttp (RequestBody), held by okhttp3.RequestBody.
 */
package app.update;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class w_2 {
    public final RequestBody body;

    public w_2(byte[] content, String contentType) {
        this.body = RequestBody.create(content, MediaType.parse(contentType));
    }
}
