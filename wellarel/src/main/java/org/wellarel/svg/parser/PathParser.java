/*
 * Turns SVG path data into a GeneralPath through the static parse call. Each call gets its own
 * parser holding the string and a read cursor, which build, skipSeparators, number and flag all
 * advance. build tracks the current point, the subpath start, the last control point and the
 * previous command, and maps each command onto moveTo, lineTo, curveTo, quadTo or closePath. arcTo
 * converts elliptical arcs to an Arc2D. A runtime error while reading numbers or flags ends build
 * quietly and leaves the segments already appended.
 */
package org.wellarel.svg.parser;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Parses SVG path data (M, L, H, V, C, S, Q, T, A, Z in absolute and relative form) into a
 * GeneralPath. Parsing stops at the first error; the path read so far is kept.
 */
public class PathParser {

    private String d;
    /**
     * Index of the next unread character; it only moves forward.
     */
    private int pos;

    private PathParser(String d) {
        this.d = d;
    }

    public static GeneralPath parse(String d) {
        GeneralPath path = new GeneralPath();
        // A null string gives an empty path rather than an error.
        if (d == null) {
            return path;
        }
        new PathParser(d).build(path);
        return path;
    }

    private void build(GeneralPath path) {
        float x = 0, y = 0;          // current point
        float startX = 0, startY = 0; // start of the subpath
        // Holds the second control point of the last cubic or the control point of the last
        // quadratic, which S and T reflect.
        float ctrlX = 0, ctrlY = 0;  // last control point, for S and T
        char last = ' ';
        char cmd = ' ';
        try {
            while (true) {
                skipSeparators();
                if (pos >= d.length()) {
                    break;
                }
                char c = d.charAt(pos);
                // A letter starts a new command; anything else repeats the previous command with
                // further arguments, so "L 1 2 3 4" draws two lines.
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    cmd = c;
                    pos++;
                } else if (cmd == ' ' || cmd == 'Z' || cmd == 'z') {
                    break;
                } else if (cmd == 'M') {
                    // For example, "M 0 0 5 5" moves to (0,0) and then draws a line to (5,5).
                    cmd = 'L'; // further coordinate pairs after a moveto are linetos
                } else if (cmd == 'm') {
                    cmd = 'l';
                }
                // Relative commands are offset from the current point: at (10,20), "l 5 5" ends at
                // (15,25).
                boolean rel = Character.isLowerCase(cmd);
                float ox = rel ? x : 0;
                float oy = rel ? y : 0;
                switch (Character.toUpperCase(cmd)) {
                    case 'M':
                        x = ox + number();
                        y = oy + number();
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                        break;
                    case 'L':
                        x = ox + number();
                        y = oy + number();
                        path.lineTo(x, y);
                        break;
                    case 'H':
                        x = ox + number();
                        path.lineTo(x, y);
                        break;
                    case 'V':
                        y = oy + number();
                        path.lineTo(x, y);
                        break;
                    case 'C': {
                        float x1 = ox + number(), y1 = oy + number();
                        float x2 = ox + number(), y2 = oy + number();
                        x = ox + number();
                        y = oy + number();
                        path.curveTo(x1, y1, x2, y2, x, y);
                        ctrlX = x2;
                        ctrlY = y2;
                        break;
                    }
                    case 'S': {
                        float x1 = x, y1 = y;
                        // A previous C with second control (8,6) ending at (10,10) gives a first
                        // control of (12,14); after any other command the first control is the
                        // current point.
                        if ("CcSs".indexOf(last) >= 0) {
                            x1 = 2 * x - ctrlX;
                            y1 = 2 * y - ctrlY;
                        }
                        float x2 = ox + number(), y2 = oy + number();
                        x = ox + number();
                        y = oy + number();
                        path.curveTo(x1, y1, x2, y2, x, y);
                        ctrlX = x2;
                        ctrlY = y2;
                        break;
                    }
                    case 'Q': {
                        float x1 = ox + number(), y1 = oy + number();
                        x = ox + number();
                        y = oy + number();
                        path.quadTo(x1, y1, x, y);
                        ctrlX = x1;
                        ctrlY = y1;
                        break;
                    }
                    case 'T': {
                        float x1 = x, y1 = y;
                        if ("QqTt".indexOf(last) >= 0) {
                            x1 = 2 * x - ctrlX;
                            y1 = 2 * y - ctrlY;
                        }
                        x = ox + number();
                        y = oy + number();
                        path.quadTo(x1, y1, x, y);
                        // The reflected point is stored, so a chain of T commands keeps
                        // reflecting.
                        ctrlX = x1;
                        ctrlY = y1;
                        break;
                    }
                    case 'A': {
                        // Only the endpoint of a relative arc is offset; the radii and rotation
                        // are taken as written.
                        float rx = number(), ry = number(), angle = number();
                        boolean largeArc = flag(), sweep = flag();
                        float x2 = ox + number(), y2 = oy + number();
                        arcTo(path, x, y, rx, ry, angle, largeArc, sweep, x2, y2);
                        x = x2;
                        y = y2;
                        break;
                    }
                    case 'Z':
                        path.closePath();
                        // Relative commands after Z count from the subpath start.
                        x = startX;
                        y = startY;
                        break;
                    default:
                        // An unknown command letter stops the parse and keeps the path.
                        return;
                }
                // An implicit repeat after M records L or l, so a following S or T does not
                // reflect.
                last = cmd;
            }
        } catch (RuntimeException e) {
            // malformed data: keep what was read
        }
    }

    private void skipSeparators() {
        while (pos < d.length()) {
            char c = d.charAt(pos);
            if (c == ',' || Character.isWhitespace(c)) {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Reads an optional sign, digits, one dot and an exponent, then stops. "1.5.5" yields 1.5 and
     * then .5, and "10-5" yields 10 and then -5. An empty token makes parseFloat throw, which ends
     * build.
     */
    private float number() {
        skipSeparators();
        int start = pos;
        if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
            pos++;
        }
        boolean dot = false;
        while (pos < d.length()) {
            char c = d.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !dot) {
                dot = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos > start) {
                pos++;
                if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
                    pos++;
                }
            } else {
                break;
            }
        }
        return Float.parseFloat(d.substring(start, pos));
    }

    // arc flags are single digits that may be written without separators
    private boolean flag() {
        skipSeparators();
        // Exactly one character is read, so "0 11 10 10" gives both flags as 1 and an endpoint of
        // (10,10); reading past the end throws and ends build.
        char c = d.charAt(pos++);
        if (c != '0' && c != '1') {
            throw new NumberFormatException("arc flag expected");
        }
        return c == '1';
    }

    /**
     * Appends an elliptical arc from (x1,y1) to (x2,y2) (SVG endpoint form, converted to the
     * center form of Arc2D).
     */
    private static void arcTo(GeneralPath path, float x1, float y1, float rx, float ry, float angle,
            boolean largeArc, boolean sweep, float x2, float y2) {
        // An arc whose endpoints coincide is omitted.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius degrades the arc to a straight line.
        if (rx == 0 || ry == 0) {
            path.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        // Rotates half the endpoint difference by minus phi into the ellipse's own axes.
        double dx2 = (x1 - x2) / 2.0, dy2 = (y1 - y2) / 2.0;
        double x1p = cos * dx2 + sin * dy2;
        double y1p = -sin * dx2 + cos * dy2;
        double rxs = rx * rx, rys = ry * ry;
        double lambda = (x1p * x1p) / rxs + (y1p * y1p) / rys;
        // A lambda above 1 means the ellipse cannot reach both endpoints. Scaling the radii by its
        // square root makes lambda exactly 1: with radius 1 from (0,0) to (4,0), lambda is 4 and
        // the radius becomes 2.
        if (lambda > 1) {
            // radii too small: scale them up
            double s = Math.sqrt(lambda);
            rx *= s;
            ry *= s;
            rxs = rx * rx;
            rys = ry * ry;
        }
        double num = rxs * rys - rxs * y1p * y1p - rys * x1p * x1p;
        double den = rxs * y1p * y1p + rys * x1p * x1p;
        // Of the two possible centres, equal largeArc and sweep flags pick the negative root.
        // Math.max stops rounding from producing a negative square root.
        double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
        double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        double ux = (x1p - cxp) / rx, uy = (y1p - cyp) / ry;
        double vx = (-x1p - cxp) / rx, vy = (-y1p - cyp) / ry;
        // The start angle is the direction from the centre to the start point; the extent comes
        // from the cross and dot products of the start and end vectors.
        double start = Math.toDegrees(Math.atan2(uy, ux));
        double extent = Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
        // The sweep flag fixes the direction: when set, the extent is positive, otherwise
        // negative.
        if (!sweep && extent > 0) {
            extent -= 360;
        } else if (sweep && extent < 0) {
            extent += 360;
        }
        // Arc2D angles run counter-clockwise with y up, SVG angles with y down
        Arc2D arc = new Arc2D.Double(cx - rx, cy - ry, rx * 2, ry * 2, -start, -extent, Arc2D.OPEN);
        // Rotating about the centre turns the axis-aligned arc into the tilted ellipse.
        AffineTransform t = AffineTransform.getRotateInstance(phi, cx, cy);
        // Passing true joins the arc to the current point instead of starting a new subpath.
        path.append(t.createTransformedShape(arc).getPathIterator(null), true);
        Point2D end = path.getCurrentPoint();
        // If rounding leaves the arc end more than 0.01 from the target, a short line reaches it
        // exactly.
        if (end != null && (Math.abs(end.getX() - x2) > 0.01 || Math.abs(end.getY() - y2) > 0.01)) {
            path.lineTo(x2, y2);
        }
    }
}
