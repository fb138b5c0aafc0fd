// Stand-in for the operator's MRZ reading service (part of the operator's backend, which
// cannot be had here). The image goes to Debian's tesseract OCR, limited to the MRZ alphabet;
// the MRZ lines are then found and parsed: passports (TD3, 2 lines of 44) and ID cards (TD1,
// 3 lines of 30), with letters and digits mended by position and every check digit verified.
package stubs;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

class MrzReader {

    /** What was read: the MRZ lines and the holder's details. */
    static class Mrz {
        final List<String> lines = new ArrayList<>();
        final Map<String, String> data = new LinkedHashMap<>();
    }

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<";

    /** Reads the MRZ from an encoded image; null when none is found. */
    static Mrz read(byte[] imageBytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (image == null) {
            return null;
        }
        // Tesseract reads these letters best about 30 pixels high: try the image at two widths,
        // its lower half first (the MRZ sits at the foot of a data page), then the whole.
        for (int width : new int[]{1000, 1600}) {
            BufferedImage grey = toGrey(image, width / (double) image.getWidth());
            int height = grey.getHeight();
            Mrz mrz = parse(ocr(grey.getSubimage(0, height / 2, width, height - height / 2), "6"));
            if (mrz == null) {
                mrz = parse(ocr(grey, "11"));
            }
            if (mrz != null) {
                return mrz;
            }
        }
        return null;
    }

    private static BufferedImage toGrey(BufferedImage source, double factor) {
        BufferedImage grey = new BufferedImage((int) Math.round(source.getWidth() * factor),
                (int) Math.round(source.getHeight() * factor), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        Image scaled = factor < 1 ? source.getScaledInstance(grey.getWidth(), grey.getHeight(),
                Image.SCALE_AREA_AVERAGING) : source;
        g.drawImage(scaled, 0, 0, grey.getWidth(), grey.getHeight(), null);
        g.dispose();
        return grey;
    }

    private static String ocr(BufferedImage image, String psm) throws IOException {
        File file = File.createTempFile("mrz", ".png");
        try {
            ImageIO.write(image, "png", file);
            ProcessBuilder builder = new ProcessBuilder("tesseract", file.getPath(), "stdout",
                    "-l", "eng", "--psm", psm, "-c", "tessedit_char_whitelist=" + ALPHABET)
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // One thread: several threads make tesseract slower on images this small.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String text;
            try (InputStream out = process.getInputStream()) {
                text = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            }
            process.waitFor(60, TimeUnit.SECONDS);
            return text;
        } catch (InterruptedException e) {
            throw new IOException("tesseract interrupted");
        } finally {
            file.delete();
        }
    }

    /**
     * Finds the MRZ lines in OCR text and parses them; null when no valid MRZ is there. The line
     * with the dates must come out whole; the others may have lost trailing fillers (OCR tends to
     * merge a long run of them), which are put back.
     */
    static Mrz parse(String text) {
        List<String> lines = new ArrayList<>();
        for (String raw : text.split("\n")) {
            String line = raw.toUpperCase().replaceAll("[^A-Z0-9<]", "");
            if (line.length() >= 5) {
                lines.add(line);
            }
        }
        for (int i = 1; i < lines.size(); i++) {
            String before = lines.get(i - 1);
            String line = lines.get(i);
            if (near(line, 44) && before.length() <= 46) {
                Mrz mrz = parseTd3(padEnd(before, 44), fit(line, 44));
                if (mrz != null) {
                    return mrz;
                }
            }
            if (near(line, 30) && i + 1 < lines.size() && before.length() >= 15
                    && before.length() <= 32 && lines.get(i + 1).length() <= 32) {
                Mrz mrz = parseTd1(padEnd(before, 30), fit(line, 30), padEnd(lines.get(i + 1), 30));
                if (mrz != null) {
                    return mrz;
                }
            }
        }
        return null;
    }

    private static boolean near(String line, int length) {
        return Math.abs(line.length() - length) <= 2;
    }

    private static String padEnd(String line, int length) {
        StringBuilder b = new StringBuilder(line);
        while (b.length() < length) {
            b.append('<');
        }
        return fit(b.toString(), length);
    }

    /** Brings a line to its length by adding or dropping fillers in its longest filler run. */
    private static String fit(String line, int length) {
        StringBuilder b = new StringBuilder(line);
        while (b.length() != length) {
            int bestStart = -1;
            int bestLength = 0;
            for (int i = 0; i < b.length(); ) {
                int j = i;
                while (j < b.length() && b.charAt(j) == '<') {
                    j++;
                }
                if (j - i > bestLength) {
                    bestStart = i;
                    bestLength = j - i;
                }
                i = Math.max(j, i + 1);
            }
            if (b.length() > length) {
                b.deleteCharAt(bestStart >= 0 ? bestStart : b.length() - 1);
            } else {
                b.insert(bestStart >= 0 ? bestStart : b.length(), '<');
            }
        }
        return b.toString();
    }

    // TD3 (passport): line 1 type, state, names; line 2 number, nationality, dates, sex,
    // personal number and the composite check digit.
    private static Mrz parseTd3(String l1, String l2) {
        l1 = letters(l1);
        if (l1.charAt(0) != 'P') {
            return null;
        }
        l2 = number(l2.substring(0, 9), digits(l2.substring(9, 10))) + letters(l2.substring(10, 13))
                + digits(l2.substring(13, 20)) + l2.charAt(20) + digits(l2.substring(21, 28))
                + l2.substring(28, 42) + digits(l2.substring(42));
        if (!check(l2, 0, 9) || !check(l2, 13, 19) || !check(l2, 21, 27) || !check(l2, 28, 42)
                || !check(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43), 0, 39,
                l2.charAt(43))) {
            return null;
        }
        return result(names(l1.substring(5)), l2.substring(0, 9), l2.substring(13, 19),
                l2.substring(21, 27), l2.charAt(20), l1, l2);
    }

