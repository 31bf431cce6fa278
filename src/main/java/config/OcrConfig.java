/*
 * The whole OCR pipeline's settings: detection's, plus PaddleOCR's documented recognition
 * defaults (6 crops a batch, results under 0.5 dropped).
 */
package config;

import detection.DetectionConfig;

public class OcrConfig extends DetectionConfig {
    public int batchSize = 6;
    public float dropScore = 0.5f;
}
