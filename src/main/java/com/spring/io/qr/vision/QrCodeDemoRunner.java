package com.spring.io.qr.vision;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * This runs as a separate CommandLineRunner. QrCodeCLI calls System.exit for every command except
 * server, so this demo completes only if it runs before that, or if the command is server.
 * The order below runs it first.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@RequiredArgsConstructor
@Slf4j
public class QrCodeDemoRunner implements CommandLineRunner {

    private final QrCodeService qrCodeService;

    @Override
    public void run(String... args) throws Exception {
        log.info("=== QR Code Plugin Demo Started ===");

        // Demo 1: Create a simple QR code
        qrCodeService.demoCreateQrCode();

        // Demo 2: Create various QR codes
        qrCodeService.demoCreateVariousQrCodes();

        log.info("=== QR Code Plugin Demo Completed ===");
        log.info("Web interface available at: http://localhost:8080");
        log.info("API endpoints:");
        log.info("  - GET  /api/qr/generate?text=<text>&width=300&height=300");
        log.info("  - POST /api/qr/decode (multipart file)");
        log.info("  - POST /api/qr/decode/qr/boofcv (multipart file)");
        log.info("  - POST /api/qr/decode/qr/zxing (multipart file)");
        log.info("  - POST /api/qr/decode/barcode (multipart file)");
    }
}
