/*
 * Tests the command-line entry point by starting VisionApplication in a separate JVM with the
 * test's own class path. The child runs inside a fresh temporary directory, so relative file names
 * land there. run merges stdout and stderr, waits for the child and keeps its exit code and text.
 * Run.json picks the JSON answer out of any log lines around it. A separately built QrCodePlugin
 * decodes the files the CLI writes, so results are checked independently of the child. The server
 * test starts the web mode on a random port and learns the port from the child's log.
 */
package com.spring.io.qr.vision;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs VisionApplication.main in a child JVM, as the jar does, since the CLI ends with System.exit.
 */
class QrCodeCLITest {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Built by hand with a new detector, so no Spring context is needed to check what the child
     * wrote.
     */
    private final QrCodePlugin plugin = new QrCodePlugin(new QrCodeRegionDetector());

    /**
     * JUnit gives each test its own directory, so files from one test, including the demo files
     * written at start-up, never reach another.
     */
    @TempDir
    Path dir;

    private record Run(int exitCode, String output) {
        JsonNode json() throws Exception {
            // Takes the first line starting with "{", which assumes the CLI prints its JSON on one
            // line. If no such line exists, orElseThrow fails the test.
            return new ObjectMapper().readTree(output.lines().filter(l -> l.startsWith("{")).findFirst().orElseThrow());
        }
    }

    private ProcessBuilder child(String... args) {
        // The java binary comes from java.home, so the child runs on the same JDK as the test.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), VisionApplication.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so one read sees both streams. This also keeps the child
        // from blocking on a full stderr pipe that nobody drains.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    private Run run(String... args) throws Exception {
        Process process = child(args).start();
        // readAllBytes returns only when the child closes its output, normally at exit. The text
        // is decoded with the platform default charset.
        String output = new String(process.getInputStream().readAllBytes());
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test before exitValue is read.
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        return new Run(process.exitValue(), output);
    }

    @Test
    void generateWritesTheCodeAndRejectsANonNumericWidth() throws Exception {
        // "gen" is accepted as an alias. With no size or format given, the file is 300x300 PNG.
        Run run = run("gen", "Hello World", "qr.png");
        assertThat(run.exitCode()).isZero();
        assertThat(run.json().get("success").asBoolean()).isTrue();
        assertThat(run.json().get("format").asText()).isEqualTo("PNG");
        BufferedImage image = ImageIO.read(dir.resolve("qr.png").toFile());
        assertThat(image.getWidth()).isEqualTo(300);
        assertThat(image.getHeight()).isEqualTo(300);
        assertThat(plugin.detectAndDecodeQrCodeZXing(image)).isEqualTo("Hello World");

        // A non-numeric width makes the child exit with 1 before any file is written.
        assertThat(run("generate", "Hello", "bad.png", "wide").exitCode()).isEqualTo(1);
        assertThat(dir.resolve("bad.png")).doesNotExist();
    }

    @Test
    void decodeAnswersUnderTheKeysOfEachMode() throws Exception {
        plugin.saveQrCodeToFile("Hello World", 300, 300, dir.resolve("qr.png").toString(), "PNG");
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode("ABC-12345", BarcodeFormat.CODE_128, 400, 120),
                "PNG", dir.resolve("bar.png"));

        // The default decode mode reports both QR decoders and leaves out the BARCODE key when no
        // barcode is found.
        assertThat(run("decode", "qr.png").json().get("detected_codes")).isEqualTo(objectMapper.valueToTree(
                Map.of("QR_CODE_BOOFCV", List.of("Hello World"), "QR_CODE_ZXING", List.of("Hello World"))));
        // Each mode answers under the same key as the matching controller endpoint: "qr" gives
        // qr_code, "qr-boofcv" gives qr_codes and "BARCODE" gives barcode.
        assertThat(run("dec", "qr.png", "qr").json().get("qr_code").asText()).isEqualTo("Hello World");
        assertThat(run("decode", "qr.png", "qr-boofcv").json().get("qr_codes").get(0).asText()).isEqualTo("Hello World");
        assertThat(run("decode", "bar.png", "BARCODE").json().get("barcode").asText()).isEqualTo("ABC-12345");

