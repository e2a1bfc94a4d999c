/*
 * Drives QrCodeController through MockMvc with only the web layer loaded. The real QrCodePlugin
 * and QrCodeRegionDetector are imported, so every request runs the real encoders and decoders.
 * upload turns any image into a PNG multipart part. barcode() supplies a CODE_128 image, so the QR
 * endpoints can be shown to return empty results and the barcode endpoint a hit. The assertions
 * pin the JSON keys that the controller shares with the CLI.
 */
package com.spring.io.qr.vision;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

@WebMvcTest(QrCodeController.class)
@Import({QrCodePlugin.class, QrCodeRegionDetector.class})
class QrCodeControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private QrCodePlugin qrCodePlugin;

    // The part name "file" must match the endpoints' request parameter, or Spring rejects the
    // request before the controller runs.
    private static MockMultipartFile upload(BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);
        return new MockMultipartFile("file", "code.png", "image/png", png.toByteArray());
    }

    private static MockMultipartFile barcode() throws Exception {
        return upload(MatrixToImageWriter.toBufferedImage(
                new MultiFormatWriter().encode("ABC-12345", BarcodeFormat.CODE_128, 400, 120)));
    }

    @Test
    void generateGivesAPngThatDecodeReads() throws Exception {
        // Only width is given, so height keeps its default of 300. The non-ASCII text checks that
        // UTF-8 survives the round trip.
        byte[] png = mockMvc.perform(get("/api/qr/generate").param("text", "Xin chào").param("width", "200"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("image/png"))
                .andReturn().getResponse().getContentAsByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertThat(image.getWidth()).isEqualTo(200);
        assertThat(image.getHeight()).isEqualTo(300);

        // The generated image is decoded by both QR decoders, and the absence of a BARCODE key
        // shows that empty code types are left out.
        mockMvc.perform(multipart("/api/qr/decode").file(upload(image)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.detected_codes.QR_CODE_ZXING[0]").value("Xin chào"))
                .andExpect(jsonPath("$.detected_codes.QR_CODE_BOOFCV[0]").value("Xin chào"))
                .andExpect(jsonPath("$.detected_codes.BARCODE").doesNotExist());
    }

    @Test
    void qrEndpointsAnswerUnderTheKeysOfTheCli() throws Exception {
        MockMultipartFile qr = upload(qrCodePlugin.generateQrCode("Hello", 300, 300));
        mockMvc.perform(multipart("/api/qr/decode/qr/boofcv").file(qr))
                .andExpect(jsonPath("$.qr_codes[0]").value("Hello"));
        mockMvc.perform(multipart("/api/qr/decode/qr/zxing").file(qr))
                .andExpect(jsonPath("$.qr_code").value("Hello"));
        // A barcode on the ZXing QR endpoint is not an error: success stays true and qr_code is
        // "".
        mockMvc.perform(multipart("/api/qr/decode/qr/zxing").file(barcode()))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.qr_code").value(""));
    }

    @Test
    void barcodeEndpointFindsABarcodeAndNoQrCode() throws Exception {
        mockMvc.perform(multipart("/api/qr/decode/barcode").file(barcode()))
                .andExpect(jsonPath("$.barcode").value("ABC-12345"));
        mockMvc.perform(multipart("/api/qr/decode/barcode").file(upload(qrCodePlugin.generateQrCode("Hello", 300, 300))))
                .andExpect(jsonPath("$.barcode").value(""));
    }

    @Test
    void emptyTextAndUnreadableUploadAnswer400() throws Exception {
        // Empty text fails inside the encoder and surfaces as a 400 JSON body with a non-empty
        // message.
        mockMvc.perform(get("/api/qr/generate").param("text", ""))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error").isNotEmpty());
        // Three arbitrary bytes have no ImageIO reader, so readImage raises an error naming the
        // original filename.
        mockMvc.perform(multipart("/api/qr/decode")
                        .file(new MockMultipartFile("file", "notes.bin", "application/octet-stream", new byte[] {1, 2, 3})))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Cannot read image from: notes.bin"));
        mockMvc.perform(multipart("/api/qr/decode/qr/boofcv")
                        .file(new MockMultipartFile("file", "notes.txt", "text/plain", "hello world".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.success").value(false));
    }
}
