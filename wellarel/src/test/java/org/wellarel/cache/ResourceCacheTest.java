/*
 * Checks ResourceCache on local files: an image fetched by URL is cached and returned again as the
 * same object, a failed lookup stays failed even after the file appears, and a configured allowed
 * location limits which files can be read. The cache gets a cookie manager and optional
 * properties, its other arguments null or false.
 */
package org.wellarel.cache;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.html.doc.view.CachedImage;

class ResourceCacheTest {

    /**
     * A blank 6 x 4 PNG, enough for the image decoder to succeed.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static ResourceCache cache(Properties props) {
        return new ResourceCache(null, null, null, null, new CookieManager(), null, null, null, null, props, false, false);
    }

    @Test
    void fileImagesAreCachedAndMissingOnesRemembered(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a b.png");
        Files.write(file, png());
        ResourceCache rc = cache(null);
        // The URL has a "sub/.." detour and a raw space instead of %20, so the cache has to
        // normalise it to find the file.
        String url = dir.toUri() + "sub/../a b.png";
        url = url.replace("%20", " ");

        CachedImage first = rc.getImage(url, false);
        assertNotNull(first);
        assertSame(first, rc.getImage(url, false));

        String missing = dir.toUri() + "none.png";
        assertNull(rc.getImage(missing, false));
        Files.write(dir.resolve("none.png"), png());
        // The earlier miss is remembered: the newly written file is not picked up.
        assertNull(rc.getImage(missing, false));
    }

    @Test
    void resourcesOutsideTheAllowedLocationAreRejected(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("img"));
        Files.write(dir.resolve("img/x.png"), png());
        Files.write(dir.resolve("imgx.png"), png());
        Properties props = new Properties();
        // The trailing slash is stripped, so imgx.png shares the text prefix of the allowed
        // location yet must still be refused, as must a ../ path leaving it.
        props.setProperty("pd4ml.allowed.resource.location", dir.resolve("img").toUri().toString().replaceAll("/$", ""));
        ResourceCache rc = cache(props);

        assertNotNull(rc.getObject(dir.resolve("img/x.png").toUri().toString()));
        assertNull(rc.getObject(dir.resolve("imgx.png").toUri().toString()));
        assertNull(rc.getObject(dir.resolve("img").toUri() + "../imgx.png"));
    }
}