        // A file that cannot be read is reported as success false in the JSON, yet the exit code
        // stays 0.
        Run missing = run("decode", "missing.png");
        assertThat(missing.exitCode()).isZero();
        assertThat(missing.json().get("success").asBoolean()).isFalse();
    }

    @Test
    void decodeRegionClampsTheBoxAndRejectsAnUnknownMode() throws Exception {
        plugin.saveQrCodeToFile("Hello World", 300, 300, dir.resolve("qr.png").toString(), "PNG");

        // On a 300x300 image the box (-10, -10, 400, 400) is cut to (0, 0, 300, 300). The origin
        // moves up to 0 and the far edge stops at the image border.
        JsonNode found = run("region", "qr.png", "-10", "-10", "400", "400").json();
        assertThat(found.get("bbox")).isEqualTo(
                objectMapper.valueToTree(Map.of("x", 0, "y", 0, "width", 300, "height", 300)));
        assertThat(found.get("detected_codes").get("QR_CODE_ZXING").get(0).asText()).isEqualTo("Hello World");

        // A 40x40 corner is too small to hold the code, so detected_codes is empty and a message
        // is added.
        JsonNode missed = run("decode-region", "qr.png", "0", "0", "40", "40", "qr").json();
        assertThat(missed.get("detected_codes").isEmpty()).isTrue();
        assertThat(missed.get("message").asText()).isEqualTo("No codes detected in specified region");

        // An unknown mode after the box exits with 1 and names the mode in the error.
        Run unknown = run("region", "qr.png", "0", "0", "300", "300", "nothing");
        assertThat(unknown.exitCode()).isEqualTo(1);
        assertThat(unknown.json().get("error").asText()).isEqualTo("Unknown mode: nothing");
    }

    @Test
    void helpPrintsUsageAndAnUnknownCommandFails() throws Exception {
        Run help = run("help");
        assertThat(help.exitCode()).isZero();
        assertThat(help.output()).contains("Usage:", "decode-region|region");

        // An unknown command prints its name together with the usage text and exits with 1.
        Run unknown = run("frobnicate");
        assertThat(unknown.exitCode()).isEqualTo(1);
        assertThat(unknown.output()).contains("Unknown command: frobnicate", "Usage:");
    }

    @Test
    void everyStartRunsTheDemoWhichWritesDecodableFiles() throws Exception {
        // Even a help run writes the demo files into the working directory. Each file must then
        // decode through ZXing to exactly its one expected text, including the UTF-8 one.
        run("help");
        Map<String, String> files = Map.of(
                "qrcode_demo.png", "https://github.com/spring-projects/spring-boot",
                "qr_url.png", "https://www.google.com",
                "qr_email.png", "mailto:test@example.com?subject=Hello&body=This is a test email",
                "qr_phone.png", "tel:+84123456789",
                "qr_sms.png", "sms:+84123456789?body=Hello from QR code",
                "qr_wifi.png", "WIFI:T:WPA;S:MyNetwork;P:MyPassword;;",
                "qr_vietnamese.png", "Xin chào! Đây là QR code tiếng Việt có dấu.");
        for (Map.Entry<String, String> file : files.entrySet()) {
            assertThat(plugin.processImageFile(dir.resolve(file.getKey()).toString()).get("QR_CODE_ZXING"))
                    .containsExactly(file.getValue());
        }
    }

    @Test
    void serverServesThePageAndTheApi() throws Exception {
        // With port 0 the server binds a free port, so parallel runs do not collide.
        Process process = child("server", "--server.port=0").start();
        try {
            // Runs the log scan in another thread and aborts after 60 seconds, because readLine
            // would block forever if the line never came.
            int port = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                Pattern started = Pattern.compile("Tomcat started on port (\\d+)");
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    Matcher matcher = started.matcher(line);
                    if (matcher.find()) {
                        return Integer.parseInt(matcher.group(1));
                    }
                }
                // Reached when the child's output ends without the start line, meaning the process
                // exited.
                throw new AssertionError("server did not start");
            });
            HttpClient client = HttpClient.newHttpClient();
            String page = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The home page must hold a form posting to generate and a button whose formaction
            // targets the barcode endpoint.
            assertThat(page).contains("action=\"/api/qr/generate\"", "formaction=\"/api/qr/decode/barcode\"");

            HttpResponse<byte[]> png = client.send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/api/qr/generate?text=server")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertThat(png.headers().firstValue("Content-Type")).hasValue("image/png");
            assertThat(plugin.detectAndDecodeQrCodeZXing(ImageIO.read(new ByteArrayInputStream(png.body()))))
                    .isEqualTo("server");
        } finally {
            // destroy followed by a bounded wait keeps the server process from outliving the test.
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
