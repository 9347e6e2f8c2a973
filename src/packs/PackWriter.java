// Writes the game's resource packs from the plain text source beside it (resources.txt): Pack.ifo and the
// .pak files that WelbeTec.ResourcePack reads, in the layouts that ResourcePack and GameCore's decoder read.
// Run by the build: java PackWriter.java <resources.txt> <output folder>
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class PackWriter {

    static final int FIGHTERS = 7;
    static final int FIGHTER_IDS = 13;

    static TreeMap<Integer, byte[]> resources = new TreeMap<>();
    static List<Integer> packStarts = new ArrayList<>();

    // the table being read: its ids, its columns (0 for strings) and its records
    static int[] tableIds;
    static int tableColumns;
    static List<int[]> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.ISO_8859_1)) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            switch (words[0]) {
            case "packs":
                endTable();
                for (int i = 1; i < words.length; i++) {
                    packStarts.add(Integer.parseInt(words[i]));
                }
                break;
            case "fighter":
                endTable();
                tableIds = new int[FIGHTERS];
                for (int c = 0; c < FIGHTERS; c++) {
                    tableIds[c] = c * FIGHTER_IDS + Integer.parseInt(words[1]);
                }
                tableColumns = Integer.parseInt(words[2]);
                break;
            case "table":
                endTable();
                tableIds = new int[] { Integer.parseInt(words[1]) };
                tableColumns = Integer.parseInt(words[2]);
                break;
            case "strings":
                endTable();
                tableIds = new int[] { Integer.parseInt(words[1]) };
                tableColumns = 0;
                break;
            case "image":
                endTable();
                put(Integer.parseInt(words[1]), image(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4], 16)));
                break;
            case "sound":
                endTable();
                byte[] tune = new byte[Integer.parseInt(words[2])];
                put(Integer.parseInt(words[1]), concat(int32(tune.length), tune));
                break;
            default:
                if (tableColumns == 0) {
                    records.add(latin1(line));
                } else {
                    readRecord(words);
                }
            }
        }
        endTable();
        writePacks(new File(args[1]));
    }

    // a record line: its numbers, row after row; "N*" before them repeats the record N times
    static void readRecord(String[] words) {
        int repeat = 1;
        int first = 0;
        if (words[0].endsWith("*")) {
            repeat = Integer.parseInt(words[0].substring(0, words[0].length() - 1));
            first = 1;
        }
        int[] record = new int[words.length - first];
        for (int i = first; i < words.length; i++) {
            record[i - first] = Integer.parseInt(words[i]);
        }
        if (record.length % tableColumns != 0) {
            throw new IllegalArgumentException("table " + tableIds[0] + ": a record of " + record.length
                    + " numbers in " + tableColumns + " columns");
        }
        for (int i = 0; i < repeat; i++) {
            records.add(record);
        }
    }

    static int[] latin1(String text) {
        int[] record = new int[text.length()];
        for (int i = 0; i < record.length; i++) {
            record[i] = text.charAt(i);
        }
        return record;
    }

    static void endTable() throws IOException {
        if (tableIds != null) {
            byte[] table = encodeTable(Math.max(tableColumns, 1), records);
            for (int id : tableIds) {
                put(id, table);
            }
        }
        tableIds = null;
        records = new ArrayList<>();
    }

    static void put(int id, byte[] payload) {
        if (resources.put(id, payload) != null) {
            throw new IllegalArgumentException("resource " + id + " is written twice");
        }
    }

    /**
     * A table as GameCore.decodeHeader and decodeSymbol read it: plain unsigned 8-bit columns, one row count
     * per record, after an s32 that GameCore.openPack drops.
     */
    static byte[] encodeTable(int columns, List<int[]> records) throws IOException {
        if (records.isEmpty() || records.size() > 127) {
            throw new IllegalArgumentException("table " + tableIds[0] + ": " + records.size() + " records");
        }
        Bits bits = new Bits();
        bits.put(0, 1); // one row count per record
        bits.put(7, 3); // row counts are 8 bits wide
        bits.put(0, 3); // plain rows
        bits.put(columns, 8);
        for (int c = 0; c < columns; c++) {
            bits.put(7, 3); // 8 bits wide
            bits.put(0, 3); // unsigned, no default, no offset
        }
        bits.put(records.size(), 8);
        for (int[] record : records) {
            bits.put(record.length / columns - 1, 8);
        }
        for (int[] record : records) {
            for (int value : record) {
                bits.put(value & 0xFF, 8);
            }
        }
        byte[] stream = bits.bytes();
        return concat(int32(stream.length), stream);
    }

    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer;
        int count;

        // writes the value's low bits, most significant first
        void put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                buffer = buffer << 1 | value >> i & 1;
                if (++count == 8) {
                    out.write(buffer);
                    buffer = 0;
                    count = 0;
                }
            }
        }

        // the stream, its last byte padded with zeros
        byte[] bytes() {
            if (count > 0) {
                put(0, 8 - count);
            }
            return out.toByteArray();
        }
    }

    /**
     * A blank placeholder: a PNG of one flat colour.
     */
    static byte[] image(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static byte[] int32(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Each pack: u8 block count, s16 offsets from the end of the offset table, then the blocks, each an s32
     * N, one byte that the loader skips and N-1 payload bytes. Pack.ifo: s16 pack count, s16 header size,
     * then how many resources each pack holds.
     */
    static void writePacks(File dir) throws IOException {
        dir.mkdirs();
        int last = resources.lastKey();
        if (resources.size() != last + 1) {
            throw new IllegalArgumentException("the resource ids are not 0.." + last);
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ifo = new DataOutputStream(index);
        ifo.writeShort(packStarts.size());
        ifo.writeShort(4 + packStarts.size());
        for (int p = 0; p < packStarts.size(); p++) {
            int first = packStarts.get(p);
            int end = p + 1 < packStarts.size() ? packStarts.get(p + 1) : last + 1;
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            DataOutputStream pak = new DataOutputStream(new FileOutputStream(new File(dir, String.format("r%03d.pak", first))));
            pak.writeByte(end - first);
            for (int id = first; id < end; id++) {
                pak.writeShort(blocks.size());
                byte[] payload = resources.get(id);
                blocks.write(int32(payload.length + 1));
                blocks.write(0);
                blocks.write(payload);
            }
            if (blocks.size() - 4 > 32767) {
                throw new IllegalArgumentException("pack " + first + " is too large for the loader");
            }
            blocks.writeTo(pak);
            pak.close();
            ifo.writeByte(end - first);
        }
        Files.write(new File(dir, "Pack.ifo").toPath(), index.toByteArray());
    }

}
