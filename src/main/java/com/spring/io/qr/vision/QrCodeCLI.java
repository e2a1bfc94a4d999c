/*
 * Runs at application start-up and reads the first command-line argument as a case-insensitive
 * command. It then dispatches to a handler that generates a QR image, or decodes codes from a
 * whole image or from a rectangular region of it. Whole-image work goes through QrCodePlugin and
 * region work goes through QrCodeRegionDetector. Each handler reports its outcome as one JSON
 * object on standard output, while progress and errors go to the log. After any command other than
 * server, the process ends with System.exit: code 0 on a normal return, and 1 when a handler
 * throws or the command is unknown.
 */
package com.spring.io.qr.vision;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Command Line Interface for QR Code Plugin
 * Supports generate and decode modes with JSON output
 */
@Component
@Slf4j
public class QrCodeCLI implements CommandLineRunner {

    /**
     * Supplies generation and whole-image decoding for the generate and decode commands.
     */
    @Autowired
    private QrCodePlugin qrCodePlugin;
    
    /**
     * Used only by decode-region, where each detection crops the image to the given box before
     * decoding.
     */
    @Autowired
    private QrCodeRegionDetector regionDetector;

    /**
     * One mapper serialises every JSON result. The results are HashMaps, so key order in the
     * printed JSON is not fixed.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void run(String... args) throws Exception {
        // With no arguments the usage text is printed and run returns without calling System.exit,
        // so the process is not ended here.
        if (args.length == 0) {
            printUsage();
            return;
        }

        // Lower-casing lets GEN, Decode or HELP match the same cases as their lower-case forms.
        String command = args[0].toLowerCase();

        try {
            switch (command) {
                case "generate", "gen" -> handleGenerate(args);
                case "decode", "dec" -> handleDecode(args);
                case "decode-region", "region" -> handleDecodeRegion(args);
                case "help", "-h", "--help" -> printUsage();
                // Only logs a message and falls through to the end of run. It is the one command
                // the exit below skips.
                case "server" -> {
                    log.info("Starting QR Code server on http://localhost:8080");
                }
                default -> {
                    log.error("Unknown command: {}", command);
                    printUsage();
                    // Exit code 1 ends the process before the generic catch or the exit(0) below
                    // can be reached.
                    System.exit(1);
                }
            }
        } catch (Exception e) {
            // Catches parse errors such as a non-numeric width or coordinate. It also catches
            // exceptions that handleDecodeRegion rethrows after printing its own error JSON. Only
            // the message is logged.
            log.error("Error executing command: {}", e.getMessage());
            System.exit(1);
        }

        // For non-server commands, exit after completion
        if (!"server".equals(command)) {
            // Reached after any handler returns normally. This includes decode's file-not-found
            // path, which prints success false yet still exits with 0.
            System.exit(0);
        }
    }

    /**
     * Handle generate command
     * Usage: java -jar vision.jar generate <text> <output_file> [width] [height] [format]
     */
    private void handleGenerate(String[] args) throws Exception {
        // Needs the command, the text and the output path. System.exit does not return, so the
        // indexing below never runs with too few arguments.
        if (args.length < 3) {
            log.error("Usage: java -jar vision.jar generate <text> <output_file> [width] [height] [format]");
            System.exit(1);
        }

        String text = args[1];
        String outputFile = args[2];
        // Width and height are optional positional values that default to 300. For example, "gen
        // hi out.png 200" yields a 200x300 PNG. A non-numeric value throws NumberFormatException
        // into run's catch.
        int width = args.length > 3 ? Integer.parseInt(args[3]) : 300;
        int height = args.length > 4 ? Integer.parseInt(args[4]) : 300;
        // Upper-cased so that png and PNG reach the plugin the same way.
        String format = args.length > 5 ? args[5].toUpperCase() : "PNG";

        log.info("Generating QR code for: {}", text);

        // Generate QR Code file
        qrCodePlugin.saveQrCodeToFile(text, width, height, outputFile, format);

        // Create JSON result
        Map<String, Object> result = new HashMap<>();
        // Built only after saveQrCodeToFile returns, so a save failure throws instead and no
        // success JSON is printed.
        result.put("success", true);
        result.put("message", "QR code generated successfully");
        result.put("output_file", outputFile);
        result.put("text", text);
        result.put("width", width);
        result.put("height", height);
        result.put("format", format);

        System.out.println(objectMapper.writeValueAsString(result));
    }

