/*
 * The model settings an OcrEngine is made with; the bundled models are fixed, so it holds none yet.
 */
package config;

public final class ModelConfig {}
