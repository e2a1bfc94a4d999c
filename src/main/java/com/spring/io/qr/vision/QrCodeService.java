/*
 * Wraps an injected QrCodePlugin in demo methods that write QR images to files, build one in
 * memory, and read codes back from image files. Results are reported only through the log. The
 * generation methods pass fixed text, pixel sizes and the PNG format to the plugin. The decoding
 * methods either take the plugin's map of code type to decoded strings, or run three detectors one
 * after another on a single loaded image. Every method except createQrCodeImage catches exceptions
 * and logs only their message, so callers do not see those failures.
 */
package com.spring.io.qr.vision;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * QR Code Service - Demo sử dụng QrCodePlugin
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class QrCodeService {

    /**
     * Final, so Lombok's generated constructor takes it and Spring supplies the plugin bean
     * through that constructor.
     */
    private final QrCodePlugin qrCodePlugin;

    /**
     * Demo tạo QR Code
     */
    public void demoCreateQrCode() {
        try {
            String text = "https://github.com/spring-projects/spring-boot";
            String outputPath = "qrcode_demo.png";

            log.info("Creating QR code for: {}", text);

            // Lưu QR code ra file
            qrCodePlugin.saveQrCodeToFile(text, 400, 400, outputPath, "PNG");
            log.info("QR code saved to: {}", outputPath);

        } catch (Exception e) {
            // Only the message is logged, not the stack trace, so the cause of a failure must be
            // read from that text alone.
            log.error("Error in demo create QR code: {}", e.getMessage());
        }
    }

    /**
     * Demo đọc QR Code từ file ảnh
     */
    public void demoDecodeQrCode(String imagePath) {
        try {
            log.info("Processing image: {}", imagePath);

            // Xử lý file theo type (QR Code/Barcode)
            Map<String, List<String>> results = qrCodePlugin.processImageFile(imagePath);

            // A null map from the plugin would throw here; that exception is caught below and
            // logged like any other failure.
            if (results.isEmpty()) {
                log.warn("No codes detected in image: {}", imagePath);
            } else {
                log.info("Detected codes:");
                // Logs one header per code type, followed by each decoded string of that type on
                // its own line.
                results.forEach((type, codes) -> {
                    log.info("Type: {}", type);
                    codes.forEach(code -> log.info("  - {}", code));
                });
            }

        } catch (Exception e) {
            log.error("Error in demo decode: {}", e.getMessage());
        }
    }

    /**
     * Demo tạo QR Code với BufferedImage (không lưu file)
     */
    public BufferedImage createQrCodeImage(String text, int size) {
        // Width and height both come from size, so a size of 250 asks for a 250 by 250 image; no
        // exception is caught here.
        return qrCodePlugin.generateQrCode(text, size, size);
    }

    /**
     * Demo test các method đọc QR riêng biệt
     */
    public void demoDecodeWithSeparateMethods(String imagePath) {
        try {
            // Only IOException is caught below, so a file that cannot be read ends the method
            // before any detector runs.
            BufferedImage image = ImageIO.read(new File(imagePath));

            log.info("Testing BoofCV QR detection:");
            // All three detectors get the same image in turn; BoofCV returns a list, while the
            // ZXing calls return one string or null.
            List<String> boofCVResults = qrCodePlugin.detectAndDecodeQrCodeBoofCV(image);
            boofCVResults.forEach(result -> log.info("BoofCV result: {}", result));

            log.info("Testing ZXing QR detection:");
            String zxingQrResult = qrCodePlugin.detectAndDecodeQrCodeZXing(image);
            if (zxingQrResult != null) {
                log.info("ZXing QR result: {}", zxingQrResult);
            }

            log.info("Testing ZXing Barcode detection:");
            String barcodeResult = qrCodePlugin.detectAndDecodeBarcode(image);
            if (barcodeResult != null) {
                log.info("Barcode result: {}", barcodeResult);
            }

        } catch (IOException e) {
            log.error("Error reading image: {}", e.getMessage());
        }
    }

    /**
     * Demo tạo QR code với nội dung khác nhau
     */
    public void demoCreateVariousQrCodes() {
        try {
            // URL QR code
            qrCodePlugin.saveQrCodeToFile("https://www.google.com", 300, 300,
                    "qr_url.png", "PNG");

            // Email QR code
            qrCodePlugin.saveQrCodeToFile("mailto:test@example.com?subject=Hello&body=This is a test email",
                    300, 300, "qr_email.png", "PNG");

            // Phone QR code
            qrCodePlugin.saveQrCodeToFile("tel:+84123456789", 300, 300, "qr_phone.png", "PNG");

            // SMS QR code
            qrCodePlugin.saveQrCodeToFile("sms:+84123456789?body=Hello from QR code",
                    300, 300, "qr_sms.png", "PNG");

            // WiFi QR code
            qrCodePlugin.saveQrCodeToFile("WIFI:T:WPA;S:MyNetwork;P:MyPassword;;",
                    300, 300, "qr_wifi.png", "PNG");

            // Text với dấu tiếng Việt
            qrCodePlugin.saveQrCodeToFile("Xin chào! Đây là QR code tiếng Việt có dấu.",
                    300, 300, "qr_vietnamese.png", "PNG");

            // Reached only if all six saves succeed; the first failure skips the remaining files.
            log.info("Various QR codes created successfully!");

        } catch (Exception e) {
            log.error("Error creating various QR codes: {}", e.getMessage());
        }
    }
}