    /**
     * Handle decode command
     * Usage: java -jar vision.jar decode <image_file> [mode]
     * Modes: qr, qr-zxing, qr-boofcv, barcode, all (default: all)
     */
    private void handleDecode(String[] args) throws Exception {
        // Needs at least the command and the image path; the mode is optional.
        if (args.length < 2) {
            log.error("Usage: java -jar vision.jar decode <image_file> [mode]");
            System.exit(1);
        }

        String imageFile = args[1];
        String mode = args.length > 2 ? args[2].toLowerCase() : "all";

        // A missing file is reported as JSON with success false rather than as an exception, so
        // run still exits with 0.
        if (!new File(imageFile).exists()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "Image file not found: " + imageFile);
            System.out.println(objectMapper.writeValueAsString(result));
            return;
        }

        log.info("Decoding image: {}", imageFile);
        BufferedImage image = ImageIO.read(new File(imageFile));

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("image_file", imageFile);
        result.put("mode", mode);

        // Each mode writes a differently named key. qr_code and barcode hold a string that is
        // empty when nothing was decoded, qr_codes holds a list, and detected_codes holds the
        // plugin's map.
        switch (mode) {
            case "qr", "qr-zxing" -> {
                String qrResult = qrCodePlugin.detectAndDecodeQrCodeZXing(image);
                result.put("qr_code", qrResult != null ? qrResult : "");
            }
            case "qr-boofcv" -> {
                List<String> boofCVResults = qrCodePlugin.detectAndDecodeQrCodeBoofCV(image);
                result.put("qr_codes", boofCVResults);
            }
            case "barcode" -> {
                String barcodeResult = qrCodePlugin.detectAndDecodeBarcode(image);
                result.put("barcode", barcodeResult != null ? barcodeResult : "");
            }
            default -> {
                // "all" and any unrecognised mode detect every code type
                Map<String, List<String>> allResults = qrCodePlugin.detectAllCodes(image);
                result.put("detected_codes", allResults);
            }
        }

