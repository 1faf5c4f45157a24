/*
 * Single-slot handoff between accepting a scanned barcode and finishing it. accept() checks the
 * code with SpatialBarcode, records evidence for a sequence number, and stores a Capture under a
 * random token. complete() or cancel() with that token frees the slot, and complete() links the
 * evidence only when the sequence is positive. Every method that reads or changes the slot is
 * synchronized on the instance. Token-guarded methods do nothing for a stale token.
 */
package com.veldafen.tracker;

import java.util.UUID;

/*
 * Holds at most one accepted capture until it is completed or cancelled with its token.
 */
final class SpatialCaptureHandoff {
    enum Completion { INVALID, UNLINKED, LINKED }
    interface EvidenceWriter { int write() throws Exception; }
    interface LinkWriter { boolean write(int seq, String clientId) throws Exception; }

    static final class Capture {
        final String token = UUID.randomUUID().toString();
        final String barcode;
        final int barcodeSeq;
        /**
         * When false, pendingForDelivery() hides the capture until finishPreparation() runs.
         */
        boolean deliveryReady;
        /**
         * volatile lets a holder of the Capture read the photo outside the lock.
         */
        volatile String barcodePhoto;
        Capture(String barcode, int barcodeSeq) { this.barcode = barcode; this.barcodeSeq = barcodeSeq; }
    }
    private Capture pending;

    synchronized Capture pending() { return pending; }
    synchronized Capture pendingForDelivery() { return pending != null && pending.deliveryReady ? pending : null; }
    synchronized void finishPreparation(String token) { if (matches(token)) pending.deliveryReady = true; }
    synchronized void attachPhoto(String token, String barcodePhoto) { if (matches(token)) pending.barcodePhoto = barcodePhoto; }

    synchronized Capture accept(String barcode, EvidenceWriter writer) { return accept(barcode, writer, false); }
    // A failing evidence writer still accepts the capture, with sequence zero.
    synchronized Capture accept(String barcode, EvidenceWriter writer, boolean awaitPreparation) {
        // Rejects while a capture is pending. The raw barcode is stored, not its canonical form.
        if (pending != null || SpatialBarcode.canonical(barcode) == null) return null;
        int seq = 0;
        // A negative sequence is clamped to 0.
        try { if (writer != null) seq = Math.max(0, writer.write()); } catch (Exception ignored) {}
        pending = new Capture(barcode, seq);
        pending.deliveryReady = !awaitPreparation;
        return pending;
    }

    synchronized Completion complete(String token, String clientId, LinkWriter writer) {
        if (!matches(token)) return Completion.INVALID;
        boolean linked = false;
        // With sequence 0 no link is attempted; a writer exception gives UNLINKED, and the slot is
        // freed either way.
        if (pending.barcodeSeq > 0) try { linked = writer.write(pending.barcodeSeq, clientId); } catch (Exception ignored) {}
        pending.barcodePhoto = null; pending = null; return linked ? Completion.LINKED : Completion.UNLINKED;
    }

    synchronized boolean cancel(String token) {
        if (!matches(token)) return false; pending.barcodePhoto = null; pending = null; return true;
    }
    /**
     * A null token never matches, since equals(null) is false.
     */
    private boolean matches(String token) { return pending != null && pending.token.equals(token); }
    synchronized void clear() { if (pending != null) pending.barcodePhoto = null; pending = null; }
}
