/*
 * Decodes QR codes and barcodes inside a rectangle of an image. Each detection method first crops
 * the image to the box, clamped to the image bounds, into a separate copy, then hands that copy to
 * BoofCV or ZXing. BoundingBox is an immutable value that holds the rectangle and its validation
 * and clamping rules. detectAllCodesInRegion runs the three detectors in turn on one box and
 * gathers non-empty results under fixed keys, and detectCodesInMultipleRegions repeats that for
 * each box. Detection methods log failures and return an empty list or null instead of throwing.
 */
package com.spring.io.qr.vision;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.factory.fiducial.ConfigQrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.io.image.ConvertBufferedImage;
import boofcv.struct.image.GrayU8;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * QR码区域检测器
 * 支持通过边界框（bbox）精确定位图像中二维码的位置进行解码
 */
@Component
@Slf4j
public class QrCodeRegionDetector {

    /**
     * 边界框信息类
     */
    public static class BoundingBox {
        /**
         * Top-left corner in image pixels. It may be negative until the box is clamped.
         */
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        /**
         * No checks are made here, so negative or zero sizes are accepted. They are caught only by
         * isValidForImage or by cropping.
         */
        public BoundingBox(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }

        /**
         * 验证边界框是否在图像范围内
         */
        public boolean isValidForImage(int imageWidth, int imageHeight) {
            // True only when the box lies wholly inside the image with positive width and height.
            // A box touching the right edge, such as x=70 with width 30 in a 100-wide image, is
            // still valid.
            return x >= 0 && y >= 0 && 
                   x + width <= imageWidth && 
                   y + height <= imageHeight &&
                   width > 0 && height > 0;
        }

        /**
         * 将边界框调整到图像边界内
         */
        public BoundingBox clampToImage(int imageWidth, int imageHeight) {
            // Moves the corner into the image first, then trims the size to what remains. For
            // example, image 100x80 with box 90,-10,30,50 becomes 90,0,10,50. The height is not
            // reduced by the part that lay above the top, and a zero or negative size stays as it
            // is.
            int clampedX = Math.max(0, Math.min(x, imageWidth - 1));
            int clampedY = Math.max(0, Math.min(y, imageHeight - 1));
            int clampedWidth = Math.min(width, imageWidth - clampedX);
            int clampedHeight = Math.min(height, imageHeight - clampedY);
            
            return new BoundingBox(clampedX, clampedY, clampedWidth, clampedHeight);
        }

        @Override
        public String toString() {
            // Used in log messages, e.g. BBox[x=90, y=0, w=10, h=50].
            return String.format("BBox[x=%d, y=%d, w=%d, h=%d]", x, y, width, height);
        }
    }

    /**
     * 根据边界框裁剪图像
     */
    public BufferedImage cropImageToBBox(BufferedImage sourceImage, BoundingBox bbox) {
        // Clamps the box before cropping, so callers may pass boxes that overhang the image.
        try {
            // 验证并调整边界框
            BoundingBox validBbox = bbox.clampToImage(sourceImage.getWidth(), sourceImage.getHeight());
            
            // Clamping keeps the corner inside the image but cannot fix a zero or negative size,
            // which getSubimage would reject.
            if (validBbox.getWidth() <= 0 || validBbox.getHeight() <= 0) {
                throw new IllegalArgumentException("Invalid bounding box after clamping: " + validBbox);
            }

            log.debug("Cropping image from {} to bbox: {}", 
                     sourceImage.getWidth() + "x" + sourceImage.getHeight(), validBbox);

            // 裁剪图像
            BufferedImage croppedImage = sourceImage.getSubimage(
                validBbox.getX(), validBbox.getY(), 
                validBbox.getWidth(), validBbox.getHeight()
            );

            // 创建新的BufferedImage以确保它是可修改的
            BufferedImage result = new BufferedImage(
                croppedImage.getWidth(), croppedImage.getHeight(), 
                croppedImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : croppedImage.getType()
            );
            
            // getSubimage shares pixel data with the source, so drawing it into a new image gives
            // the decoders an independent copy. TYPE_CUSTOM is replaced by TYPE_INT_ARGB because
            // the BufferedImage constructor does not accept it.
            Graphics2D g2d = result.createGraphics();
            g2d.drawImage(croppedImage, 0, 0, null);
            g2d.dispose();

            log.info("Successfully cropped image to bbox: {}", validBbox);
            return result;

        } catch (Exception e) {
            log.error("Error cropping image to bbox {}: {}", bbox, e.getMessage());
            // Any failure, including the size check above, is rethrown as RuntimeException. Each
            // detector in this class catches it and reports no result.
            throw new RuntimeException("Failed to crop image", e);
        }
    }