        System.out.println(objectMapper.writeValueAsString(result));
    }

    /**
     * Print usage information
     */
    private void printUsage() {
        System.out.println("QR Code & Barcode Tool");
        System.out.println("Usage:");
        System.out.println("  java -jar vision.jar <command> [options]");
        System.out.println();
        System.out.println("Commands:");
        System.out.println("  generate|gen <text> <output_file> [width] [height] [format]");
        System.out.println("    - Generate QR code from text");
        System.out.println("    - Example: java -jar vision.jar generate \"Hello World\" qr.png 300 300 PNG");
        System.out.println();
        System.out.println("  decode|dec <image_file> [mode]");
        System.out.println("    - Decode QR code/barcode from image");
        System.out.println("    - Modes: all, qr, qr-zxing, qr-boofcv, barcode");
        System.out.println("    - Example: java -jar vision.jar decode image.png all");
        System.out.println();
        System.out.println("  decode-region|region <image_file> <x> <y> <width> <height> [mode]");
        System.out.println("    - Decode QR code/barcode from specific region");
        System.out.println("    - Example: java -jar vision.jar region image.png 100 100 200 200 all");
        System.out.println();
        System.out.println("  server");
        System.out.println("    - Start web server on http://localhost:8080");
        System.out.println("    - Example: java -jar vision.jar server");
        System.out.println();
        System.out.println("  help|-h|--help");
        System.out.println("    - Show this help message");
    }
    
    /**
     * Handle decode-region command
     * Usage: java -jar vision.jar decode-region <image_file> <x> <y> <width> <height> [mode]
     */
    private void handleDecodeRegion(String[] args) throws Exception {
        // Five values after the command are required: image path, x, y, width and height. The mode
        // is optional and defaults to all.
        if (args.length < 6) {
            log.error("Usage: java -jar vision.jar decode-region <image_file> <x> <y> <width> <height> [mode]");
            System.exit(1);
        }
        
        String imageFile = args[1];
        // Parsed outside the try below, so a non-numeric coordinate goes straight to run's catch
        // and no error JSON is printed.
        int x = Integer.parseInt(args[2]);
        int y = Integer.parseInt(args[3]);
        int width = Integer.parseInt(args[4]);
        int height = Integer.parseInt(args[5]);
        String mode = args.length > 6 ? args[6].toLowerCase() : "all";
        
        log.info("Decoding region [{},{} {}x{}] from: {}", x, y, width, height, imageFile);
        
        try {
            // 读取图像文件
            BufferedImage image = ImageIO.read(new File(imageFile));
            // ImageIO.read returns null for a file it cannot decode. Throwing here routes that
            // case to the error JSON below.
            if (image == null) {
                throw new IllegalArgumentException("Cannot read image from: " + imageFile);
            }
            
            // 创建边界框并验证有效性
            QrCodeRegionDetector.BoundingBox bbox = new QrCodeRegionDetector.BoundingBox(x, y, width, height);
            // Worked example: in a 100x80 image, the box 90,-10,30,50 fails validation and is
            // clamped to 90,0,10,50. A box that still has zero or negative size is rejected later,
            // when the detector crops.
            if (!bbox.isValidForImage(image.getWidth(), image.getHeight())) {
                // 如果bbox超出图像边界，尝试自动调整
                bbox = bbox.clampToImage(image.getWidth(), image.getHeight());
                log.warn("Adjusted bbox to fit image: {}", bbox);
            }
            
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("image_file", imageFile);
            // Reports the box actually searched, after any clamping. The error JSON instead
            // reports the raw arguments.
            result.put("bbox", Map.of("x", bbox.getX(), "y", bbox.getY(), "width", bbox.getWidth(), "height", bbox.getHeight()));
            result.put("mode", mode);
            result.put("image_size", Map.of("width", image.getWidth(), "height", image.getHeight()));
            
            Map<String, List<String>> detectedCodes = new HashMap<>();
            
            // Unlike decode, only the listed modes are accepted here. Any other mode throws into
            // the catch, which prints an error JSON and leads to exit code 1.
            switch (mode) {
                case "all" -> {
                    detectedCodes = regionDetector.detectAllCodesInRegion(image, bbox);
                }
                // Runs both QR engines but not the barcode reader. An engine that finds nothing
                // adds no key.
                case "qr", "qr-all" -> {
                    // QR码检测：同时尝试BoofCV和ZXing
                    List<String> qrBoofCV = regionDetector.detectQrCodeInRegionBoofCV(image, bbox);
                    String qrZXing = regionDetector.detectQrCodeInRegionZXing(image, bbox);
                    
                    if (!qrBoofCV.isEmpty()) {
                        detectedCodes.put("QR_CODE_BOOFCV", qrBoofCV);
                    }
                    if (qrZXing != null) {
                        detectedCodes.put("QR_CODE_ZXING", List.of(qrZXing));
                    }
                }
                case "qr-boofcv" -> {
                    List<String> boofCV = regionDetector.detectQrCodeInRegionBoofCV(image, bbox);
                    if (!boofCV.isEmpty()) {
                        detectedCodes.put("QR_CODE_BOOFCV", boofCV);
                    }
                }
                case "qr-zxing" -> {
                    String zxing = regionDetector.detectQrCodeInRegionZXing(image, bbox);
                    if (zxing != null) {
                        detectedCodes.put("QR_CODE_ZXING", List.of(zxing));
                    }
                }
                case "barcode" -> {
                    String barcode = regionDetector.detectBarcodeInRegion(image, bbox);
                    if (barcode != null) {
                        detectedCodes.put("BARCODE", List.of(barcode));
                    }
                }
                default -> {
                    throw new IllegalArgumentException("Unknown mode: " + mode);
                }
            }
            
            result.put("detected_codes", detectedCodes);
            
            // An empty result still carries success true; only the message tells the caller that
            // nothing was found.
            if (detectedCodes.isEmpty()) {
                result.put("message", "No codes detected in specified region");
                log.warn("No codes detected in region");
            } else {
                result.put("message", "Successfully detected codes in region");
                log.info("Detected {} types of codes in region", detectedCodes.size());
            }
            
            System.out.println(objectMapper.writeValueAsString(result));
            
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            errorResult.put("error", e.getMessage());
            errorResult.put("image_file", imageFile);
            errorResult.put("bbox", Map.of("x", x, "y", y, "width", width, "height", height));
            
            System.out.println(objectMapper.writeValueAsString(errorResult));
            // Rethrowing after printing lets run log the failure and exit with code 1.
            throw e;
        }
    }
}
