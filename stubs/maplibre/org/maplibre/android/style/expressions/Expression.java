// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.expressions;

/** A style expression: an operator and its arguments, which the stand-in does not keep. */
public class Expression {
    public Expression(String operator, Expression... arguments) {
    }

    public static Expression literal(Number number) { return new Expression("literal"); }

    /** An ARGB colour, which the SDK writes as rgba. */
    public static Expression color(int color) { return new Expression("rgba"); }

    public static Expression get(String key) { return new Expression("get"); }
    public static Expression zoom() { return new Expression("zoom"); }
    public static Interpolator linear() { return new Interpolator("linear"); }
    public static Stop stop(Object input, Object output) { return new Stop(); }

    /** ["match", input, label, output, ..., fallback]. */
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("match");
    }

    /** ["interpolate", interpolation, input, stop, output, ...]. */
    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        return new Expression("interpolate");
    }

    /** An input value and the output it maps to. */
    public static class Stop {
    }

    /** How interpolate blends between stops. */
    public static class Interpolator extends Expression {
        Interpolator(String operator) {
            super(operator);
        }
    }
}