    /**
     * 在指定边界框区域内检测QR码 (BoofCV)
     */
    public List<String> detectQrCodeInRegionBoofCV(BufferedImage sourceImage, BoundingBox bbox) {
        // Filled in detection order. It stays empty when nothing is found or when an early step
        // fails.
        List<String> results = new ArrayList<>();
        
        try {
            // 裁剪图像到指定区域
            BufferedImage croppedImage = cropImageToBBox(sourceImage, bbox);
            
            // 配置BoofCV QR码检测器
            ConfigQrCode config = new ConfigQrCode();
            
            // 转换图像
            GrayU8 gray = ConvertBufferedImage.convertFrom(croppedImage, (GrayU8) null);
            
            // 创建检测器并检测
            QrCodeDetector<GrayU8> detector = FactoryFiducial.qrcode(config, GrayU8.class);
            // A new detector is built on each call with default ConfigQrCode settings, so nothing
            // carries over between calls.
            detector.process(gray);
            
            // 获取检测结果
            List<QrCode> detections = detector.getDetections();
            
            // Each decoded marker adds its message, so a box holding two QR codes yields a list of
            // two strings.
            for (QrCode detection : detections) {
                String message = detection.message;
                results.add(message);
                log.info("QR Code detected in bbox {} (BoofCV): {}", bbox, message);
            }
            
            if (results.isEmpty()) {
                log.debug("No QR codes detected in bbox {} using BoofCV", bbox);
            }
            
        } catch (Exception e) {
            // Errors, including a failed crop, are only logged, and the list is returned as it
            // stands.
            log.error("Error detecting QR code in bbox {} with BoofCV: {}", bbox, e.getMessage());
        }
        
        return results;
    }

    /**
     * 在指定边界框区域内检测QR码 (ZXing)
     */
    public String detectQrCodeInRegionZXing(BufferedImage sourceImage, BoundingBox bbox) {
        try {
            // 裁剪图像到指定区域
            BufferedImage croppedImage = cropImageToBBox(sourceImage, bbox);
            
            // 使用ZXing解码
            LuminanceSource source = new BufferedImageLuminanceSource(croppedImage);
            // HybridBinarizer turns the luminance of the crop into the black-and-white bitmap that
            // ZXing decodes.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            // 配置解码参数
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // Hints: UTF-8 for decoding text, TRY_HARDER for a slower and more thorough search,
            // and QR_CODE as the only candidate format.
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
            
            MultiFormatReader reader = new MultiFormatReader();
            // Returns at most one result. ZXing throws NotFoundException when no QR code is found,
            // which is handled below as an ordinary miss.
            Result result = reader.decode(bitmap, hints);
            
            String decodedText = result.getText();
            log.info("QR Code detected in bbox {} (ZXing): {}", bbox, decodedText);
            return decodedText;
            
        } catch (NotFoundException e) {
            log.debug("No QR code found in bbox {} using ZXing", bbox);
        } catch (Exception e) {
            log.error("Error detecting QR code in bbox {} with ZXing: {}", bbox, e.getMessage());
        }
        
        // Null means either no code was found or an error occurred. Callers test for null before
        // adding a result.
        return null;
    }

    /**
     * 在指定边界框区域内检测条形码
     */
    public String detectBarcodeInRegion(BufferedImage sourceImage, BoundingBox bbox) {
        try {
            // 裁剪图像到指定区域
            BufferedImage croppedImage = cropImageToBBox(sourceImage, bbox);
            
            // 使用ZXing检测条形码
            LuminanceSource source = new BufferedImageLuminanceSource(croppedImage);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            // 配置解码参数
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            // Same hints as the QR path except for the format list. That list also admits the 2D
            // formats DATA_MATRIX and PDF_417, but not QR_CODE.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            
            // 支持多种条形码格式
            List<BarcodeFormat> possibleFormats = List.of(
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.CODABAR,
                    BarcodeFormat.ITF,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.PDF_417
            );
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
            
            MultiFormatReader reader = new MultiFormatReader();
            Result result = reader.decode(bitmap, hints);
            
            String decodedText = result.getText();
            // The format is only logged. Callers receive just the text, so they cannot tell which
            // symbology matched.
            BarcodeFormat format = result.getBarcodeFormat();
            log.info("Barcode detected in bbox {} - Format: {}, Content: {}", bbox, format, decodedText);
            return decodedText;
            
        } catch (NotFoundException e) {
            log.debug("No barcode found in bbox {}", bbox);
        } catch (Exception e) {
            log.error("Error detecting barcode in bbox {}: {}", bbox, e.getMessage());
        }
        
        return null;
    }

