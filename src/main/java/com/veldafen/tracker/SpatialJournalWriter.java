/*
 * Appends journal rows to a Writer, one line per call, flushing after each. It rejects any
 * elapsedNs lower than the last accepted one and counts rows and UTF-8 bytes. After a write fails
 * or close runs, every append returns false.
 */
package com.veldafen.tracker;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

final class SpatialJournalWriter {
    private final Writer output;
    private long lastElapsedNs = -1, bytes;
    private int rows;
    private boolean failed;

    SpatialJournalWriter(Writer output) { this.output = output; }

    synchronized boolean append(String line, long elapsedNs) {
        if (failed || elapsedNs < lastElapsedNs) return false;
        try {
            output.write(line + "\n");
            output.flush();
            lastElapsedNs = elapsedNs;
            // Counts encoded bytes, not characters, so a row containing "é" adds 3 bytes with its
            // newline.
            bytes += (line + "\n").getBytes(StandardCharsets.UTF_8).length;
            rows++;
            return true;
        } catch (IOException e) {
            failed = true;
            return false;
        }
    }

    synchronized void close() throws IOException {
        failed = true;
        output.close();
    }

    synchronized long bytes() { return bytes; }
    synchronized int rows() { return rows; }
}
