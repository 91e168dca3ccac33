/*
 * Checks the static undo and redo history of AbstractCodeEditor: after three recorded texts, two
 * undos step back from C to A, two redos step forward to C again, and a redo past the newest text
 * returns null.
 */
package org.wellarel.pd4ml.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AbstractCodeEditorTest {

    @Test
    void redoRestoresWhatUndoReplaced() {
        AbstractCodeEditor.addToUndo(0, "A");
        AbstractCodeEditor.addToUndo(0, "B");
        AbstractCodeEditor.addToUndo(0, "C");

        assertEquals("B", AbstractCodeEditor.undo(0, "C"));
        assertEquals("A", AbstractCodeEditor.undo(0, "B"));
        assertEquals("B", AbstractCodeEditor.redo(0, "A"));
        assertEquals("C", AbstractCodeEditor.redo(0, "B"));
        assertNull(AbstractCodeEditor.redo(0, "C"));
    }
}