    // TD1 (ID card): line 1 type, state, number; line 2 dates, sex, nationality and the
    // composite check digit; line 3 names.
    private static Mrz parseTd1(String l1, String l2, String l3) {
        l1 = letters(l1.substring(0, 5))
                + number(l1.substring(5, 14), digits(l1.substring(14, 15))) + l1.substring(15);
        l2 = digits(l2.substring(0, 7)) + l2.charAt(7) + digits(l2.substring(8, 15))
                + letters(l2.substring(15, 18)) + l2.substring(18, 29) + digits(l2.substring(29));
        l3 = letters(l3);
        if ("ACI".indexOf(l1.charAt(0)) < 0) {
            return null;
        }
        String composite = l1.substring(5) + l2.substring(0, 7) + l2.substring(8, 15)
                + l2.substring(18, 29);
        if (!check(l1, 5, 14) || !check(l2, 0, 6) || !check(l2, 8, 14)
                || !check(composite, 0, composite.length(), l2.charAt(29))) {
            return null;
        }
        return result(names(l3), l1.substring(5, 14), l2.substring(0, 6), l2.substring(8, 14),
                l2.charAt(7), l1, l2, l3);
    }

    private static Mrz result(String[] names, String number, String birth, String expiry, char sex,
                              String... lines) {
        Mrz mrz = new Mrz();
        for (String line : lines) {
            mrz.lines.add(line);
        }
        mrz.data.put("firstName", names[1]);
        mrz.data.put("lastName", names[0]);
        mrz.data.put("documentNumber", number.replace("<", ""));
        mrz.data.put("birthDate", birth);
        mrz.data.put("expirationDate", expiry);
        mrz.data.put("sex", sex == '<' ? "X" : String.valueOf(sex));
        return mrz;
    }

    /** Surname and given names: "DOE<<JOHN<PAUL<<<" gives {"DOE", "JOHN PAUL"}. */
    private static String[] names(String field) {
        String trimmed = field.replaceAll("<+$", "");
        int split = trimmed.indexOf("<<");
        String surname = split < 0 ? trimmed : trimmed.substring(0, split);
        String given = split < 0 ? "" : trimmed.substring(split + 2);
        return new String[]{surname.replace('<', ' ').trim(), given.replace('<', ' ').trim()};
    }

    private static boolean check(String s, int from, int to) {
        return check(s, from, to, s.charAt(to));
    }

    /** ICAO 9303 check digit over s[from, to), weights 7, 3, 1; a filler counts as 0. */
    private static boolean check(String s, int from, int to, char digit) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int value = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
            sum += value * weights[(i - from) % 3];
        }
        return (digit == '<' ? 0 : digit - '0') == sum % 10;
    }

    /**
     * A document number (letters and digits) with its check digit. When the check fails, the
     * look-alikes in it (0/O, 1/I, 2/Z, 5/S, 8/B) are swapped until one variant passes it.
     */
    private static String number(String field, String digit) {
        List<String> variants = new ArrayList<>();
        variants.add(field);
        String pairs = "0O1I2Z5S8B";
        for (int i = 0; i < field.length() && variants.size() < 256; i++) {
            int k = pairs.indexOf(field.charAt(i));
            for (int v = variants.size() - 1; k >= 0 && v >= 0; v--) {
                StringBuilder other = new StringBuilder(variants.get(v));
                other.setCharAt(i, pairs.charAt(k ^ 1));
                variants.add(other.toString());
            }
        }
        for (String variant : variants) {
            if (check(variant + digit, 0, 9)) {
                return variant + digit;
            }
        }
        return field + digit;
    }

    /** Where only digits may stand: letters that look like digits become those digits. */
    private static String digits(String s) {
        return map(s, "OQDIZSBGLT", "0001258617");
    }

    /** Where only letters may stand: digits that look like letters become those letters. */
    private static String letters(String s) {
        return map(s, "01258", "OIZSB");
    }

    private static String map(String s, String from, String to) {
        StringBuilder b = new StringBuilder(s);
        for (int i = 0; i < b.length(); i++) {
            int k = from.indexOf(b.charAt(i));
            if (k >= 0) {
                b.setCharAt(i, to.charAt(k));
            }
        }
        return b.toString();
    }
}
