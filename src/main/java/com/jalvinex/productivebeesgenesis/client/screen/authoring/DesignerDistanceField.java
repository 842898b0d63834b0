/*
 * Builds an 8-bit signed distance field from an alpha mask. Each pixel is classed as filled or
 * empty at alpha 128, and `transform` turns two seed grids into squared distances. Their square
 * roots are then combined and mapped around the value 128. `transform` runs the one-dimensional
 * pass `line` over every row and then over every column, which together give exact squared
 * Euclidean distances.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

final class DesignerDistanceField {
    private DesignerDistanceField() {}

    static byte[] create(byte[] alpha, int width, int height, int spread) {
        float[] inside = new float[alpha.length];
        float[] outside = new float[alpha.length];
        for (int index = 0; index < alpha.length; index++) {
            // Seeds: inside is zero on filled pixels, so it ends up holding the squared distance
            // to the nearest filled pixel. Outside holds the squared distance to the nearest empty
            // pixel.
            boolean filled = (alpha[index] & 255) >= 128;
            inside[index] = filled ? 0 : FAR;
            outside[index] = filled ? FAR : 0;
        }
        transform(inside, width, height);
        transform(outside, width, height);
        byte[] encoded = new byte[alpha.length];
        for (int index = 0; index < encoded.length; index++) {
            // The value is positive inside the shape and negative outside it. Spread sets how many
            // pixels reach the ends of the range: with spread 8, a filled pixel 4 from the edge
            // gives round(128 + 63.5) = 192, and anything 8 or more away clamps to 0 or 255.
            double signed = Math.sqrt(outside[index]) - Math.sqrt(inside[index]);
            encoded[index] = (byte) Math.max(0, Math.min(255, Math.round(128 + signed * 127 / spread)));
        }
        return encoded;
    }

    private static void transform(float[] grid, int width, int height) {
        // Buffers are sized for the longer side and reused by both passes. between needs one extra
        // slot because line writes a boundary after the last envelope entry.
        int working = Math.max(width, height);
        float[] input = new float[working];
        float[] output = new float[working];
        int[] position = new int[working];
        double[] between = new double[working + 1];
        for (int y = 0; y < height; y++) {
            System.arraycopy(grid, y * width, input, 0, width);
            line(input, output, width, position, between);
            System.arraycopy(output, 0, grid, y * width, width);
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                input[y] = grid[y * width + x];
            }
            line(input, output, height, position, between);
            for (int y = 0; y < height; y++) {
                grid[y * width + x] = output[y];
            }
        }
    }

    private static void line(float[] input, float[] output, int count, int[] position, double[] between) {
        int hull = 0;
        position[0] = 0;
        between[0] = Double.NEGATIVE_INFINITY;
        between[1] = Double.POSITIVE_INFINITY;
        // Builds the lower envelope of parabolas rooted at each sample. crossing is where the
        // parabola at point meets the one at anchor; while that lies at or before the start of
        // anchor's segment, the anchor parabola is hidden and is dropped.
        for (int point = 1; point < count; point++) {
            double crossing;
            while (true) {
                int anchor = position[hull];
                crossing = (input[point] + (double) point * point - input[anchor] - (double) anchor * anchor)
                        / (2 * (point - anchor));
                if (crossing > between[hull] || hull == 0) {
                    break;
                }
                hull--;
            }
            hull++;
            position[hull] = point;
            between[hull] = crossing;
            between[hull + 1] = Double.POSITIVE_INFINITY;
        }
        hull = 0;
        // The second pass walks the envelope from left to right. For input [0, FAR, FAR], only the
        // parabola at 0 covers every point, so the output is [0, 1, 4].
        for (int point = 0; point < count; point++) {
            while (between[hull + 1] < point) {
                hull++;
            }
            float distance = point - position[hull];
            output[point] = distance * distance + input[position[hull]];
        }
    }

    /**
     * FAR is finite, so the differences in line never produce NaN. A grid with no pixel of the
     * opposite kind keeps about sqrt(1e12) = 1e6 there, which encodes to 0 or 255.
     */
    private static final float FAR = 1e12f;
}
