package com.spring.io.qr.vision;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * QR Code Plugin - generates QR codes with ZXing and decodes QR codes and barcodes from a whole
 * image with the decoders of QrCodeRegionDetector
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class QrCodePlugin {

    /**
     * clampToImage cuts this box to the size of any image, so it covers the whole image.
     */
    private static final QrCodeRegionDetector.BoundingBox WHOLE_IMAGE =
            new QrCodeRegionDetector.BoundingBox(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);

    private final QrCodeRegionDetector regionDetector;

    public BufferedImage generateQrCode(String text, int width, int height) {
        return MatrixToImageWriter.toBufferedImage(encode(text, width, height));
    }

    /**
     * Throws IOException when no image writer handles the format.
     */
    public void saveQrCodeToFile(String text, int width, int height, String filePath, String format)
            throws IOException {
        MatrixToImageWriter.writeToPath(encode(text, width, height), format, Path.of(filePath));
        log.info("QR code written to {} ({}x{} {})", filePath, width, height, format);
    }

    public List<String> detectAndDecodeQrCodeBoofCV(BufferedImage image) {
        return regionDetector.detectQrCodeInRegionBoofCV(image, WHOLE_IMAGE);
    }

    public String detectAndDecodeQrCodeZXing(BufferedImage image) {
        return regionDetector.detectQrCodeInRegionZXing(image, WHOLE_IMAGE);
    }

    public String detectAndDecodeBarcode(BufferedImage image) {
        return regionDetector.detectBarcodeInRegion(image, WHOLE_IMAGE);
    }

    public Map<String, List<String>> detectAllCodes(BufferedImage image) {
        return regionDetector.detectAllCodesInRegion(image, WHOLE_IMAGE);
    }

    public Map<String, List<String>> processImageFile(String imagePath) throws IOException {
        return detectAllCodes(ImageIO.read(new File(imagePath)));
    }

    private BitMatrix encode(String text, int width, int height) {
        try {
            // UTF-8 keeps text such as Vietnamese intact when it is decoded again.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalStateException("Cannot encode QR code: " + e.getMessage(), e);
        }
    }
}
