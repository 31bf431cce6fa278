/*
 * The host's microphone under Robolectric: AudioRecord reads, at real-time pace, the speech last
 * played (16 kHz mono s16le), then silence. Speech is made at run time with flite's kal16 voice
 * and resampled by sox.
 */
package com.renralix.mobile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

final class Microphone {
  private static byte[] pcm = new byte[0];
  private static int position;

  private Microphone() {}

  static void install() {
    play(new byte[0]);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(size / 32);
        } catch (InterruptedException stopped) {
          return 0;
        }
        synchronized (Microphone.class) {
          Arrays.fill(data, offset, offset + size, (byte) 0);
          int count = Math.max(0, Math.min(size, pcm.length - position));
          System.arraycopy(pcm, position, data, offset, count);
          position += count;
        }
        return size;
      }
    });
  }

  static synchronized void play(byte[] speech) {
    pcm = speech;
    position = 0;
  }

  static synchronized boolean playing() {
    return position < pcm.length;
  }

  /** Speaks the text into 16 kHz mono 16-bit little-endian PCM. */
  static byte[] speech(String text) throws Exception {
    File wav = File.createTempFile("speech", ".wav");
    File raw = File.createTempFile("speech", ".raw");
    try {
      run("flite", "-voice", "kal16", "-t", text, "-o", wav.getPath());
      run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", raw.getPath());
      return Files.readAllBytes(raw.toPath());
    } finally {
      wav.delete();
      raw.delete();
    }
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
  }
}
