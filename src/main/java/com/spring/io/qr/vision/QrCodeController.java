/*
 * Serves the QR plugin over HTTP under /api/qr. The GET endpoint renders text as a PNG QR code.
 * Each POST endpoint reads a multipart part named "file" into a BufferedImage through readImage
 * and passes it to one decoder of QrCodePlugin. Each decoder's result is wrapped in a map with
 * success true. Any IllegalArgumentException or IIOException thrown inside these handlers reaches
 * handleBadRequest, which turns it into a 400 with success false and the exception message.
 */
package com.spring.io.qr.vision;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Web API for QR Code Plugin, with the same JSON keys as the decode command of QrCodeCLI
 */
@RestController
@RequestMapping("/api/qr")
@RequiredArgsConstructor
@Slf4j
public class QrCodeController {

    /**
     * Filled by the Lombok constructor; every endpoint delegates its encoding or decoding to this
     * one instance.
     */
    private final QrCodePlugin qrCodePlugin;

    /**
     * Width and height pass straight to the plugin. A request with only width=200 gives a 200x300
     * image, as the controller test checks.
     */
    @GetMapping("/generate")
    public ResponseEntity<byte[]> generate(@RequestParam String text,
                                           @RequestParam(defaultValue = "300") int width,
                                           @RequestParam(defaultValue = "300") int height) throws IOException {
        // The PNG is built in memory so the body can be sent as a byte array with an explicit
        // image/png content type.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(qrCodePlugin.generateQrCode(text, width, height), "PNG", png);
        return ResponseEntity.ok().contentType(MediaType.IMAGE_PNG).body(png.toByteArray());
    }

    @PostMapping("/decode")
    public Map<String, Object> decode(@RequestParam MultipartFile file) throws IOException {
        return Map.of("success", true, "detected_codes", qrCodePlugin.detectAllCodes(readImage(file)));
    }

    @PostMapping("/decode/qr/boofcv")
    public Map<String, Object> decodeQrBoofCV(@RequestParam MultipartFile file) throws IOException {
        return Map.of("success", true, "qr_codes", qrCodePlugin.detectAndDecodeQrCodeBoofCV(readImage(file)));
    }

    @PostMapping("/decode/qr/zxing")
    public Map<String, Object> decodeQrZXing(@RequestParam MultipartFile file) throws IOException {
        String qrResult = qrCodePlugin.detectAndDecodeQrCodeZXing(readImage(file));
        // Map.of rejects null values, so "nothing found" becomes an empty string instead of an
        // exception. A barcode upload here answers success true with "".
        return Map.of("success", true, "qr_code", qrResult != null ? qrResult : "");
    }

    @PostMapping("/decode/barcode")
    public Map<String, Object> decodeBarcode(@RequestParam MultipartFile file) throws IOException {
        String barcodeResult = qrCodePlugin.detectAndDecodeBarcode(readImage(file));
        return Map.of("success", true, "barcode", barcodeResult != null ? barcodeResult : "");
    }

    /**
     * An unreadable upload (no reader for it, or a reader that fails on it) or an empty text
     * answers 400 with the error JSON of the CLI.
     */
    @ExceptionHandler({IllegalArgumentException.class, IIOException.class})
    public ResponseEntity<Map<String, Object>> handleBadRequest(Exception e) {
        log.warn("Bad request: {}", e.getMessage());
        return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
    }

    /**
     * ImageIO.read returns null when no registered reader recognises the stream. That case is
     * raised as IllegalArgumentException so it also ends in a 400. For example, three bytes named
     * notes.bin give "Cannot read image from: notes.bin".
     */
    private BufferedImage readImage(MultipartFile file) throws IOException {
        BufferedImage image = ImageIO.read(file.getInputStream());
        if (image == null) {
            throw new IllegalArgumentException("Cannot read image from: " + file.getOriginalFilename());
        }
        return image;
    }
}
