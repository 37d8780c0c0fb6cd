package cmd.support.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The classpath-loaded application icon set, one PNG per common raster size,
 * read from /cmd/support/ui/icon/ and cached once decoded.
 *
 * <p>Reads fail soft throughout: a missing or unreadable icon returns null and
 * callers fall back to a drawn mark.
 */
public final class SupportIcons {

    /** The raster sizes the set ships. */
    private static final int[] SIZES = {16, 24, 32, 48, 64};

    /**
     * The %d is filled with a value from SIZES, so each size has its own file.
     */
    private static final String PATTERN = "/cmd/support/ui/icon/ishyiga-%d.png";

    /**
     * Concurrent because icon lookups may come from more than one thread. Only successful decodes
     * are cached, so missing sizes are read again on each call.
     */
    private static final Map<Integer, BufferedImage> CACHE = new ConcurrentHashMap<>();

    /** One complaint per run about an asset that is absent or unreadable: the
     * same line would otherwise be repeated for every size and every lookup. */
    private static volatile boolean complained;

    private SupportIcons() {
    }

    /**
     * Every size the set can honour, smallest first: what
     * Window.setIconImages takes, so each platform surface finds the size it wants.
     */
    public static List<Image> windowIcons() {
        List<Image> images = new ArrayList<Image>(SIZES.length);
        for (int size : SIZES) {
            BufferedImage image = at(size);
            if (image != null) {
                images.add(image);
            }
        }
        // Sizes that fail to load are left out, so the list may be shorter than SIZES or empty.
        return Collections.unmodifiableList(images);
    }

    /**
     * One size, or none.
     *
     * @param size the edge the caller wants, returned as-is rather than scaled
     * @return the decoded icon at that size, or null when the set lacks it
     */
    public static BufferedImage at(int size) {
        // Two threads may both miss and decode the same file; the second put just replaces the
        // first with an equal image.
        BufferedImage cached = CACHE.get(size);
        if (cached != null) {
            return cached;
        }
        String path = String.format(PATTERN, size);
        try (InputStream in = SupportIcons.class.getResourceAsStream(path)) {
            if (in == null) {
                complainOnce("not on the classpath: " + path);
                return null;
            }
            // ImageIO.read returns null when no reader knows the format, which is separate from an
            // I/O error.
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                complainOnce("unreadable: " + path);
                return null;
            }
            CACHE.put(size, image);
            return image;
        } catch (IOException | RuntimeException e) {
            // a corrupt or inaccessible asset must not break the caller
            complainOnce(path + " - " + e);
            return null;
        }
    }

    /** @param detail what went wrong, reported on the first failure only */
    private static void complainOnce(String detail) {
        if (complained) {
            return;
        }
        // The check and set are not atomic, so two racing threads may each print once.
        complained = true;
        System.err.println("support ui: application icon " + detail
                + " - falling back to the drawn mark");
    }
}
