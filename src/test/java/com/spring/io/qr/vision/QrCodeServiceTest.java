/*
 * Tests QrCodeService and QrCodePlugin as plain objects, without Spring. OutputCaptureExtension
 * collects everything written to stdout, so the demo methods' log lines can be checked. qrFile
 * writes a Vietnamese-text QR code into the temporary directory for the file-based tests. The
 * assertions cover square image creation, which code types processImageFile reports, failure on
 * missing files or unwritable formats, and what the demo calls log.
 */
package com.spring.io.qr.vision;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class QrCodeServiceTest {

    /**
     * Accented text checks that the UTF-8 character set hint is kept from encoding through to both
     * decoders.
     */
    private static final String VIETNAMESE = "Xin chào! Đây là QR code tiếng Việt có dấu.";

    private final QrCodePlugin plugin = new QrCodePlugin(new QrCodeRegionDetector());
    private final QrCodeService service = new QrCodeService(plugin);

    @TempDir
    Path dir;

    private String qrFile() throws IOException {
        String path = dir.resolve("qr.png").toString();
        plugin.saveQrCodeToFile(VIETNAMESE, 300, 300, path, "PNG");
        return path;
    }

    @Test
    void createQrCodeImageIsSquareAndKeepsUtf8Text() {
        // createQrCodeImage takes one size and uses it for both sides, so 250 gives a 250x250
        // image.
        BufferedImage image = service.createQrCodeImage(VIETNAMESE, 250);
        assertThat(image.getWidth()).isEqualTo(250);
        assertThat(image.getHeight()).isEqualTo(250);
        assertThat(plugin.detectAndDecodeQrCodeZXing(image)).isEqualTo(VIETNAMESE);
        assertThat(plugin.detectAndDecodeQrCodeBoofCV(image)).containsExactly(VIETNAMESE);
    }

    @Test
    void processImageFileReportsOnlyTheCodeTypesFound() throws Exception {
        assertThat(plugin.processImageFile(qrFile())).isEqualTo(
                Map.of("QR_CODE_BOOFCV", List.of(VIETNAMESE), "QR_CODE_ZXING", List.of(VIETNAMESE)));

        Path barcode = dir.resolve("bar.png");
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode("ABC-12345", BarcodeFormat.CODE_128, 400, 120),
                "PNG", barcode);
        assertThat(plugin.processImageFile(barcode.toString())).isEqualTo(Map.of("BARCODE", List.of("ABC-12345")));

        Path blank = dir.resolve("blank.png");
        // A new TYPE_INT_RGB image is all black, so the plugin finds nothing and returns an empty
        // map.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "PNG", blank.toFile());
        assertThat(plugin.processImageFile(blank.toString())).isEmpty();

        // Reading a file that does not exist fails with an IOException instead of returning null.
        assertThatThrownBy(() -> plugin.processImageFile(dir.resolve("missing.png").toString()))
                .isInstanceOf(IOException.class);
    }

    @Test
    void saveQrCodeToFileFailsOnAFormatWithoutWriter() {
        Path path = dir.resolve("qr.xyz");
        // No ImageIO writer handles "XYZ", so the save fails with an IOException.
        assertThatThrownBy(() -> plugin.saveQrCodeToFile("text", 100, 100, path.toString(), "XYZ"))
                .isInstanceOf(IOException.class);
    }

    @Test
    void demoDecodeCallsLogTheCodesOfARealFile(CapturedOutput output) throws Exception {
        String path = qrFile();
        service.demoDecodeQrCode(path);
        // demoDecodeQrCode logs each code type on a "Type:" line and each decoded text indented
        // with "  - ".
        assertThat(output.getOut()).contains("Type: QR_CODE_ZXING", "  - " + VIETNAMESE);

        service.demoDecodeWithSeparateMethods(path);
        // Captured output builds up across calls, so doesNotContain checks everything logged so
        // far. A QR-only image produces no "Barcode result:" line.
        assertThat(output.getOut()).contains("BoofCV result: " + VIETNAMESE, "ZXing QR result: " + VIETNAMESE)
                .doesNotContain("Barcode result:");

        // A missing file is logged as an error inside the demo and does not propagate, so this
        // call returns normally.
        service.demoDecodeQrCode(dir.resolve("missing.png").toString());
        assertThat(output.getOut()).contains("Error in demo decode:");
    }
}
