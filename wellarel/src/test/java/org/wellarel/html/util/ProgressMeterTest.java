/*
 * Feeds ProgressMeter per-document percent reports and checks the overall percent it passes on.
 * Each report reaches a listener that records "percent:note" in the shared seen list. One test
 * drives a real two-document render, and the rest call update and advance directly.
 */
package org.wellarel.html.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

class ProgressMeterTest {

    private final List<String> seen = new ArrayList<>();

    /**
     * The docs count tells the meter how many documents share the 0 to 100 range.
     */
    private ProgressMeter meter(int docs) {
        return new ProgressMeter((percent, note) -> seen.add(percent + ":" + note), docs);
    }

    @Test
    void renderOfTwoDocumentsReportsRisingPercent() throws Exception {
        PD4ML pd4ml = new PD4ML();
        List<Integer> percents = new ArrayList<>();
        pd4ml.monitorProgress((percent, note) -> {
            percents.add(percent);
            seen.add(percent + ":" + note);
        });
        pd4ml.render(new StringReader[] { new StringReader("<p>one</p>"),
                new StringReader("<p>two</p>") }, new ByteArrayOutputStream(), null);
        assertEquals("0:2 docs", seen.get(0));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i) >= percents.get(i - 1), seen.toString());
        }
        // the first document ends halfway
        assertTrue(seen.contains("45:2"), seen.toString());
    }

    @Test
    void percentRunsOverAllDocuments() {
        // the calls PD4ML makes for two documents of one page each
        ProgressMeter m = meter(2);
        m.update(0, "2 docs");
        m.update(10, null);
        m.update(30, null);
        m.update(50, null);
        m.update(80, "1");
        m.update(90, "2");
        m.update(10, null);
        m.update(50, null);
        m.update(80, "2");
        m.update(100, null);
        assertEquals(List.of("0:2 docs", "5:null", "15:null", "25:null", "40:1", "45:2",
                "55:null", "75:null", "90:2", "100:null"), seen);
    }

    @Test
    void announcedUnitsMoveOnlyTheNextStage() {
        ProgressMeter m = meter(1);
        m.update(30, null);
        // Four units split the 40 to 50 stage into steps of 2.5, shown rounded down as 42, 45, 47
        // and 50. The calls that would report 50:null again add no entry.
        m.advance(4);
        for (int i = 0; i < 6; i++) {
            m.update(40, null);
        }
        m.update(50, null);
        // the pages after the counted stage report their percent as is
        m.update(80, "1");
        m.update(80, "2");
        assertEquals(List.of("30:null", "40:null", "42:null", "45:null", "47:null", "50:null",
                "80:1", "80:2"), seen);
    }

    @Test
    void lastDocumentIsNeverPassed() {
        // With a single document a drop from 80 to 10 cannot start a next document, so 10 is
        // reported as is.
        ProgressMeter m = meter(1);
        m.update(80, null);
        m.update(10, null);
        assertEquals(List.of("80:null", "10:null"), seen);
    }
}
