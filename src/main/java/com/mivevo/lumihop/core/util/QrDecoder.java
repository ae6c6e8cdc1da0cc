/*
 * Decodes byte-mode text from a QR code in a grayscale frame. decode thresholds the frame into a
 * dark/light mask and collects finder-pattern candidates by scanning rows and confirming each hit
 * along its column. It then tries triples of the most-voted candidates. For each triple, tryTriple
 * orders and refines the corners, estimates the version from their spacing and samples module
 * grids through a perspective or affine model. decodeMatrix then reads the format word, unmasks,
 * walks the zigzag bit order, repairs each Reed–Solomon block and parses the byte-mode segment.
 * Every stage returns null on failure, so the first grid that passes every check wins; only
 * versions 1 to 9 are read.
 */
package com.mivevo.lumihop.core.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a QR code out of a luminance frame.
 *
 * <p>The pipeline:
 * <ol>
 *   <li>adaptive threshold,</li>
 *   <li>scan rows for the 1:1:3:1:1 finder pattern and confirm it in the
 *       column too,</li>
 *   <li>estimate version from distance between finders,</li>
 *   <li>read the format word and undo the mask,</li>
 *   <li>de-interleave, correct with Reed–Solomon, walk the bit stream.</li>
 * </ol>
 *
 * <p>Only byte mode is read; anything else returns null.
 */
public final class QrDecoder {

    private QrDecoder() {}

    /** Set by {@code -Dlumihop.qr.debug=true} to print decode diagnostics. */
    private static final boolean DEBUG = Boolean.getBoolean("lumihop.qr.debug");

    /**
     * @param gray luminance, {@code width * height} bytes
     * @return the decoded text, or null when nothing legible was found
     */
    public static String decode(byte[] gray, int width, int height) {
        // Frames smaller than 32 pixels on a side are refused, and the length check keeps every
        // later index inside the buffer.
        if (gray == null || width < 32 || height < 32
                || gray.length < width * height) {
            return null;
        }

        // One flag per pixel, row-major, true for dark; every later stage reads only this mask,
        // never the gray values.
        boolean[] dark = binarize(gray, width, height);

        List<Finder> finders = findFinders(dark, width, height);
        // Three finders are needed to fix the three grid corners.
        if (finders.size() < 3) {
            return null;
        }

        //  Try the strongest candidates first.
        int tries = Math.min(finders.size(), 6);
        // findFinders sorts by votes descending, so capping at six gives at most twenty triples (i
        // < j < k), starting with the most-voted. The order within a triple does not matter, since
        // tryTriple works out which corner is which.
        for (int i = 0; i < tries; i++) {
            for (int j = i + 1; j < tries; j++) {
                for (int k = j + 1; k < tries; k++) {
                    String text = tryTriple(dark, width, height,
                            finders.get(i), finders.get(j), finders.get(k));
                    if (text != null) {
                        return text;
                    }
                }
            }
        }
        return null;
    }

    // ==========================================================
    //  Thresholding
    // ==========================================================

