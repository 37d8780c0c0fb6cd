package cmd.support.app.update;

/** Compares dotted versions part by part, as numbers. */
public final class AppVersion {

    private AppVersion() {
    }

    /**
     * True when {@code candidate} is newer than {@code installed}: "2026.07.1" is newer than
     * "1.0.0-SNAPSHOT", "1.10" than "1.9". Equal, blank or unreadable is not newer.
     */
    public static boolean isNewer(String candidate, String installed) {
        long[] a = parse(candidate);
        long[] b = parse(installed);
        if (a == null || b == null) {
            return false;
        }
        // A missing trailing part counts as 0, so "1.0.0" equals "1.0" and is not newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The leading number of each dotted part ("0-SNAPSHOT" reads as 0); null when unreadable. */
    private static long[] parse(String version) {
        if (version == null || version.isBlank()) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Keeps only the leading digits: "0-SNAPSHOT" gives "0", "latest" gives "" and so the
            // whole version is unreadable.
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            // Any 18-digit number fits in a long; more digits could overflow, so they count as
            // unreadable.
            if (digits.isEmpty() || digits.length() > 18) {
                return null;
            }
            numbers[i] = Long.parseLong(digits);
        }
        return numbers;
    }
}
