/*
 * Builds immutable orbital element sets from either fixed-column two- or three-line text or a CSV
 * sheet with a header row; parseAny picks the path by whether the trimmed text begins with
 * OBJECT_NAME. Both paths catch runtime exceptions per entry, so a bad entry is skipped instead of
 * failing the whole feed, and the list may be shorter than the input or empty. Epochs end up as
 * UTC epoch milliseconds either way. The international designator is rebuilt as year-launch from
 * TLE columns, but copied from OBJECT_ID in CSV.
 */
package com.prirenor.starlinktracker.orbit;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Parsed Two-Line Element set (NORAD format), with the orbital elements and
 * epoch needed by the SGP4 propagator.
 */
public final class Tle {

    /**
     * The name is stored trimmed by both constructors.
     */
    public final String name;
    public final int noradId;
    /**
     * The designator is empty when the TLE launch-year columns are blank.
     */
    public final String intlDesignator;
    public final long epochMillis;        // UTC epoch of the element set
    public final double bstar;            // drag term, 1/earth-radii
    public final double inclinationDeg;
    public final double raanDeg;
    public final double eccentricity;
    public final double argPerigeeDeg;
    public final double meanAnomalyDeg;
    public final double meanMotionRevPerDay;

    /**
     * Used by the CSV path; values arrive already parsed and only the name is trimmed.
     */
    private Tle(String name, int noradId, String intlDesignator, long epochMillis, double bstar,
               double inclinationDeg, double raanDeg, double eccentricity,
               double argPerigeeDeg, double meanAnomalyDeg, double meanMotionRevPerDay) {
        this.name = name.trim();
        this.noradId = noradId;
        this.intlDesignator = intlDesignator;
        this.epochMillis = epochMillis;
        this.bstar = bstar;
        this.inclinationDeg = inclinationDeg;
        this.raanDeg = raanDeg;
        this.eccentricity = eccentricity;
        this.argPerigeeDeg = argPerigeeDeg;
        this.meanAnomalyDeg = meanAnomalyDeg;
        this.meanMotionRevPerDay = meanMotionRevPerDay;
    }

    /**
     * Uses zero-based substring ranges over the fixed TLE columns; any NumberFormatException or
     * StringIndexOutOfBoundsException propagates to tryAdd.
     */
    private Tle(String name, String l1, String l2) {
        this.name = name.trim();
        this.noradId = Integer.parseInt(l1.substring(2, 7).trim());

        String yy = l1.substring(9, 11).trim();
        String launch = l1.substring(11, 17).trim();
        String intlDesig = "";
        if (!yy.isEmpty()) {
            int yr = Integer.parseInt(yy);
            // Two-digit years pivot at 57: values 57..99 map into the 1900s and 00..56 into the
            // 2000s.
            yr = yr < 57 ? 2000 + yr : 1900 + yr;
            intlDesig = yr + "-" + launch;
        }
        this.intlDesignator = intlDesig;

        int ey = Integer.parseInt(l1.substring(18, 20).trim());
        ey = ey < 57 ? 2000 + ey : 1900 + ey;
        // The epoch day is one-based and fractional.
        double eDay = Double.parseDouble(l1.substring(20, 32).trim());

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, including milliseconds; otherwise the current time's
        // millisecond value would leak into the epoch.
        cal.clear();
        cal.set(ey, Calendar.JANUARY, 1, 0, 0, 0);
        // The start of the year in UTC plus (day - 1) days; day 1.5 is noon on 1 January.
        this.epochMillis = cal.getTimeInMillis() + Math.round((eDay - 1.0) * 86400000.0);

        this.bstar = parseExp(l1.substring(53, 61));

        this.inclinationDeg = Double.parseDouble(l2.substring(8, 16).trim());
        this.raanDeg = Double.parseDouble(l2.substring(17, 25).trim());
        // Eccentricity has an implied leading decimal point, so 0001234 becomes 0.0001234.
        this.eccentricity = Double.parseDouble("0." + l2.substring(26, 33).trim());
        this.argPerigeeDeg = Double.parseDouble(l2.substring(34, 42).trim());
        this.meanAnomalyDeg = Double.parseDouble(l2.substring(43, 51).trim());
        this.meanMotionRevPerDay = Double.parseDouble(l2.substring(52, 63).trim());
    }

    /**
     * Parse a TLE exponent field such as " 12345-3" meaning 0.12345e-3.
     */
    private static double parseExp(String s) {
        // The field uses an assumed-decimal mantissa followed by a signed exponent digit.
        String t = s.trim();
        if (t.isEmpty()) {
            return 0.0;
        }
        char sign = '+';
        // A leading sign belongs to the mantissa and is stripped before the exponent sign is
        // searched for.
        if (t.charAt(0) == '-' || t.charAt(0) == '+') {
            sign = t.charAt(0);
            t = t.substring(1);
        }
        // The exponent sign is the last + or - in the field; re > 0 excludes position 0. For
        // example, 12345-3 gives re = 5, mantissa 0.12345, exp -3, and value 1.2345e-4.
        int re = Math.max(t.lastIndexOf('-'), t.lastIndexOf('+'));
        double mantissa;
        int exp = 0;
        if (re > 0) {
            mantissa = Double.parseDouble("0." + t.substring(0, re));
            exp = Integer.parseInt(t.substring(re).replace("+", ""));
        } else {
            // With no exponent sign, the whole field is read as the mantissa.
            mantissa = Double.parseDouble("0." + t);
        }
        double value = mantissa * Math.pow(10, exp);
        return sign == '-' ? -value : value;
    }