    private static boolean[] binarize(byte[] gray, int width, int height) {
        //  16px tiles, threshold midway between that tile's darkest and
        //  lightest pixel.
        int tile = 16;
        // Ceiling division, so a partial tile at the right or bottom edge still gets a threshold;
        // e.g. width 100 gives 7 tiles, the last covering 4 columns.
        int tilesX = (width + tile - 1) / tile;
        int tilesY = (height + tile - 1) / tile;
        int[] threshold = new int[tilesX * tilesY];

        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                int min = 255;
                int max = 0;
                for (int y = ty * tile; y < Math.min(ty * tile + tile, height); y++) {
                    int row = y * width;
                    for (int x = tx * tile; x < Math.min(tx * tile + tile, width); x++) {
                        int v = gray[row + x] & 0xFF;
                        if (v < min) min = v;
                        if (v > max) max = v;
                    }
                }
                // A spread over 24 grey levels is taken as real contrast and thresholded at the
                // midrange; e.g. min 40 and max 200 give 120.
                if ((max - min) > 24) {
                    threshold[ty * tilesX + tx] = (min + max) / 2;
                } else {
                    //  Too flat to trust — average the already computed
                    //  neighbours, or fall back to half the tile's minimum
                    //  on the first row and column.
                    threshold[ty * tilesX + tx] = tx > 0 && ty > 0
                            ? (threshold[ty * tilesX + tx - 1]
                            + threshold[(ty - 1) * tilesX + tx]
                            + threshold[(ty - 1) * tilesX + tx - 1] + 1) / 3
                            : min / 2;
                }
            }
        }

        //  Read each pixel against the average threshold of its own tile
        //  and the neighbouring ones.
        boolean[] bits = new boolean[width * height];
        // Each pixel uses the mean threshold of up to nine tiles around its own. At the frame
        // edges fewer tiles exist, hence count. This smooths the steps between tiles.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int ty = Math.min(y / tile, tilesY - 1);
            for (int x = 0; x < width; x++) {
                int tx = Math.min(x / tile, tilesX - 1);
                int sum = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = ty + dy;
                    if (ny < 0 || ny >= tilesY) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = tx + dx;
                        if (nx < 0 || nx >= tilesX) continue;
                        sum += threshold[ny * tilesX + nx];
                        count++;
                    }
                }
                int local = sum / count;
                // Dark means at or below the local threshold, so ties count as dark.
                bits[row + x] = (gray[row + x] & 0xFF) <= local;
            }
        }
        return bits;
    }

    // ==========================================================
    //  Finder patterns (1:1:3:1:1)
    // ==========================================================

    private record Finder(double x, double y, double module, int votes) {}

    /**
     * Scans every other row for five runs, dark-light-dark-light-dark, in roughly 1:1:3:1:1
     * proportion. Each hit is verified along its column by confirm, and nearby hits are folded
     * into one candidate by merge. The result is sorted so the most-voted candidates come first.
     */
    private static List<Finder> findFinders(boolean[] dark, int width, int height) {
        List<Finder> found = new ArrayList<>();
        // Sliding window of the last five run lengths, oldest at index 0. It is not cleared per
        // row, so n guards against reading the previous row's runs.
        int[] runs = new int[5];

        //  Every second row is scanned.
        for (int y = 0; y < height; y += 2) {
            int row = y * width;
            int n = 0;
            boolean last = dark[row];
            // Start x of the run currently being measured.
            int run = 0;
            // x goes one past the end so the row's last run is closed too; at x == width, now is
            // false and the continue is skipped.
            for (int x = 1; x <= width; x++) {
                boolean now = x < width && dark[row + x];
                if (x < width && now == last) continue;

                //  Run [run .. x-1] ends here.
                System.arraycopy(runs, 1, runs, 0, 4);
                runs[4] = x - run;
                n++;
                int end = x;

                // last is the colour of the run just closed; requiring it dark makes the window
                // dark, light, dark, light, dark.
                if (n >= 5 && last && looksLikeFinder(runs)) {
                    // Seven modules span the pattern; e.g. runs 4, 4, 12, 4, 4 give module 4, and
                    // ending at x = 100 they give a centre of 100 - 4 - 4 - 6 = 86.
                    double module = (runs[0] + runs[1] + runs[2]
                                   + runs[3] + runs[4]) / 7.0;
                    double centre = end - runs[4] - runs[3] - runs[2] / 2.0;
                    Finder f = confirm(dark, width, height, centre, y, module);
                    // Hits from rows two apart on the same finder land within three modules of
                    // each other and add votes instead of new entries.
                    if (f != null) merge(found, f);
                }
                run = end;
                last = now;
            }
        }
        found.sort((a, b) -> Integer.compare(b.votes, a.votes));
        return found;
    }

    /**
     * Uses the average module m = total / 7. Each outer run must be within 0.65 m of m, and the
     * centre within three times that of 3 m. E.g. runs 4, 4, 12, 4, 4 give m 4 and tolerance 2.6
     * and pass; one outer run of 8 instead gives m about 4.57 and fails.
     */
    private static boolean looksLikeFinder(int[] r) {
        int total = r[0] + r[1] + r[2] + r[3] + r[4];
        // Under seven pixels there is less than one pixel per module.
        if (total < 7) return false;
        double m = total / 7.0;
        double tol = m * 0.65;
        return Math.abs(r[0] - m) < tol
                && Math.abs(r[1] - m) < tol
                && Math.abs(r[2] - 3 * m) < 3 * tol
                && Math.abs(r[3] - m) < tol
                && Math.abs(r[4] - m) < tol;
    }

    /**
     * Measure the in-column ratio through the candidate centre. A real
     * finder has the same pattern vertically.
     */
    private static Finder confirm(boolean[] dark, int width, int height,
                                  double cx, double cy, double module) {
        // x truncates the row centre, and cy is the scanned row itself, so that pixel must be
        // dark.
        int x = (int) cx;
        if (x < 0 || x >= width) return null;
        int[] r = new int[5];
        int v = (int) cy;
        if (!dark[v * width + x]) return null;

        //  centre, then walk up and down counting the five runs.
        int top = v;
        while (top > 0 && dark[top * width + x]) top--;
        int bot = v;
        while (bot < height - 1 && dark[bot * width + x]) bot++;
        // top and bot stop on the first light pixel beyond the centre run (or at the frame edge),
        // so the dark count excludes both.
        r[2] = bot - top - 1;

        // Outer runs are walked outward from top and bot, the light run including that first light
        // pixel. Each run is capped at the centre run's length, so a long stretch is cut off
        // there.
        int y = top;
        int n = 0;
        while (y > 0 && !dark[y * width + x] && n < r[2]) { y--; n++; }
        r[1] = n;
        n = 0;
        while (y > 0 && dark[y * width + x] && n < r[2]) { y--; n++; }
        r[0] = n;

        y = bot;
        n = 0;
        while (y < height - 1 && !dark[y * width + x] && n < r[2]) { y++; n++; }
        r[3] = n;
        n = 0;
        while (y < height - 1 && dark[y * width + x] && n < r[2]) { y++; n++; }
        r[4] = n;

        if (!looksLikeFinder(r)) return null;

        // centreY is the middle of the vertical centre run and replaces the scanned row; x keeps
        // the horizontal estimate.
        double centreY = top + 1 + r[2] / 2.0;
        double vModule = (r[0] + r[1] + r[2] + r[3] + r[4]) / 7.0;
        // Horizontal and vertical module sizes must agree within a factor 1.9; e.g. 4 and 7 pass,
        // 4 and 8 fail.
        if (vModule <= 0 || module / vModule > 1.9 || vModule / module > 1.9) {
            return null;
        }
        // Each confirmed hit carries one vote; merge accumulates them.
        return new Finder(cx, centreY, (module + vModule) / 2.0, 1);
    }

    /**
     * A hit within three modules of an existing candidate, in both x and y, is averaged in,
     * weighted by that candidate's votes. E.g. x 100 with 3 votes plus a hit at 104 becomes x 101
     * with 4 votes. Only the first matching entry absorbs the hit; otherwise it becomes a new
     * candidate.
     */
    private static void merge(List<Finder> found, Finder f) {
        for (int i = 0; i < found.size(); i++) {
            Finder e = found.get(i);
            if (Math.abs(e.x - f.x) < e.module * 3
             && Math.abs(e.y - f.y) < e.module * 3) {
                int v = e.votes + 1;
                found.set(i, new Finder(
                        (e.x * e.votes + f.x) / v,
                        (e.y * e.votes + f.y) / v,
                        (e.module * e.votes + f.module) / v,
                        v));
                return;
            }
        }
        found.add(f);
    }

    //  ==========================================================
    //  Geometry
    // ==========================================================

    /**
     * Pull a finder centre onto the true centre of the pattern. All sampling
     * downstream hangs off these three points.
     */
    private static Finder refine(boolean[] dark, int width, int height, Finder f) {
        double x = f.x;
        double y = f.y;
        // Two passes, each measuring through the point the previous pass produced.
        for (int i = 0; i < 2; i++) {
            int iy = (int) Math.round(y);
            int ix = (int) Math.round(x);
            // If the current point is off the frame or on a light pixel, the unrefined candidate
            // is returned, dropping any earlier pass.
            if (ix < 0 || iy < 0 || ix >= width || iy >= height
                    || !dark[iy * width + ix]) {
                return f;
            }
            //  Centre of the dark run through the current centre, horizontally…
            int lo = ix;
            while (lo > 0 && dark[iy * width + (lo - 1)]) lo--;
            int hi = ix;
            while (hi < width - 1 && dark[iy * width + (hi + 1)]) hi++;
            // Midpoint of the inclusive dark run.
            x = (lo + hi) / 2.0;
            //  …then vertically on the refined column.
            int cx = (int) Math.round(x);
            int tp = iy;
            while (tp > 0 && dark[(tp - 1) * width + cx]) tp--;
            int bt = iy;
            while (bt < height - 1 && dark[(bt + 1) * width + cx]) bt++;
            y = (tp + bt) / 2.0;
        }
        // Only the centre moves; module size and votes are kept.
        return new Finder(x, y, f.module, f.votes);
    }

    /**
     * Fit a grid to three finder candidates and try the versions closest to
     * the one their spacing suggests, first with a perspective transform
     * through the alignment point and then with an affine model.
     */
    private static String tryTriple(boolean[] dark, int width, int height,
                                    Finder a, Finder b, Finder c) {
        double module = (a.module + b.module + c.module) / 3.0;
        // Each module size must be within a factor 1.5 of the triple's average, so candidates of
        // clearly different scale are not combined.
        if (a.module / module > 1.5 || module / a.module > 1.5
                || b.module / module > 1.5 || module / b.module > 1.5
                || c.module / module > 1.5 || module / c.module > 1.5) {
            return null;
        }

        //  The top-left finder is the one opposite the longest side.
        double ab = dist(a, b);
        double ac = dist(a, c);
        double bc = dist(b, c);
        Finder tl;
        Finder p;
        Finder q;
        // At a right-angled corner the longest side is the hypotenuse, so e.g. with a-b longest, c
        // is the top-left.
        if (ab >= ac && ab >= bc) {
            tl = c;
            p = a;
            q = b;
        } else if (ac >= ab && ac >= bc) {
            tl = b;
            p = a;
            q = c;
        } else {
            tl = a;
            p = b;
            q = c;
        }
        //  Order the other two by the sign of the cross product.
        Finder tr = p;
        Finder bl = q;
        // With y pointing down, tl (0,0), tr (10,0) and bl (0,10) give 10 * 10 - 0 * 0 = 100,
        // which is positive. A negative value therefore means p and q are swapped.
        if ((tr.x - tl.x) * (bl.y - tl.y) - (tr.y - tl.y) * (bl.x - tl.x) < 0.0) {
            tr = q;
            bl = p;
        }

        // Refinement runs after ordering, and all sampling uses the refined centres.
        tl = refine(dark, width, height, tl);
        tr = refine(dark, width, height, tr);
        bl = refine(dark, width, height, bl);

        double top = dist(tl, tr);
        double left = dist(tl, bl);
        // Version 1 finder centres are 14 modules apart, so a side under 8 modules is rejected.
        if (top < module * 8.0 || left < module * 8.0) {
            return null;
        }
        //  The two sides must be close to perpendicular.
        if (Math.abs(((tr.x - tl.x) * (bl.x - tl.x)
                + (tr.y - tl.y) * (bl.y - tl.y)) / (top * left)) > 0.45) {
            // The normalised dot product is the cosine of the angle at tl; above 0.45 means the
            // angle lies outside roughly 63 to 117 degrees.
            return null;
        }
        if (DEBUG) {
            System.err.println("qr: triple tl=(" + (int) tl.x + "," + (int) tl.y + ") tr=("
                    + (int) tr.x + "," + (int) tr.y + ") bl=(" + (int) bl.x + ","
                    + (int) bl.y + ") m=" + String.format("%.1f", module));
        }

        // Finder centres are size - 7 modules apart, and size = 17 + 4 * version. E.g. sides of 88
        // px at module 4 give 22 + 7 = 29 modules, so (29 - 17) / 4 gives version 3.
        int estimate = (int) Math.round(((top / module + left / module) / 2.0 + 7.0 - 17.0) / 4.0);
        //  Estimate first, then one and two versions either side.
        for (int step = 0; step <= 2; step++) {
            // Versions are tried in the order estimate, +1, -1, +2, -2. Step 0 breaks after its
            // first pass, so the estimate is not tried twice, and versions outside 1 to 9 are
            // skipped.
            for (int sign = 1; sign >= -1; sign -= 2) {
                int version = estimate + step * sign;
                if (version < 1 || version > 9) continue;
                int size = 17 + 4 * version;
                // Only version 2 and up have a bottom-right alignment pattern. Its centre is
                // module index size - 7, which is coordinate size - 6.5 because module centres sit
                // at +0.5.
                if (version >= 2) {
                    double[] predicted = affinePoint(tl, tr, bl, size, size - 6.5, size - 6.5);
                    double[] found = locateAlignment(dark, width, height,
                            predicted[0], predicted[1], module);
                    if (DEBUG) {
                        System.err.println("qr:  v=" + version + " predictedAlign=(" + (int) predicted[0] + ","
                                + (int) predicted[1] + ") found="
                                + (found == null ? "no" : "(" + (int) found[0] + "," + (int) found[1] + ")"));
                    }
                    // A located alignment centre is tried first, then the predicted point; either
                    // serves as the fourth corner of the perspective map.
                    for (double[] br : found == null
                            ? new double[][] { predicted }
                            : new double[][] { found, predicted }) {
                        // Module space places the finder centres at 3.5 and size - 3.5 and the
                        // alignment centre at size - 6.5, and maps them onto tl, tr, br and bl in
                        // the image.
                        String text = decodeMatrix(sample(dark, width, height,
                                Perspective.quadToQuad(3.5, 3.5, size - 3.5, 3.5,
                                        size - 6.5, size - 6.5, 3.5, size - 3.5,
                                        tl.x, tl.y, tr.x, tr.y, br[0], br[1], bl.x, bl.y),
                                size));
                        if (text != null) {
                            return text;
                        }
                    }
                }
                // The affine grid through the three finders is tried for every version; it is the
                // only model used for version 1.
                String text = decodeMatrix(sampleAffine(dark, width, height, tl, tr, bl, size));
                if (text != null) {
                    return text;
                }
                if (step == 0) {
                    break;
                }
            }
        }
        return null;
    }

    private static double dist(Finder a, Finder b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Map a point from modules-from-origin space into image space, given the
     * rectified axis model.
     */
    private static double[] affinePoint(Finder origin, Finder u, Finder w,
                                        int size, double mx, double my) {
        // Finder centres are size - 7 modules apart, so tx and ty are fractions of the tl-to-tr
        // and tl-to-bl vectors; e.g. size 25 and mx 18.5 give tx = 15 / 18, about 0.83.
        double d = size - 7;
        double tx = (mx - 3.5) / d;
        double ty = (my - 3.5) / d;
        double ox = origin.x + tx * (u.x - origin.x) + ty * (w.x - origin.x);
        double oy = origin.y + tx * (u.y - origin.y) + ty * (w.y - origin.y);
        return new double[] { ox, oy };
    }

    /**
     * Search about four modules around the predicted alignment centre and
     * return the candidate closest to the prediction.
     *
     * <p>Returns the centre, or null when no alignment pattern was found.
     */
    private static double[] locateAlignment(boolean[] dark, int width, int height,
                                            double ex, double ey, double module) {
        // Square search of radius four modules; e.g. a module of 4 px gives r = 16, so up to 33 x
        // 33 seeds, each dark one measured by alignmentCentre.
        double reach = module * 4.0;
        int r = (int) Math.ceil(reach);
        int cx = (int) Math.round(ex);
        int cy = (int) Math.round(ey);

        double bestDist = Double.MAX_VALUE;
        double[] best = null;

        for (int dy = -r; dy <= r; dy++) {
            int y = cy + dy;
            // Rows and columns one pixel in from the border only.
            if (y < 1 || y >= height - 1) continue;
            for (int dx = -r; dx <= r; dx++) {
                int x = cx + dx;
                if (x < 1 || x >= width - 1) continue;
                if (!dark[y * width + x]) continue;

                double[] centre = alignmentCentre(dark, width, height, x, y, module);
                if (centre == null) continue;

                // The accepted centre nearest the prediction wins, regardless of scan order.
                double dd = Math.hypot(centre[0] - ex, centre[1] - ey);
                if (dd < bestDist) {
                    bestDist = dd;
                    best = centre;
                }
            }
        }
        return best;
    }

    /**
     * Measure the dark run through a seed horizontally and vertically and
     * accept it only when both are module-sized and ringed by light and
     * then dark runs.
     */
    private static double[] alignmentCentre(boolean[] dark, int width, int height,
                                            int seedX, int seedY, double module) {
        // Runs from 0.35 to 2.2 modules are accepted, e.g. 1.4 to 8.8 px at module 4.
        double minRun = module * 0.35;
        double maxRun = module * 2.2;

        int lo = seedX;
        while (lo > 0 && dark[seedY * width + (lo - 1)]) lo--;
        int hi = seedX;
        while (hi < width - 1 && dark[seedY * width + (hi + 1)]) hi++;
        // The horizontal dark run through the seed must fall in that range.
        if (hi - lo + 1 < minRun || hi - lo + 1 > maxRun) return null;

        if (!ringAround(dark, width, seedY * width, lo, hi,
                -1, minRun, maxRun, 0, width)) {
            return null;
        }

        // The vertical run is measured on the integer midpoint of the horizontal run.
        int cx = (lo + hi) / 2;
        int tp = seedY;
        while (tp > 0 && dark[(tp - 1) * width + cx]) tp--;
        int bt = seedY;
        while (bt < height - 1 && dark[(bt + 1) * width + cx]) bt++;
        if (bt - tp + 1 < minRun || bt - tp + 1 > maxRun) return null;

        if (!ringVertical(dark, width, height, cx, tp, bt, minRun, maxRun)) {
            return null;
        }
        return new double[] { (lo + hi) / 2.0, (tp + bt) / 2.0 };
    }

    /**
     * Horizontal light/dark ring on both sides. Light runs must be
     * alignment-sized; dark runs only need the minimum length.
     */
    private static boolean ringAround(boolean[] dark, int width, int rowStart,
                                      int lo, int hi, int dummy,
                                      double minRun, double maxRun,
                                      int left, int right) {
        // The light run left of the centre is counted from lo - 1. The loop stops one past maxRun,
        // so an overlong light run fails the range check below.
        int x = lo - 1;
        int n = 0;
        while (x >= left && !dark[rowStart + x] && n <= maxRun) { x--; n++; }
        if (n < minRun || n > maxRun) return false;

        n = 0;
        // The outer dark ring needs only minRun; its loop cap just bounds the walk. The bounds
        // left and right also end a run, so only the counted part is judged.
        while (x >= left && dark[rowStart + x] && n <= maxRun) { x--; n++; }
        if (n < minRun) return false;

        // Mirror of the left side, starting right of hi.
        x = hi + 1;
        n = 0;
        while (x < right && !dark[rowStart + x] && n <= maxRun) { x++; n++; }
        if (n < minRun || n > maxRun) return false;

        n = 0;
        while (x < right && dark[rowStart + x] && n <= maxRun) { x++; n++; }
        return n >= minRun;
    }

    /**
     * Same four-run test as ringAround, along column x above tp and below bt; the frame edges end
     * the runs.
     */
    private static boolean ringVertical(boolean[] dark, int width, int height,
                                        int x, int tp, int bt,
                                        double minRun, double maxRun) {
        int y = tp - 1;
        int n = 0;
        while (y >= 0 && !dark[y * width + x] && n <= maxRun) { y--; n++; }
        if (n < minRun || n > maxRun) return false;

        n = 0;
        while (y >= 0 && dark[y * width + x] && n <= maxRun) { y--; n++; }
        if (n < minRun) return false;

        y = bt + 1;
        n = 0;
        while (y < height && !dark[y * width + x] && n <= maxRun) { y++; n++; }
        if (n < minRun || n > maxRun) return false;

        n = 0;
        while (y < height && dark[y * width + x] && n <= maxRun) { y++; n++; }
        return n >= minRun;
    }

    /** Module grid sampled through a perspective transform. */
    private static boolean[][] sample(boolean[] dark, int width, int height,
                                      Perspective p, int size) {
        // Grid is indexed [row][column], and each module is read at its centre (mx + 0.5, my +
        // 0.5) mapped through p.
        boolean[][] grid = new boolean[size][size];
        for (int my = 0; my < size; my++) {
            for (int mx = 0; mx < size; mx++) {
                double[] pt = p.transform(mx + 0.5, my + 0.5);
                int ix = (int) Math.round(pt[0]);
                int iy = (int) Math.round(pt[1]);
                // Sampling stops at the first point off the frame; cells not yet read stay false,
                // i.e. light, and the grid is still handed to decodeMatrix.
                if (ix < 0 || iy < 0 || ix >= width || iy >= height) {
                    return grid;            //  ran off the frame
                }
                grid[my][mx] = dark[iy * width + ix];
            }
        }
        return grid;
    }

    /**
     * Sample the module grid from an affine model through the three finder
     * centres rather than a perspective transform.
     */
    private static boolean[][] sampleAffine(boolean[] dark, int width, int height,
                                            Finder o, Finder u, Finder w, int size) {
        // ux, uy and wx, wy are one-module steps along the top and left edges, since the finder
        // centres are size - 7 modules apart.
        double d = size - 7;
        double ux = (u.x - o.x) / d, uy = (u.y - o.y) / d;
        double wx = (w.x - o.x) / d, wy = (w.y - o.y) / d;
        boolean[][] grid = new boolean[size][size];
        for (int my = 0; my < size; my++) {
            // px and py are offsets in modules from the top-left finder centre at 3.5; e.g. module
            // 0 sits 3 modules before it.
            double py = my + 0.5 - 3.5;
            for (int mx = 0; mx < size; mx++) {
                double px = mx + 0.5 - 3.5;
                int ix = (int) Math.round(o.x + px * ux + py * wx);
                int iy = (int) Math.round(o.y + px * uy + py * wy);
                if (ix < 0 || iy < 0 || ix >= width || iy >= height) return grid;
                grid[my][mx] = dark[iy * width + ix];
            }
        }
        return grid;
    }

    /**
     * Projective map from a quad to a quad, as a 3x3 matrix.
     */
    private static final class Perspective {
        /**
         * Row-major 3x3 matrix; transform applies it to (x, y, 1) and divides by the third
         * coordinate.
         */
        private final double[][] h;

        private Perspective(double[][] h) { this.h = h; }

        double[] transform(double x, double y) {
            // w is the projective divisor; it stays 1 when the last row is (0, 0, 1).
            double w = h[2][0] * x + h[2][1] * y + h[2][2];
            double ox = (h[0][0] * x + h[0][1] * y + h[0][2]) / w;
            double oy = (h[1][0] * x + h[1][1] * y + h[1][2]) / w;
            return new double[] { ox, oy };
        }

        static Perspective quadToQuad(double x0, double y0, double x1, double y1,
                                      double x2, double y2, double x3, double y3,
                                      double X0, double Y0, double X1, double Y1,
                                      double X2, double Y2, double X3, double Y3) {
            // The source-to-image map is square-to-image composed with the inverse of
            // square-to-source. The adjugate serves as that inverse because scaling a homography
            // by its determinant does not change the divided result.
            double[][] s2qD = squareToQuad(X0, Y0, X1, Y1, X2, Y2, X3, Y3);
            double[][] q2sD = squareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
            return new Perspective(multiply(s2qD, adjugate(q2sD)));
        }

        private static double[][] squareToQuad(double x0, double y0, double x1, double y1,
                                               double x2, double y2, double x3, double y3) {
            // dx3 and dy3 are both zero exactly when the four points form a parallelogram, giving
            // the affine case with no perspective terms.
            double dx3 = x0 - x1 + x2 - x3;
            double dy3 = y0 - y1 + y2 - y3;
            double g;
            double hh;
            if (dx3 == 0.0 && dy3 == 0.0) {
                g = 0;
                hh = 0;
            } else {
                double dx1 = x1 - x2;
                double dx2 = x3 - x2;
                double dy1 = y1 - y2;
                double dy2 = y3 - y2;
                // den is zero for a degenerate quad such as three collinear corners; double
                // division then yields infinity or NaN rather than an exception.
                double den = dx1 * dy2 - dx2 * dy1;
                g = (dx3 * dy2 - dx2 * dy3) / den;
                hh = (dx1 * dy3 - dx3 * dy1) / den;
            }
            // Maps the unit square corners (0,0), (1,0), (1,1), (0,1) to points 0, 1, 2, 3 in that
            // order; e.g. (0,0) gives (c, f) = (x0, y0) with w = 1.
            double a = x1 - x0 + g * x1;
            double b = x3 - x0 + hh * x3;
            double c = x0;
            double dd = y1 - y0 + g * y1;
            double e = y3 - y0 + hh * y3;
            double f = y0;
            return new double[][] { { a, b, c }, { dd, e, f }, { g, hh, 1 } };
        }

        /**
         * Transpose of the cofactor matrix: m times it equals det(m) times the identity.
         */
        private static double[][] adjugate(double[][] m) {
            return new double[][] {
                { m[1][1] * m[2][2] - m[1][2] * m[2][1],
                  m[0][2] * m[2][1] - m[0][1] * m[2][2],
                  m[0][1] * m[1][2] - m[0][2] * m[1][1] },
                { m[1][2] * m[2][0] - m[1][0] * m[2][2],
                  m[0][0] * m[2][2] - m[0][2] * m[2][0],
                  m[0][2] * m[1][0] - m[0][0] * m[1][2] },
                { m[1][0] * m[2][1] - m[1][1] * m[2][0],
                  m[0][1] * m[2][0] - m[0][0] * m[2][1],
                  m[0][0] * m[1][1] - m[0][1] * m[1][0] }
            };
        }

        /**
         * Plain product a * b; with transform's column-vector convention, b is applied first.
         */
        private static double[][] multiply(double[][] a, double[][] b) {
            double[][] r = new double[3][3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
                }
            }
            return r;
        }
    }

    //  ==========================================================
    //  Decoding a sampled grid
    // ==========================================================

    /**
     * Try the grid as sampled and then transposed.
     */
     private static String decodeMatrix(boolean[][] m) {
        // The transpose keeps tl fixed and swaps the roles of tr and bl, so a mirrored code is
        // read as well.
        String s = decodeOriented(m);
        if (s != null) return s;
        int n = m.length;
        boolean[][] t = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                t[i][j] = m[j][i];
            }
        }
        return decodeOriented(t);
     }

    /** One orientation only. */
    private static String decodeOriented(boolean[][] m) {
        int size = m.length;
        // Size maps back to version, e.g. 29 gives 3; anything outside 1 to 9 is refused.
        int version = (size - 17) / 4;
        if (version < 1 || version > 9) return null;

        Integer format = readFormat(m);
        if (DEBUG) {
            System.err.println("qr:   size=" + size + " format="
                    + (format == null ? "none" : format));
        }
        if (format == null) return null;
        // The low three bits of the five-bit format value select the mask; the two bits above them
        // are not used here.
        int mask = format & 0x7;

        boolean[][] fn = functionModules(version, size);

        // Codeword capacity comes from QrCode, indexed by version only.
        byte[] stream = new byte[QrCode.TOTAL_CODEWORDS[version]];
        int idx = 0;
        boolean up = true;
        // Data runs in two-column strips from the right edge, alternating upward and downward.
        // Column 6 holds the vertical timing pattern, so reaching it shifts the strip to 5. E.g.
        // size 21 uses strips at 20, 18, …, 8, 5, 3, 1.
        for (int col = size - 1; col >= 1; col -= 2) {
            if (col == 6) col = 5;
            for (int i = 0; i < size; i++) {
                int y = up ? size - 1 - i : i;
                for (int k = 0; k < 2; k++) {
                    int x = col - k;
                    // Function modules are skipped, and bits beyond the codeword capacity are left
                    // over and ignored.
                    if (fn[y][x]) continue;
                    if (idx >= stream.length * 8) continue;
                    boolean bit = m[y][x];
                    // Unmasking is an XOR with the mask condition; bits are packed MSB first.
                    if (bit ^ maskBit(mask, y, x)) {
                        stream[idx >>> 3] |= (byte) (0x80 >>> (idx & 7));
                    }
                    idx++;
                }
            }
            up = !up;
        }
        // Fewer data modules than codeword bits fails this grid.
        if (idx < stream.length * 8) return null;

        byte[] data = correct(stream, version);
        if (DEBUG) System.err.println("qr:   rs=" + (data == null ? "FAIL" : "ok"));
        if (data == null) return null;

        //  Byte mode: 0100, an 8-bit count, then the bytes.
        if (((data[0] >> 4) & 0xF) != 0x4) return null;
        // The 8-bit count straddles two codewords, taking the low nibble of data[0] and the high
        // nibble of data[1]; e.g. 0x41, 0x2F gives 0x12 = 18 bytes.
        int count = ((data[0] & 0xF) << 4) | ((data[1] >> 4) & 0xF);
        // The last payload byte needs data[count + 1], hence count + 2; a zero count fails too.
        if (count <= 0 || count + 2 > data.length) return null;
        byte[] text = new byte[count];
        // The 4-bit mode shifts everything by half a byte, so each payload byte joins the low
        // nibble of one codeword to the high nibble of the next.
        for (int i = 0; i < count; i++) {
            text[i] = (byte) (((data[1 + i] & 0xF) << 4)
                            | ((data[2 + i] >> 4) & 0xF));
        }
        String s = new String(text, StandardCharsets.UTF_8);
        return s.isEmpty() ? null : s;
    }

    /** Both copies of the format word; take the closest valid word. */
    private static Integer readFormat(boolean[][] m) {
        // Copy a wraps the top-left finder. Column 8, rows 0 to 5, 7 and 8, gives bits 0 to 7,
        // skipping the timing row 6. Row 8, columns 7 and then 5 down to 0, gives bits 8 to 14.
        int size = m.length;
        int a = 0;
        int b = 0;
        for (int i = 0; i <= 5; i++) a |= bit(m[i][8]) << i;
        a |= bit(m[7][8]) << 6;
        a |= bit(m[8][8]) << 7;
        a |= bit(m[8][7]) << 8;
        for (int i = 9; i < 15; i++) a |= bit(m[8][14 - i]) << i;

        // Copy b: row 8 from the right edge inward gives bits 0 to 7, then column 8 from row size
        // - 7 to the bottom gives bits 8 to 14.
        for (int i = 0; i < 8; i++) b |= bit(m[8][size - 1 - i]) << i;
        for (int i = 8; i < 15; i++) b |= bit(m[size - 15 + i][8]) << i;

        Integer best = null;
        int bestDist = 4;   //  accept at most three bit errors
        // Each of the 32 five-bit values is expanded to its 15-bit word by the polynomial-division
        // loop and the XOR pattern, then compared against both copies. The lowest Hamming distance
        // under 4 wins, and ties go to the lower value. Null means no value came within three bit
        // errors.
        for (int data = 0; data < 32; data++) {
            int rem = data;
            for (int i = 0; i < 10; i++) {
                rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
            }
            int candidate = ((data << 10) | rem) ^ 0x5412;
            int d = Math.min(Integer.bitCount(candidate ^ a),
                             Integer.bitCount(candidate ^ b));
            if (d < bestDist) {
                bestDist = d;
                best = data;
            }
        }
        return best;
    }

    private static int bit(boolean v) { return v ? 1 : 0; }

    /**
     * Eight mask conditions on (row, column). m is always 0 to 7 here because of format & 0x7, so
     * default is pattern 7.
     */
    private static boolean maskBit(int m, int y, int x) {
        switch (m) {
            case 0: return (y + x) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (y + x) % 3 == 0;
            case 4: return ((y / 2) + (x / 3)) % 2 == 0;
            case 5: return (y * x) % 2 + (y * x) % 3 == 0;
            case 6: return (((y * x) % 2) + ((y * x) % 3)) % 2 == 0;
            default: return (((y + x) % 2) + ((y * x) % 3)) % 2 == 0;
        }
    }

    /** Everything a reader must not treat as data. */
    private static boolean[][] functionModules(int version, int size) {
        // Indexed [row][column], like the sampled grid.
        boolean[][] f = new boolean[size][size];
        //  timing
        for (int i = 0; i < size; i++) {
            f[6][i] = true;
            f[i][6] = true;
        }
        // Top-left, top-right and bottom-left; finder takes the column first, then the row.
        finder(f, 0, 0, size);
        finder(f, size - 7, 0, size);
        finder(f, 0, size - 7, size);

        // Every pair of listed coordinates is a 5x5 alignment pattern, except the three pairs that
        // would overlap a finder.
        int[] ap = QrCode.ALIGNMENT[version];
        for (int cx : ap) {
            for (int cy : ap) {
                boolean skip = (cx == 6 && cy == 6)
                        || (cx == 6 && cy == size - 7)
                        || (cx == size - 7 && cy == 6);
                if (skip) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        f[cy + dy][cx + dx] = true;
                    }
                }
            }
        }
        //  format areas
        for (int i = 0; i < 9; i++) {
            f[8][i] = true;
            f[i][8] = true;
        }
        for (int i = 0; i < 8; i++) {
            f[8][size - 1 - i] = true;
            f[size - 1 - i][8] = true;
        }
        // The single fixed module at row size - 8, column 8 is also excluded.
        f[size - 8][8] = true;
        //  version words (version 7 and up)
        if (version >= 7) {
            // Two 6x3 blocks: rows 0 to 5 by columns size - 11 to size - 9 near the top-right, and
            // the same block mirrored across the diagonal near the bottom-left.
            for (int i = 0; i < 18; i++) {
                int x = size - 11 + (i % 3);
                int y = i / 3;
                f[y][x] = true;
                f[x][y] = true;
            }
        }
        return f;
    }

    /** Mark a 7x7 finder plus its separator as function modules. */
    private static void finder(boolean[][] f, int cx, int cy, int size) {
        // Runs from -1 to 7 around the corner so the one-module separator is included; cells
        // outside the grid are clipped.
        for (int y = -1; y <= 7; y++) {
            int py = cy + y;
            if (py < 0 || py >= size) continue;
            for (int x = -1; x <= 7; x++) {
                int px = cx + x;
                if (px < 0 || px >= size) continue;
                f[py][px] = true;
            }
        }
    }

    // ==========================================================
    //  Reed-Solomon over GF(256)
    // ==========================================================
    //
    //  Syndromes -> Berlekamp-Massey -> Chien -> Forney.

    private static final int[] EXP = new int[512];
    /**
     * LOG[0] is never set; mul checks for zero before using LOG.
     */
    private static final int[] LOG = new int[256];
    static {
        // EXP[i] is the i-th power of 2 in GF(256), reduced by 0x11D whenever it passes 8 bits.
        // EXP is repeated up to index 511, so mul can add two logs (at most 508) without a modulo.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            if (x >= 256) x ^= 0x11D;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    /**
     * Correct and strip a codeword stream interleaved per the version's
     * block layout, returning the concatenated data codewords, or null when
     * any block had more errors than its parity can carry.
     */
    private static byte[] correct(byte[] stream, int version) {
        // Every block is taken to hold DATA_CODEWORDS / blocks data bytes followed by ecLen parity
        // bytes.
        int blocks = QrCode.BLOCKS[version];
        int ecLen = QrCode.EC_PER_BLOCK[version];
        int dataPer = QrCode.DATA_CODEWORDS[version] / blocks;

        //  De-interleave.
        byte[][] block = new byte[blocks][dataPer + ecLen];
        int p = 0;
        // The stream is de-interleaved round-robin: data byte i of each block in turn, then parity
        // byte i of each block. E.g. with 2 blocks it runs b0[0], b1[0], b0[1], b1[1], ….
        for (int i = 0; i < dataPer; i++) {
            for (int b = 0; b < blocks; b++) block[b][i] = stream[p++];
        }
        for (int i = 0; i < ecLen; i++) {
            for (int b = 0; b < blocks; b++) block[b][dataPer + i] = stream[p++];
        }

        byte[] data = new byte[QrCode.DATA_CODEWORDS[version]];
        int d = 0;
        for (int b = 0; b < blocks; b++) {
            // One unrepairable block fails the whole stream; blocks are repaired in place before
            // their data bytes are copied out.
            if (!rsRepair(block[b], ecLen)) return null;
            System.arraycopy(block[b], 0, data, d, dataPer);
            d += dataPer;
        }
        return data;
    }

    /** Repair one block in place. False = too many errors. */
    private static boolean rsRepair(byte[] block, int ecLen) {
        // block[0] is the highest-degree coefficient. Syndrome i is the block polynomial evaluated
        // at alpha^i for i = 0 to ecLen - 1, by Horner's rule; all zeros means no detectable
        // error.
        int n = block.length;
        int[] s = new int[ecLen];
        boolean clean = true;
        for (int i = 0; i < ecLen; i++) {
            int sum = 0;
            for (int j = 0; j < n; j++) {
                sum = mul(sum, EXP[i]) ^ (block[j] & 0xFF);
            }
            s[i] = sum;
            if (sum != 0) clean = false;
        }
        if (clean) return true;

        //  Berlekamp–Massey.
        int[] cur = { 1 };
        // cur is the error-locator polynomial, lowest degree first, with L errors. old is cur as
        // it was at the last length change, b that step's discrepancy, and m the shift since then.
        int[] old = { 1 };
        int L = 0;
        int m = 1;
        int b = 1;
        for (int i = 0; i < ecLen; i++) {
            // disc is the difference between syndrome i and the value cur predicts from the
            // earlier syndromes.
            int disc = s[i];
            for (int j = 1; j <= L; j++) {
                if (j < cur.length) disc ^= mul(cur[j], s[i - j]);
            }
            if (disc == 0) {
                m++;
            } else if (2 * L <= i) {
                // Length change: cur absorbs (disc / b) times old shifted by m, L becomes i + 1 -
                // L, and the previous cur becomes old.
                int[] t = cur;
                cur = addShifted(cur, old, mul(disc, inverse(b)), m);
                L = i + 1 - L;
                old = t;
                b = disc;
                m = 1;
            } else {
                // Same update without a length change.
                cur = addShifted(cur, old, mul(disc, inverse(b)), m);
                m++;
            }
        }
        // L is the error count. Zero with non-zero syndromes, or more than ecLen / 2, cannot be
        // corrected.
        if (L == 0 || L > ecLen / 2) return false;

        //  Chien search.
        int[] where = new int[L];
        int count = 0;
        for (int i = 0; i < n; i++) {
            // Position i carries power n - 1 - i, and x is alpha to minus that power. A root of
            // cur at x marks position i as wrong; e.g. i = n - 1 tests x = EXP[0] = 1.
            int x = EXP[(255 - (n - 1 - i)) % 255];
            int v = 0;
            for (int j = cur.length - 1; j >= 0; j--) v = mul(v, x) ^ cur[j];
            if (v == 0) {
                // A root beyond L would overrun where, so the block fails.
                if (count == L) return false;
                where[count++] = i;
            }
        }
        // Fewer roots than L fails the block.
        if (count != L) return false;

        //  Forney.
        int[] omega = new int[ecLen];
        // omega is the error evaluator, S(x) * cur(x) truncated to degree ecLen - 1.
        for (int i = 0; i < ecLen; i++) {
            int v = s[i];
            for (int j = 1; j < cur.length && j <= i; j++) {
                v ^= mul(cur[j], s[i - j]);
            }
            omega[i] = v;
        }
        for (int k = 0; k < count; k++) {
            int power = n - 1 - where[k];
            int x = EXP[power % 255];
            int xInv = inverse(x);
            int num = 0;
            // num is omega evaluated at xInv, by Horner's rule.
            for (int j = Math.min(omega.length, cur.length) - 1; j >= 0; j--) {
                num = mul(num, xInv) ^ omega[j];
            }
            int den = 0;
            // In characteristic 2 the formal derivative keeps only odd terms, so den = cur'(xInv)
            // sums cur[j] * xInv^(j-1) over odd j.
            for (int j = 1; j < cur.length; j += 2) {
                den ^= mul(cur[j], pow(xInv, j - 1));
            }
            if (den == 0) return false;
            // Forney's formula for syndromes starting at alpha^0: the error value is x *
            // omega(xInv) / cur'(xInv), XORed into the byte.
            int magnitude = mul(x, mul(num, inverse(den)));
            block[where[k]] ^= (byte) magnitude;
        }
        //  Verify. A miscorrection must not leak through as data.
        for (int i = 0; i < ecLen; i++) {
            int sum = 0;
            for (int j = 0; j < n; j++) {
                sum = mul(sum, EXP[i]) ^ (block[j] & 0xFF);
            }
            if (sum != 0) return false;
        }
        return true;
    }

    /**
     * Returns a + scale * x^shift * b over GF(256), where addition is XOR; the result grows to fit
     * the shifted b.
     */
    private static int[] addShifted(int[] a, int[] b, int scale, int shift) {
        int[] out = new int[Math.max(a.length, b.length + shift)];
        System.arraycopy(a, 0, out, 0, a.length);
        for (int i = 0; i < b.length; i++) {
            out[i + shift] ^= mul(b[i], scale);
        }
        return out;
    }

    /**
     * Multiplies by adding logs; zero has no log, so it is handled first.
     */
    private static int mul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    /**
     * a must be non-zero: the inverse is alpha^(255 - log a).
     */
    private static int inverse(int a) {
        return EXP[255 - LOG[a]];
    }

    /**
     * Raises to a power by multiplying the log by e and reducing mod 255, since alpha^255 = 1.
     */
    private static int pow(int xInv, int e) {
        if (e == 0) return 1;
        if (xInv == 0) return 0;
        return EXP[(LOG[xInv] * e) % 255];
    }
}
