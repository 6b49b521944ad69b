// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A style expression: an operator and its arguments, which the stand-in does not keep. */
public class Expression {
    public Expression(String operator, Expression... arguments) {
    }

    public static Expression literal(Number number) { return new ExpressionLiteral(number); }
    public static Expression literal(String string) { return new ExpressionLiteral(string); }

    /** An ARGB colour as the SDK writes it: rgba with 0-255 channels and a 0-1 alpha. */
    public static Expression color(int color) {
        return new Expression("rgba", literal((float) ((color >> 16) & 0xFF)), literal((float) ((color >> 8) & 0xFF)),
            literal((float) (color & 0xFF)), literal(((color >> 24) & 0xFF) / 255f));
    }

    public static Expression get(String key) { return new Expression("get", literal(key)); }
    public static Expression zoom() { return new Expression("zoom"); }
    public static Interpolator linear() { return new Interpolator("linear"); }
    public static Stop stop(Object input, Object output) { return new Stop(input, output); }

    /** ["match", input, label, output, ..., fallback]. */
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Expression> args = new ArrayList<>();
        args.add(input);
        args.addAll(Stop.flatten(stops));
        args.add(defaultOutput);
        return new Expression("match", args.toArray(new Expression[0]));
    }

    /** ["interpolate", interpolation, input, stop, output, ...]. */
    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> args = new ArrayList<>(Arrays.asList(interpolation, number));
        args.addAll(Stop.flatten(stops));
        return new Expression("interpolate", args.toArray(new Expression[0]));
    }

    /** A constant: a number or a string. */
    public static class ExpressionLiteral extends Expression {
        public ExpressionLiteral(Object object) {
            super("literal");
        }
    }

    /** An input value and the output it maps to; plain values become literals. */
    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }

        static List<Expression> flatten(Stop[] stops) {
            List<Expression> out = new ArrayList<>();
            for (Stop s : stops) {
                out.add(s.input instanceof Expression ? (Expression) s.input : new ExpressionLiteral(s.input));
                out.add(s.output instanceof Expression ? (Expression) s.output : new ExpressionLiteral(s.output));
            }
            return out;
        }
    }

    /** How interpolate blends between stops. */
    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }
}
