package org.wellarel.html.util;

import org.wellarel.pd4ml.PD4ProgressListener;

/**
 * Turns the progress of the document in work into the progress of the whole render and passes
 * it to the listener.
 *
 * Each document reports its own percent (0 start, 10 and 30 parsing, 40 layout, 50 laid out, 80
 * pages, 90 finished, 100 all done). A percent below the last one means the next document has
 * started. advance(units) announces the work units of the stage that follows; every repeated
 * report of the same percent then counts one unit, moving the stage on by up to 10 percent.
 */
public class ProgressMeter {

    private PD4ProgressListener listener;
    private int documentCount;
    private int document = 0;
    private int lastPercent = 0;
    private int units = 0;
    private int unitsDone = 0;
    private boolean counting = false;
    private int lastReported = -1;

    public ProgressMeter(PD4ProgressListener listener, int docCount) {
        this.listener = listener;
        // At least 1, so the division in update() never divides by zero.
        this.documentCount = Math.max(1, docCount);
    }

    public int getDocumentCount() {
        return documentCount;
    }

    /**
     * Announces the number of work units the next stage takes.
     */
    public void advance(int units) {
        this.units = units;
        this.unitsDone = 0;
        this.counting = false;
    }

    /**
     * @param percent progress of the current document, 0 to 100
     * @param note    forwarded to the listener as is
     */
    public void update(int percent, String note) {
        int docPercent = percent;
        if (percent != lastPercent) {
            // The document index stops at the last document, so the total stays at or below 100.
            if (percent < lastPercent && document < documentCount - 1) {
                document++;
            }
            // the announced units belong to the first stage after advance() only
            if (counting) {
                // A stage that has already counted gives its units up at the next percent.
                units = 0;
            }
            counting = units > 0;
            unitsDone = 0;
        } else if (counting) {
            // Capped at units, so one stage adds at most 10 percent.
            unitsDone = Math.min(units, unitsDone + 1);
            // With 4 units, the third repeat of 40 gives 40 + 30 / 4 = 47.
            docPercent = percent + 10 * unitsDone / units;
        }
        lastPercent = percent;
        docPercent = Math.min(100, docPercent);
        // With 3 documents, document 1 at 50 gives (100 + 50) / 3 = 50.
        int total = (document * 100 + docPercent) / documentCount;
        // a repeated step without news is not passed on
        if (total == lastReported && note == null) {
            return;
        }
        lastReported = total;
        listener.progressUpdate(total, note);
    }
}