    /**
     * 在指定边界框区域内检测所有类型的码
     */
    public Map<String, List<String>> detectAllCodesInRegion(BufferedImage sourceImage, BoundingBox bbox) {
        // The keys QR_CODE_BOOFCV, QR_CODE_ZXING and BARCODE appear only when their detector found
        // something. The same code can appear under both QR keys.
        Map<String, List<String>> results = new HashMap<>();
        
        log.info("Detecting codes in bbox: {}", bbox);
        
        // 检测QR码 (BoofCV)
        List<String> qrCodesBoofCV = detectQrCodeInRegionBoofCV(sourceImage, bbox);
        if (!qrCodesBoofCV.isEmpty()) {
            results.put("QR_CODE_BOOFCV", qrCodesBoofCV);
        }
        
        // 检测QR码 (ZXing)
        String qrCodeZXing = detectQrCodeInRegionZXing(sourceImage, bbox);
        if (qrCodeZXing != null) {
            results.put("QR_CODE_ZXING", List.of(qrCodeZXing));
        }
        
        // 检测条形码
        String barcode = detectBarcodeInRegion(sourceImage, bbox);
        if (barcode != null) {
            results.put("BARCODE", List.of(barcode));
        }
        
        // Logs the number of keys, meaning detector types that succeeded, not the number of
        // decoded strings.
        log.info("Total codes detected in bbox {}: {}", bbox, results.size());
        return results;
    }

    /**
     * 批量检测多个区域的码
     */
    public Map<Integer, Map<String, List<String>>> detectCodesInMultipleRegions(
            BufferedImage sourceImage, List<BoundingBox> bboxes) {
        
        // Keyed by each box's index in the input list. Boxes with no results are left out, so the
        // keys can have gaps.
        Map<Integer, Map<String, List<String>>> results = new HashMap<>();
        
        log.info("Detecting codes in {} bbox regions", bboxes.size());
        
        for (int i = 0; i < bboxes.size(); i++) {
            BoundingBox bbox = bboxes.get(i);
            log.debug("Processing bbox {}: {}", i, bbox);
            
            // Each box is cropped and decoded three separate times, once per detector.
            Map<String, List<String>> regionResults = detectAllCodesInRegion(sourceImage, bbox);
            if (!regionResults.isEmpty()) {
                results.put(i, regionResults);
                log.info("Found codes in bbox {} ({}): {}", i, bbox, regionResults.keySet());
            }
        }
        
        log.info("Completed detection in {} regions, found codes in {} regions", 
                bboxes.size(), results.size());
        return results;
    }

    /**
     * 根据中心点和大小创建边界框
     */
    public static BoundingBox createBBoxFromCenter(int centerX, int centerY, int width, int height) {
        // Integer division rounds down for positive sizes. For example, centre 100 with width 51
        // gives x=75, so the box spans 75 to 126.
        int x = centerX - width / 2;
        int y = centerY - height / 2;
        return new BoundingBox(x, y, width, height);
    }

    /**
     * 根据两个点创建边界框
     */
    public static BoundingBox createBBoxFromPoints(int x1, int y1, int x2, int y2) {
        // Corners may come in any order. For example, (50,20) and (10,60) give x=10, y=20 and
        // 40x40. Equal x or y values give a zero-size box, which isValidForImage and cropping
        // reject.
        int x = Math.min(x1, x2);
        int y = Math.min(y1, y2);
        int width = Math.abs(x2 - x1);
        int height = Math.abs(y2 - y1);
        return new BoundingBox(x, y, width, height);
    }

    /**
     * 创建网格化的边界框列表，用于滑动窗口检测
     */
    public static List<BoundingBox> createGridBBoxes(int imageWidth, int imageHeight, 
                                                     int gridCols, int gridRows, 
                                                     double overlap) {
        List<BoundingBox> bboxes = new ArrayList<>();
        
        // Each cell measures stepX by stepY. Each window grows by the overlap fraction and is
        // shifted left and up by half the growth, so it stays centred on its cell.
        double stepX = (double) imageWidth / gridCols;
        double stepY = (double) imageHeight / gridRows;
        double bboxWidth = stepX * (1 + overlap);
        double bboxHeight = stepY * (1 + overlap);
        
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                // Worked example: a 300x200 image with 3 columns, 2 rows and overlap 0.2 gives a
                // step of 100 and a window of 120. The first column starts at -10 and clamps to 0
                // with width 120, the last starts at 190 with width 110, and row 1 starts at 90
                // with height 110.
                int x = (int) (col * stepX - (bboxWidth - stepX) / 2);
                int y = (int) (row * stepY - (bboxHeight - stepY) / 2);
                
                BoundingBox bbox = new BoundingBox(x, y, (int) bboxWidth, (int) bboxHeight)
                        .clampToImage(imageWidth, imageHeight);
                
                // A window whose size truncates to 0, for instance when the cell is under one
                // pixel, stays empty after clamping and is dropped.
                if (bbox.getWidth() > 0 && bbox.getHeight() > 0) {
                    bboxes.add(bbox);
                }
            }
        }
        
        return bboxes;
    }
}
