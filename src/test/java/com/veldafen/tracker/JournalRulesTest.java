/*
 * Checks the journal and screen rules that need no running app. Enclosed runs two groups. Pure
 * calls SpatialBarcode and PersonalScreenPolicy directly with explicit millisecond times. Json
 * runs under Robolectric against journal files in a temporary folder, testing sealing by
 * SpatialJournalRecovery, automatic eligibility, and how SpatialOuting resumes or restarts an
 * outing from the cursor it keeps beside those files. Json builds its headers with
 * AppJobsTest.start, so both test classes share one row format.
 */
package com.veldafen.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(Enclosed.class)
public class JournalRulesTest {
    public static class Pure {
        @Test
        public void barcodesCanonicalFormsAndCheckDigits() {
            // Spaces and hyphens are dropped, and a 12-digit UPC-A comes back as 13 digits with a
            // leading zero.
            assertEquals("0036000291452", SpatialBarcode.canonical("0 36000-29145 2"));
            // A 14-digit code with a leading zero is trimmed to 13.
            assertEquals("4006381333931", SpatialBarcode.canonical("04006381333931"));
            assertEquals("96385074", SpatialBarcode.canonical("96385074"));
            // The same digits as the line above with the last one off by one, so the check digit
            // fails.
            assertNull(SpatialBarcode.canonical("4006381333932"));
            assertNull(SpatialBarcode.canonical("14006381333931"));
            // All zeros pass the check-digit sum yet are still refused.
            assertNull(SpatialBarcode.canonical("00000000"));
            // Seven digits are too short for any accepted length.
            assertNull(SpatialBarcode.canonical("4006381"));
            assertNull(SpatialBarcode.canonical(null));
            // By the GS1 mod-10 rule, 3×(0+6+0+2+1+5) + (3+0+0+9+4) = 58, and the final 2 brings
            // the total to 60. A letter among the digits fails.
            assertTrue(SpatialBarcode.validCheckDigit("036000291452"));
            assertFalse(SpatialBarcode.validCheckDigit("0360002914a2"));
        }

        @Test
        public void upcEExpandsOnlyWhenMarked() {
            // With true, the 8 digits are read as UPC-E. The number system is 0 and the body
            // 123452 ends in 2, so the maker part is 12200 and the item part 00345. That gives 0
            // 12200 00345 3, padded to 13 digits.
            assertEquals("0012200003453", SpatialBarcode.canonical("01234523", true));
            // A body ending in 3 keeps three maker digits: 12300 and 00045.
            assertEquals("0012300000451", SpatialBarcode.canonical("01234531", true));
            // Number system 1 with a body ending in 4 gives maker 12340 and item 00005.
            assertEquals("0112340000050", SpatialBarcode.canonical("11234540", true));
            // A body ending in 5 to 9 keeps five maker digits and moves the last digit into the
            // item: 12345 and 00007.
            assertEquals("0012345000072", SpatialBarcode.canonical("01234572", true));
            // Unmarked, the same digits are read as an EAN-8 whose check digit fails.
            assertNull(SpatialBarcode.canonical("01234523", false));
            // A code starting with 9 keeps its EAN-8 reading even when marked.
            assertEquals("96385074", SpatialBarcode.canonical("96385074", true));
        }

        @Test
        public void personalScreenBlacksAfterIdleAndInputWhileLitOnly() {
            PersonalScreenPolicy policy = new PersonalScreenPolicy();
            // While disabled, the policy never blacks out.
            assertFalse(policy.black(100_000));
            policy.configure(true, 1_000);
            // Enabled at 1,000 ms, the screen would black out at 6,000, so 3,000 ms remain at
            // 3,000.
            assertEquals(3_000, policy.remaining(3_000));
            // Input while lit returns false and restarts the clock, which moves blackout to 8,000.
            assertFalse(policy.input(3_000));
            assertFalse(policy.black(7_999));
            assertTrue(policy.black(8_000));
            // Input while black returns true and leaves the screen black.
            assertTrue(policy.input(9_000));
            assertTrue(policy.black(9_000));
            policy.configure(false, 9_000);
            assertFalse(policy.black(20_000));
        }

        @Test
        public void personalScreenDoubleTapWakesButSlowFarLongOrMovedTapsDoNot() {
            PersonalScreenPolicy policy = new PersonalScreenPolicy();
            policy.configure(true, 0);
            // Each helper tap begins at the given time and lifts hold ms later. This first tap
            // alone only arms a double tap.
            assertFalse(tap(policy, 10_000, 10, 50));
            // This tap lifts 400 ms after the first one lifted, too slow to pair with it.
            assertFalse(tap(policy, 10_400, 10, 50));
            // Quick again, but 80 px to the right of the previous tap, too far to pair.
            assertFalse(tap(policy, 10_500, 90, 50));
            // A 600 ms hold is too long to count as a tap.
            assertFalse(tap(policy, 10_600, 90, 600));
            assertFalse(tap(policy, 11_300, 90, 50));
            // A tap that moveTap shifts 30 px fails, and afterwards the tap at 11,500 does not
            // pair with the one at 11,300.
            policy.beginTap(11_400, 90, 10);
            policy.moveTap(120, 10, 8);
            assertFalse(policy.finishTap(11_450, 90, 10, 500, 300, 8, 32));
            assertFalse(tap(policy, 11_500, 90, 50));
            // A quick tap 10 px from the previous one wakes the screen.
            assertTrue(tap(policy, 11_600, 100, 50));
            assertFalse(policy.black(11_700));
            // Once the screen is lit, a further tap no longer wakes anything and returns false.
            assertFalse(tap(policy, 11_700, 100, 50));
        }

