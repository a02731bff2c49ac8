import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files from the jar's resources, by name without a leading slash.
 */
final class Resources {

    /**
     * Skips skip bytes, then reads up to count bytes (all that remain for -1). An absent resource
     * throws.
     */
    byte[] read(String name, int count, int skip) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        if (in == null) {
            throw new RuntimeException(new StringBuffer().append("no resource ").append(name).toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        byte[] data = out.toByteArray();
        int length = data.length - skip;
        if (count >= 0 && count < length) {
            length = count;
        }
        byte[] result = new byte[length];
        System.arraycopy(data, skip, result, 0, length);
        return result;
    }

    byte[] read(String name, int count) {
        return read(name, count, 0);
    }

    byte[] readBytes(String name, int count) {
        return read(name, count, 0);
    }

    /**
     * The resource's length in bytes, 0 when it is absent.
     */
    int size(String name) {
        try {
            return read(name, -1, 0).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * UTF-8 text in which each separator character becomes a line break.
     */
    String readText(String name, char separator) {
        try {
            return new String(read(name, -1, 0), "UTF-8").replace(separator, '\n');
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * One row a line, its entries separated by '='.
     */
    String[][] readTable(String name) {
        String[] lines = GameData.wrapText(readText(name, '\n'), null, 0, false);
        String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            table[i] = GameData.wrapText(lines[i].replace('=', '\n'), null, 0, false);
        }
        return table;
    }

    /**
     * The text stored under a key such as "HELP": the resource of that name, or null.
     */
    String getText(String key) {
        try {
            return readText(key, '\n');
        } catch (Exception e) {
            return null;
        }
    }
}