    /**
     * Parse either a CSV sheet (header starting with OBJECT_NAME) or TLE text.
     * Returns an empty list if nothing valid.
     */
    public static List<Tle> parseAny(String text) {
        // Trimming first stops leading whitespace from hiding the CSV header.
        String trimmed = text.trim();
        if (trimmed.startsWith("OBJECT_NAME")) {
            return parseCsv(trimmed);
        }
        return parseAll(trimmed);
    }

    /**
     * Parse a GP CSV sheet (header row first) into a list of elements.
     * Fields with embedded commas are quoted; malformed rows are skipped.
     */
    public static List<Tle> parseCsv(String text) {
        List<Tle> out = new ArrayList<>();
        // Carriage returns are removed so CRLF input splits cleanly on newlines.
        String[] rows = text.replace("\r", "").split("\n");
        // At least a header and one row are needed.
        if (rows.length < 2) {
            return out;
        }
        List<String> header = splitCsv(rows[0]);
        Map<String, Integer> col = new HashMap<>();
        for (int i = 0; i < header.size(); i++) {
            // Header names are trimmed; if a name repeats, the later column index wins.
            col.put(header.get(i).trim(), i);
        }
        String[] required = {"OBJECT_NAME", "OBJECT_ID", "EPOCH", "MEAN_MOTION", "ECCENTRICITY",
                "INCLINATION", "RA_OF_ASC_NODE", "ARG_OF_PERICENTER", "MEAN_ANOMALY", "NORAD_CAT_ID", "BSTAR"};
        // If any required column is missing, the result is an empty list.
        for (String r : required) {
            if (!col.containsKey(r)) {
                return out;
            }
        }
        for (int i = 1; i < rows.length; i++) {
            // Only lines that are exactly empty are skipped; other bad rows fail inside the try.
            if (rows[i].isEmpty()) {
                continue;
            }
            try {
                List<String> f = splitCsv(rows[i]);
                // EPOCH is an ISO local date-time without an offset and is interpreted as UTC.
                LocalDateTime dt = LocalDateTime.parse(f.get(col.get("EPOCH")).trim());
                long epoch = dt.toInstant(ZoneOffset.UTC).toEpochMilli();
                // A row with too few fields throws IndexOutOfBoundsException, and a bad number
                // throws NumberFormatException; both are caught below.
                out.add(new Tle(
                        f.get(col.get("OBJECT_NAME")),
                        Integer.parseInt(f.get(col.get("NORAD_CAT_ID")).trim()),
                        f.get(col.get("OBJECT_ID")).trim(),
                        epoch,
                        Double.parseDouble(f.get(col.get("BSTAR")).trim()),
                        Double.parseDouble(f.get(col.get("INCLINATION")).trim()),
                        Double.parseDouble(f.get(col.get("RA_OF_ASC_NODE")).trim()),
                        Double.parseDouble(f.get(col.get("ECCENTRICITY")).trim()),
                        Double.parseDouble(f.get(col.get("ARG_OF_PERICENTER")).trim()),
                        Double.parseDouble(f.get(col.get("MEAN_ANOMALY")).trim()),
                        Double.parseDouble(f.get(col.get("MEAN_MOTION")).trim())
                ));
            } catch (RuntimeException ignore) {
                // skip malformed row
            }
        }
        return out;
    }

    /**
     * Split one CSV line into fields, honoring double-quoted fields and ""
     * escapes.
     */
    public static List<String> splitCsvPublic(String line) {
        // This exposes the package-private splitter unchanged.
        return splitCsv(line);
    }

    static List<String> splitCsv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes, a doubled quote produces one literal quote.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last field is always added, so a,b, yields three fields and an empty line yields one
        // empty field; an unclosed quote keeps the rest of the line as content.
        fields.add(cur.toString());
        return fields;
    }

    /**
     * Parse a block of text that may contain one or many TLE entries.
     * Lines that don't follow the "name / 1 / 2" or "1 / 2" pattern are skipped.
     *
     * @param text the TLE feed contents
     * @return list of parsed elements (possibly empty)
     */
    public static List<Tle> parseAll(String text) {
        List<Tle> result = new ArrayList<>();
        String[] lines = text.replace("\r", "").split("\n");
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            // A bare line-1/line-2 pair is checked first, so a line starting with "1 " is never
            // used as a name. The name is made from the catalog-number columns.
            if (line.startsWith("1 ") && i + 1 < lines.length && lines[i + 1].startsWith("2 ")) {
                tryAdd(result, "SAT " + line.substring(2, Math.min(7, line.length())).trim(), line, lines[i + 1]);
                i += 2;
            } else if (i + 2 < lines.length && lines[i + 1].startsWith("1 ") && lines[i + 2].startsWith("2 ")) {
                tryAdd(result, line, lines[i + 1], lines[i + 2]);
                i += 3;
            } else {
                // An unmatched line is skipped one at a time, so parsing resynchronizes on the
                // next line pair.
                i += 1;
            }
        }
        return result;
    }

    private static void tryAdd(List<Tle> result, String name, String l1, String l2) {
        try {
            if (l1.length() >= 63 && l2.length() >= 63) {
                result.add(new Tle(name, l1, l2));
            }
        } catch (RuntimeException ignore) {
            // skip malformed entries
        }
    }
}
