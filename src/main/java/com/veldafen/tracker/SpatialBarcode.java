/*
 * Normalizes scanned barcode text to a verified retail number. Non-digits are stripped, and eight
 * digits may be expanded from UPC-E when the caller asks. Zero-padded and zero-stripped aliases
 * are then generated. The first alias that has a supported length, is not one repeated digit, and
 * has a correct check digit is returned, trying lengths in the order 13, 12, 8, 14. Returns null
 * when none qualifies.
 */
package com.veldafen.tracker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class SpatialBarcode {
    private SpatialBarcode() {}

    static String canonical(String raw) { return canonical(raw, false); }

    // UPC-A and EAN-13 have a common 13-digit identity; UPC-E must first be decompressed to the same form.
    static String canonical(String raw, boolean decompressUpcE) {
        if (raw == null) return null;
        String value = raw.replaceAll("[^0-9]", "");
        // Expand only when the caller marks the code as UPC-E; an EAN-8 also has eight digits.
        if (decompressUpcE && value.length() == 8) {
            String expanded = expandUpcE(value);
            if (expanded != null) value = expanded;
        }
        List<String> candidates = aliases(value);
        // A valid 12-digit UPC-A comes back as its 13-digit form with a leading 0, because weights
        // run from the right and a leading zero leaves the sum unchanged.
        for (int length : new int[] {13, 12, 8, 14}) for (String candidate : candidates)
            if (candidate.length() == length && valid(candidate)) return candidate;
        return null;
    }

    private static List<String> aliases(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>(); result.add(value);
        // A LinkedHashSet keeps insertion order and drops duplicates.
        if (value.length() == 12) { result.add("0" + value); result.add("00" + value); }
        else if (value.length() == 13) { if (value.startsWith("0")) result.add(value.substring(1)); result.add("0" + value); }
        else if (value.length() == 14) { if (value.startsWith("0")) result.add(value.substring(1)); if (value.startsWith("00")) result.add(value.substring(2)); }
        return new ArrayList<>(result);
    }
    private static boolean valid(String value) {
        int length = value.length();
        // allSame rejects strings such as all zeros, which would otherwise pass the check digit
        // with a sum of 0.
        return (length == 8 || length == 12 || length == 13 || length == 14) && !allSame(value) && validCheckDigit(value);
    }

    private static String expandUpcE(String payload) {
        // Eight-digit UPC-E uses number system 0 or 1.
        if (payload.length() != 8 || (payload.charAt(0) != '0' && payload.charAt(0) != '1')) return null;
        String system = payload.substring(0, 1), body = payload.substring(1, 7), check = payload.substring(7);
        // The sixth body digit selects the expansion rule. For example, 01234565 has body 123456
        // and ends in 6, so it expands to 0 + 1234500006 + 5 = 012345000065.
        switch (body.charAt(5)) {
            case '0': case '1': case '2': body = body.substring(0, 2) + body.charAt(5) + "0000" + body.substring(2, 5); break;
            case '3': body = body.substring(0, 3) + "00000" + body.substring(3, 5); break;
            case '4': body = body.substring(0, 4) + "00000" + body.charAt(4); break;
            default: body = body.substring(0, 5) + "0000" + body.charAt(5); break;
        }
        return system + body + check;
    }
    static boolean validCheckDigit(String code) {
        if (code == null || code.length() < 2 || !code.matches("[0-9]+")) return false;
        int sum = 0; boolean odd = true;
        // The last digit is the check; weights alternate 3, 1, ... leftwards from the digit before it.
        for (int i = code.length() - 2; i >= 0; i--) { sum += (code.charAt(i) - '0') * (odd ? 3 : 1); odd = !odd; }
        // A sum of 57 expects check digit 3; a sum of 60 expects 0.
        return (10 - sum % 10) % 10 == code.charAt(code.length() - 1) - '0';
    }
    private static boolean allSame(String value) {
        for (int i = 1; i < value.length(); i++) if (value.charAt(i) != value.charAt(0)) return false; return true;
    }
}