        static boolean tap(PersonalScreenPolicy policy, long at, float x, long hold) {
            policy.beginTap(at, x, 10);
            // Every tap passes the same six trailing arguments to finishTap, so only time,
            // position and hold vary between cases.
            return policy.finishTap(at + hold, x, 10, 500, 300, 8, 32);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Json {
        static final String T = "2026-01-01T00:01:00.000Z";
        static final String ID = "11111111-1111-4111-8111-111111111111", OWNER = "0123456789abcdef0123456789abcdef";
        @Rule public TemporaryFolder temp = new TemporaryFolder();

        /**
         * Writes a header of version v followed by the rows into temp/spatial-mapping. The header
         * carries captureStartNs 5,000,000,000, a visit id, chunk 2 and reference generation 3,
         * which the resume tests count on.
         */
        File journal(int v, String... rows) throws Exception {
            File file = new File(temp.getRoot(), "spatial-mapping/" + ID + ".jsonl");
            file.getParentFile().mkdirs();
            String start = AppJobsTest.start(v, ID, ",\"captureStartNs\":5000000000,\"visitId\":\"visit\",\"chunkSeq\":2,\"referenceGeneration\":3");
            Files.write(file.toPath(), (start + "\n" + String.join("\n", rows) + "\n").getBytes(UTF_8));
            return file;
        }

        static String row(String type, long ns, String more) { return AppJobsTest.row(type, ID, ns, more); }

        static JSONObject last(File file) throws Exception {
            String[] lines = AppJobsTest.text(file).split("\n");
            return new JSONObject(lines[lines.length - 1]);
        }

        @Test
        public void sealCountsRowsAndAppendsInterruptedMarker() throws Exception {
            // Only the track, barcode and capture_link rows among these show up in the asserted
            // counts.
            File file = journal(6, row("track", 1, ",\"seq\":1"), row("reference", 1, ""), row("barcode", 2, ",\"seq\":1"),
                    row("capture_link", 2, ""), row("gap", 3, ""), row("plane", 3, ""), row("landmark", 3, ""),
                    row("health", 3, ""), row("error", 3, ""), row("camera_config", 3, ""), row("track", 4, ",\"seq\":2"));
            assertTrue(SpatialJournalRecovery.seal(file, T));
            JSONObject marker = last(file);
            assertEquals("session_end", marker.getString("type"));
            assertEquals("interrupted", marker.getString("reason"));
            // The marker takes its elapsedNs from the last row, the second track at 4.
            assertEquals(4, marker.getLong("elapsedNs"));
            assertEquals(2, marker.getInt("trackPoints"));
            assertEquals(1, marker.getInt("barcodes"));
            assertEquals(1, marker.getInt("linkedCaptures"));
            // This v6 header gets neither captureEndNs nor an outing cursor, unlike the v7
            // journals below.
            assertFalse(marker.has("captureEndNs"));
            assertFalse(SpatialOuting.cursor(file.getParentFile()).exists());
            assertTrue(SpatialJournalRecovery.completed(file));
            // A second seal finds the journal completed and writes nothing.
            assertFalse(SpatialJournalRecovery.seal(file, T));
        }

        @Test
        public void sealRefusesJournalsItCannotTrust() throws Exception {
            // Each case is refused: a lone reference row, a track starting at seq 2, elapsedNs
            // going backwards, an unknown row type, a foreign session id, and a blank line.
            String[][] refused = {{row("reference", 1, "")}, {row("track", 1, ",\"seq\":2")},
                    {row("track", 2, ",\"seq\":1"), row("track", 1, ",\"seq\":2")}, {row("drawing", 1, "")},
                    {AppJobsTest.row("track", "x", 1, ",\"seq\":1")}, {"", row("track", 1, ",\"seq\":1")}};
            for (String[] rows : refused) {
                File file = journal(5, rows);
                long size = file.length();
                assertFalse(rows[0], SpatialJournalRecovery.seal(file, T));
                // A refusal appends nothing, and the size check proves the file is untouched.
                assertEquals(size, file.length());
            }
            // A v4 header with no rows is not sealed, and a bare v5 header does not count as
            // completed.
            assertFalse(SpatialJournalRecovery.seal(journal(4), T));
            assertFalse(SpatialJournalRecovery.completed(journal(5)));
        }

        @Test
        public void interruptedLearningJournalIsSealedEligibleAndItsOutingResumes() throws Exception {
            File file = journal(7, row("track", 2_000_000_000L, ",\"seq\":1"));
            // Before sealing, an unfinished learning journal is not eligible.
            assertFalse(SpatialJournalRecovery.autoEligible(file, OWNER));
            assertTrue(SpatialJournalRecovery.seal(file, "2026-01-01T00:00:04.000Z"));
            // 5,000,000,000 from the header plus 2,000,000,000 from the last track.
            assertEquals(7_000_000_000L, last(file).getLong("captureEndNs"));
            assertTrue(SpatialJournalRecovery.autoEligible(file, OWNER));
            // Resuming 9 s after the base instant, with the capture clock at 10 s, continues the
            // outing. Chunk 2 becomes 3 and generation 3 becomes 4, linked to the sealed journal.
            SpatialOuting outing = resume(OWNER, null, 10_000_000_000L, 9_000);
            assertEquals("visit", outing.visitId);
            assertEquals(3, outing.chunkSeq);
            assertEquals(4, outing.generation);
            assertEquals(ID, outing.predecessorId);
            assertEquals("app_restart", outing.breakReason);
        }

        /**
         * Resolves against the same directory as journal, with null as the third argument; the
         * wall time is a fixed base instant plus afterStartMs.
         */
        SpatialOuting resume(String owner, String store, long captureStartNs, long afterStartMs) {
            return SpatialOuting.resume(new File(temp.getRoot(), "spatial-mapping"), owner, null, store, captureStartNs,
                    1_767_225_600_000L + afterStartMs);
        }

        @Test
        public void outingStartsFreshForAnotherContextOrOutsideItsWindow() throws Exception {
            // Each call below changes one input from the resume that succeeds in the previous
            // test, and each starts a new outing with chunkSeq 0.
            File file = journal(7, row("track", 2_000_000_000L, ",\"seq\":1"));
            assertTrue(SpatialJournalRecovery.seal(file, "2026-01-01T00:00:04.000Z"));
            // First another owner, then a store that the sealed journal did not have.
            assertEquals(0, resume(OWNER.replace('0', '1'), null, 10_000_000_000L, 9_000).chunkSeq);
            assertEquals(0, resume(OWNER, "store", 10_000_000_000L, 9_000).chunkSeq);
            // The capture clock reads 4 s, earlier than the recorded end at 7 s.
            assertEquals(0, resume(OWNER, null, 4_000_000_000L, 3_000).chunkSeq);
            // The capture clock reads 1,900 s and the wall clock 1,895 s on, both well past half
            // an hour.
            assertEquals(0, resume(OWNER, null, 1_900_000_000_000L, 1_895_000).chunkSeq);
            // The wall clock is 90 s on while the capture clock reads only 10 s.
            assertEquals(0, resume(OWNER, null, 10_000_000_000L, 90_000).chunkSeq);
        }

        @Test
        public void rememberKeepsALaterCursor() throws Exception {
            File dir = journal(7).getParentFile();
            // The same header with startedAt moved ten minutes later.
            JSONObject later = new JSONObject(AppJobsTest.start(7, "later", "").replace("00:00:00", "00:10:00"));
            SpatialOuting.remember(dir, later, "user_stop", 1, "2026-01-01T00:20:00Z");
            // A cursor from an earlier-started session does not replace the later one.
            SpatialOuting.remember(dir, new JSONObject(AppJobsTest.start(7, ID, "")), "interrupted", 2, "2026-01-01T00:30:00Z");
            JSONObject cursor = new JSONObject(AppJobsTest.text(SpatialOuting.cursor(dir)));
            assertEquals("later", cursor.getString("sessionId"));
            // An equal start time does replace it, and the new end value is stored.
            SpatialOuting.remember(dir, later.put("sessionId", "same"), "interrupted", 3, "2026-01-01T00:40:00Z");
            cursor = new JSONObject(AppJobsTest.text(SpatialOuting.cursor(dir)));
            assertEquals("same", cursor.getString("sessionId"));
            assertEquals(3, cursor.getLong("captureEndNs"));
        }

        @Test
        public void autoEligibleNeedsCompletionAndOwnerForV5ToV7() throws Exception {
            File v3 = journal(3, AppJobsTest.end(ID));
            // v3 journals qualify with no owner at all.
            assertTrue(SpatialJournalRecovery.autoEligible(v3, null));
            File v5 = journal(5, AppJobsTest.end(ID));
            assertTrue(SpatialJournalRecovery.autoEligible(v5, OWNER));
            // From v5 on, the owner must match exactly, case included, and a null owner fails.
            assertFalse(SpatialJournalRecovery.autoEligible(v5, OWNER.toUpperCase()));
            assertFalse(SpatialJournalRecovery.autoEligible(v5, null));
            // v8 is outside the accepted range, and an unfinished v3 journal fails.
            assertFalse(SpatialJournalRecovery.autoEligible(journal(8, AppJobsTest.end(ID)), OWNER));
            assertFalse(SpatialJournalRecovery.autoEligible(journal(3), OWNER));
        }
    }
}
