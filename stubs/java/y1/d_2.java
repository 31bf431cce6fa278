/*
 * Stand-in for a minified Kotlin Pair: two values, equal by both.
 */
package y1;

import java.util.Objects;

public final class d_2 {
    public final Object b;
    public final Object c;

    public d_2(Object first, Object second) {
        this.b = first;
        this.c = second;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof d_2 && Objects.equals(b, ((d_2) other).b) && Objects.equals(c, ((d_2) other).c);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(b) * 31 + Objects.hashCode(c);
    }

    @Override
    public String toString() {
        return "(" + b + ", " + c + ")";
    }
}
