package org.wellarel.html.doc.css;

/**
 * Length values of computed styles that the elements resolve themselves.
 */
public class CssUnits {

    /**
     * A size given relative to some base rather than in absolute pixels, e.g. em, ex, %, the
     * larger and smaller keywords, or a unitless line-height. Percentages have relative false,
     * the font-relative sizes relative true.
     */
    public static class Length {

        /**
         * Multiplier applied to the base value. toPixels reads a value above 100000 with 100000
         * taken off first.
         */
        private double factor;

        private boolean relative;



        public Length(double factor, boolean relative) {

            this.factor = factor;

            this.relative = relative;

        }



        /**
         * Multiplies value by factor and rounds half up. A factor above 100000 is read with 100000
         * taken off first, so 100001.5 applied to 10 gives 15.
         */
        public int toPixels(int value) {

            if (factor > 100000) {

                return (int) ((factor - 100000) * value + 0.5d);

            }

            // The cast truncates toward zero, so adding 0.5 rounds half up only for non-negative
            // products: 1.25 on 10 gives 13, while -0.27 on 10 gives -2.
            return (int) (factor * value + 0.5d);

        }



        public double getFactor() {

            return factor;

        }



        public boolean isRelative() {

            return relative;

        }



        public String toString() {

            // Only the factor is shown, so a relative and a non-relative Length with the same
            // factor print the same.
            return "scale (" + factor + ")";

        }



        /**
         * Compares factor and relative flag only. hashCode is not overridden, so equal Lengths
         * can hash differently in hash-based collections.
         */
        public boolean equals(Object other) {

            if (!(other instanceof Length)) {

                return false;

            }

            Length sv = (Length) other;

            // Factors are compared as exact doubles, so 0.1 + 0.2 and 0.3 count as different.
            if (sv.getFactor() != this.getFactor() || sv.isRelative() != this.isRelative()) {

                return false;

            }

            return true;

        }

    }
}
