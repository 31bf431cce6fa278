/*
 * Stand-in for minified OkHttp (Headers.Builder): hands on to okhttp3.
 */
package app.update;

import okhttp3.Headers;

public final class m_2 {
    private final Headers.Builder builder = new Headers.Builder();

    /** removeAll(name). */
    public void c(String name) {
        builder.removeAll(name);
    }

    /** add(name, value). */
    public void a(String name, String value) {
        builder.add(name, value);
    }

    /** build(). */
    public n_2 b() {
        return new n_2(builder.build());
    }
}
