/*
 * Mutable 2-D vector with double components; the float setters widen values into them.
 */
package Pack;

public final class Vec2 {

    public double x;
    public double y;

    Vec2() {
        this.x = 0.0;
        this.y = 0.0;
    }

    Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
