// Stand-in for Nokia's UI API type of this name, which no registry serves: the two calls this
// game makes, drawn for real through MIDP 2.0 images with alpha (Image.createRGBImage), since
// MicroEmulator's Graphics.drawRGB on the screen neither blends nor clips.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws 4444 ARGB pixels; with transparency their alpha is kept, else they are opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = a << 24 | ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100
                        | (p & 0xF) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fills the polygon (even-odd rule, pixel centres) with an ARGB colour, blended by its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = g.getClipX(), top = g.getClipY();
        int right = left + g.getClipWidth(), bottom = top + g.getClipHeight();
        int minX = right, maxX = left, minY = bottom, maxY = top;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        minX = Math.max(minX, left);
        maxX = Math.min(maxX, right);
        minY = Math.max(minY, top);
        maxY = Math.min(maxY, bottom);
        int width = maxX - minX, height = maxY - minY;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        double[] crossings = new double[nPoints];
        for (int row = 0; row < height; row++) {
            double cy = minY + row + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double y1 = yPoints[yOffset + i], y2 = yPoints[yOffset + j];
                if ((y1 <= cy) != (y2 <= cy)) {
                    double x1 = xPoints[xOffset + i], x2 = xPoints[xOffset + j];
                    crossings[count++] = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(0, (int) Math.ceil(crossings[k] - 0.5) - minX);
                int to = Math.min(width, (int) Math.ceil(crossings[k + 1] - 0.5) - minX);
                for (int col = from; col < to; col++) {
                    argb[row * width + col] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
}
