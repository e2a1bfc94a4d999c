/*
 * Tests QrCodeRegionDetector directly, without Spring. It covers the geometry helpers of
 * BoundingBox (validation, clamping, and boxes built from a centre, from two corners or as a grid)
 * and decoding limited to given regions. assertBox compares x, y, width and height in that order.
 * The decode tests draw a QR code and a barcode onto one canvas, or into a gray-with-alpha image,
 * and check which result keys each region yields.
 */
package com.spring.io.qr.vision;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.spring.io.qr.vision.QrCodeRegionDetector.BoundingBox;

class QrCodeRegionDetectorTest {

    private final QrCodeRegionDetector detector = new QrCodeRegionDetector();

    private static void assertBox(BoundingBox box, int x, int y, int width, int height) {
        assertThat(List.of(box.getX(), box.getY(), box.getWidth(), box.getHeight()))
                .containsExactly(x, y, width, height);
    }

    @Test
    void isValidForImageAndClampToImage() {
        // A box fits when its far edge stays within the image. 540+100=640 fits a 640-wide image,
        // while 541+100=641 does not. A negative origin or a zero width also fails.
        assertThat(new BoundingBox(540, 380, 100, 100).isValidForImage(640, 480)).isTrue();
        assertThat(new BoundingBox(541, 380, 100, 100).isValidForImage(640, 480)).isFalse();
        assertThat(new BoundingBox(-1, 0, 100, 100).isValidForImage(640, 480)).isFalse();
        assertThat(new BoundingBox(0, 0, 0, 100).isValidForImage(640, 480)).isFalse();

        // Clamping cuts the width to 640-600=40 and raises y from -10 to 0, while the height stays
        // 100.
        assertBox(new BoundingBox(600, -10, 100, 100).clampToImage(640, 480), 600, 0, 40, 100);
    }

    @Test
    void boxesFromCenterPointsAndGrid() {
        // The origin is the centre minus half the size in integer division: 50-101/2 = 50-50 = 0.
        assertBox(QrCodeRegionDetector.createBBoxFromCenter(50, 50, 101, 101), 0, 0, 101, 101);
        // The arguments are two corners (10,20) and (4,5). The box starts at the smaller
        // coordinates (4,5) and spans 10-4=6 by 20-5=15.
        assertBox(QrCodeRegionDetector.createBBoxFromPoints(10, 20, 4, 5), 4, 5, 6, 15);

        // A 3x2 grid on 600x400 has 200x200 cells. With overlap 0.2 the first box is 240x240, and
        // the third (top right, so boxes go row by row) starts at 380 and is 220 wide, ending at
        // the image edge 600.
        List<BoundingBox> grid = QrCodeRegionDetector.createGridBBoxes(600, 400, 3, 2, 0.2);
        assertThat(grid).hasSize(6);
        assertBox(grid.get(0), 0, 0, 240, 240);
        assertBox(grid.get(2), 380, 0, 220, 240);
        assertThat(QrCodeRegionDetector.createGridBBoxes(600, 400, 3, 0, 0.2)).isEmpty();
    }

    @Test
    void detectCodesInMultipleRegionsKeysTheRegionsWithCodes() throws Exception {
        // The white 700x300 canvas holds the QR code at x 0 to 300 and the barcode at x 380 to
        // 680, y 90 to 210.
        BufferedImage image = new BufferedImage(700, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 300);
        g.drawImage(new QrCodePlugin(detector).generateQrCode("left", 300, 300), 0, 0, null);
        g.drawImage(MatrixToImageWriter.toBufferedImage(
                new MultiFormatWriter().encode("RIGHT-42", BarcodeFormat.CODE_128, 300, 120)), 380, 90, null);
        g.dispose();

        // Box 1 runs past the right edge (360+400=760 on a 700-wide image) yet still finds the
        // barcode. Box 2 has zero width, and box 3 covers only the empty gap.
        Map<Integer, Map<String, List<String>>> results = detector.detectCodesInMultipleRegions(image, List.of(
                new BoundingBox(0, 0, 300, 300),
                new BoundingBox(360, 60, 400, 180),
                new BoundingBox(700, 0, 0, 300),
                new BoundingBox(320, 0, 40, 40)));

        // Results are keyed by each box's index in the list, and only boxes that found something
        // appear.
        assertThat(results).containsOnlyKeys(0, 1);
        assertThat(results.get(0)).isEqualTo(
                Map.of("QR_CODE_BOOFCV", List.of("left"), "QR_CODE_ZXING", List.of("left")));
        assertThat(results.get(1)).isEqualTo(Map.of("BARCODE", List.of("RIGHT-42")));
    }

    @Test
    void detectsCodesInAnImageOfCustomType() {
        // gray with alpha, as ImageIO reads such a PNG: its type is TYPE_CUSTOM
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        // A gray component model with alpha gives a BufferedImage of TYPE_CUSTOM, which the
        // decoders must still convert and read.
        BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(300, 300), false, null);
        Graphics2D g = image.createGraphics();
        g.drawImage(new QrCodePlugin(detector).generateQrCode("gray alpha", 300, 300), 0, 0, null);
        g.dispose();

        assertThat(detector.detectAllCodesInRegion(image, new BoundingBox(0, 0, 300, 300))).isEqualTo(
                Map.of("QR_CODE_BOOFCV", List.of("gray alpha"), "QR_CODE_ZXING", List.of("gray alpha")));
    }
}
