package org.wellarel.pd4ml;

/**
 * Receives the progress of a render: see PD4ML.monitorProgress().
 */
public interface PD4ProgressListener {

    /**
     * @param percent overall progress over all documents of the render, 0 to 100
     * @param note    short note of the step (document or page number), or null
     */
    void progressUpdate(int percent, String note);
}
