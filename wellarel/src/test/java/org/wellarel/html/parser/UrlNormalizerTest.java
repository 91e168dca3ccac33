/*
 * Checks that UrlNormalizer.normalize resolves "." and ".." path segments, escapes spaces as %20
 * and leaves query strings and leading relative ".." segments untouched.
 */
package org.wellarel.html.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UrlNormalizerTest {

    @Test
    void dotSegmentsAreResolvedAndSpacesEscaped() {
        assertEquals("http://host/a/c/d.png", UrlNormalizer.normalize("http://host/a/b/../c/./d.png"));
        assertEquals("file:/img/x%20y.png", UrlNormalizer.normalize("file:/img/sub/../x y.png"));
        // A ".." directly under the host is dropped rather than climbing above it.
        assertEquals("http://host/x.png", UrlNormalizer.normalize("http://host/../x.png"));
        assertEquals("http://host/a/", UrlNormalizer.normalize("http://host/a/b/.."));
    }

    @Test
    void queryAndRelativeLeadingSegmentsStay() {
        assertEquals("http://host/a/p?u=../x/./y", UrlNormalizer.normalize("http://host/a/./p?u=../x/./y"));
        // The inner "css/.." pair cancels, but the leading ".." has nothing to resolve against and
        // stays.
        assertEquals("../img/x.png", UrlNormalizer.normalize("../css/../img/x.png"));
        assertEquals("./x.png", UrlNormalizer.normalize("./x.png"));
        assertEquals("java:/fonts/a.ttf", UrlNormalizer.normalize("java:/fonts/a.ttf"));
    }
}
