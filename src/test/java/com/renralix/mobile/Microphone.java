/*
 * The host's microphone under Robolectric: the speech last played (16 kHz mono s16le) runs at
 * real-time pace whether or not anything records; AudioRecord reads what is playing as it reads,
 * then silence, and whatever no recording read is gone. Speech is made at run time with flite's
 * kal16 voice and resampled by sox.
 */
package com.renralix.mobile;

import java.io.File;
import java.nio.file.Files;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

final class Microphone {
  private static byte[] pcm = new byte[0];
  private static long position;
  /** Speech and recordings begin on whole blocks, so a phrase reaches the recognizer alike each run. */
  private static final long BLOCK = 4096;
  private static long startsAt;
  private static AudioRecord recording;

  private Microphone() {}

  static void install() {
    play(new byte[0]);
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        return read(record, data, offset, size);
      }
    });
  }

  /** A recording hears from its first read on, all of it, at real-time pace. */
  private static int read(AudioRecord record, byte[] data, int offset, int size) {
    long start;
    synchronized (Microphone.class) {
      start = record == recording ? position : (clock() - size) / BLOCK * BLOCK;
      recording = record;
    }
    try {
      Thread.sleep(Math.max(0, (start + size - clock()) / 32));
    } catch (InterruptedException stopped) {
      return 0;
    }
    synchronized (Microphone.class) {
      for (int i = 0; i < size; i++) {
        long at = start + i - startsAt;
        data[offset + i] = at >= 0 && at < pcm.length ? pcm[(int) at] : 0;
      }
      position = start + size;
    }
    return size;
  }

  static synchronized void play(byte[] speech) {
    pcm = speech;
    startsAt = (clock() / BLOCK + 1) * BLOCK;
  }

  /** The microphone's timeline in bytes: speech runs at real-time pace, read or not. */
  private static long clock() {
    return System.currentTimeMillis() * 32;
  }

  static synchronized boolean playing() {
    return clock() < startsAt + pcm.length;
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
