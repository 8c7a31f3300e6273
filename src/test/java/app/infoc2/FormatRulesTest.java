/*
 * Checks the binary record format through TableDef.encode, the config parser IniParser, and the
 * packet builders in InfocUtils. A table is declared by one text line: a name with a number, then
 * name:type fields. Encoding writes into a little-endian ByteBuffer and returns the buffer it
 * used, which may be a larger replacement. PluginChannelTest also uses checkHeader to validate
 * every posted packet.
 */
package app.infoc2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import app.infoc.CacheNetworkHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Test;

/** Table encoding, the config sections and the packet header. */
public class FormatRulesTest {
    /**
     * Returns only the bytes up to the returned buffer's position, so anything written after the
     * buffer grew is included.
     */
    private static byte[] encode(TableDef table, Map<String, Object> data, int capacity) {
        ByteBuffer buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = table.encode(buffer, data);
        return Arrays.copyOf(out.array(), out.position());
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** The packet's header, checked against its body: length, flag 2, product, record count, CRC32. */
    static ByteBuffer checkHeader(byte[] packet, int product, int records) {
        ByteBuffer header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        // The checksum covers only the body after the 13-byte header, which is 2 length + 1 flag +
        // 4 product + 2 count + 4 CRC bytes.
        crc.update(packet, 13, packet.length - 13);
        // The length is read as a signed short, so this check matches only packets shorter than
        // 32768 bytes.
        assertEquals(packet.length, header.getShort(0));
        assertEquals(2, header.get(2));
        assertEquals(product, header.getInt(3));
        assertEquals(records, header.getShort(7));
        assertEquals((int) crc.getValue(), header.getInt(9));
        return header;
    }

    @Test
    public void everyFieldTypeIsEncodedFromValuesAndFromText() {
        TableDef table = new TableDef("t:5 a:int b:int64 c:byte d:short e:string f:binary");
        assertEquals("t", table.name);
        assertEquals(6, table.fields.size());
        // The string é is written as a length of 2 followed by its two UTF-8 bytes, each XOR 0x88.
        byte[] typed = encode(table, map("a", 7, "b", 8L, "c", (byte) 9, "d", (short) 10, "e", "é", "f", new byte[] {1, 2}), 64);
        assertArrayEquals(new byte[] {5, 0, 7, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 9, 10, 0,
                2, 0, (byte) (0xC3 ^ 0x88), (byte) (0xA9 ^ 0x88), 1, 2}, typed);
        // The same table is fed only text. The expected bytes fix how too-large, empty and
        // non-numeric text is written for each type, and the binary field takes the hex text 0aff.
        byte[] text = encode(table, map("a", "3000000000", "b", "", "c", "200", "d", "x", "e", "", "f", "0aff"), 64);
        assertArrayEquals(new byte[] {5, 0, -1, -1, -1, 0x7f, 0, 0, 0, 0, 0, 0, 0, 0, -56, -1, 0x7f,
                0, 0, 2, 0, 0x0a, -1}, text);
        // Non-numeric text for an int field is still encoded, whereas the same text for an int64
        // field below throws NumberFormatException.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0, 0}, encode(new TableDef("t:5 a:int"), map("a", "abc"), 64));
        try {
            encode(new TableDef("t:5 b:int64"), map("b", "abc"), 64);
            fail("a non-numeric int64 must throw");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void bitFieldsShareFlagBytesAndOnlyTextOneSetsABit() {
        // Bit fields are packed together into shared flag bytes instead of one byte each. Only the
        // text "1" sets a bit: y, given the integer 1, stays clear.
        TableDef table = new TableDef("t:1 x:bit a:byte y:bit z:bit");
        assertArrayEquals(new byte[] {1, 0, 5, 4}, encode(table, map("x", "1", "a", 4, "y", 1, "z", "1"), 16));
        Map<String, Object> nine = map();
        // Nine bit fields need more than one flag byte. Only b2 and b9 are "1".
        StringBuilder line = new StringBuilder("t:1");
        for (int i = 1; i <= 9; i++) {
            line.append(" b").append(i).append(":bit");
            nine.put("b" + i, i == 2 || i == 9 ? "1" : "0");
        }
        assertArrayEquals(new byte[] {1, 0, 2, 1}, encode(new TableDef(line.toString()), nine, 16));
    }

    @Test
    public void aFullBufferGrowsAndKeepsWhatWasWritten() {
        // The 4-byte buffer already holds one byte and cannot fit the 15-byte record, so encode
        // must return a grown buffer. That buffer keeps byte 42 at index 0, and the int starts at
        // index 3, after the table's two leading bytes.
        ByteBuffer small = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        small.put((byte) 42);
        ByteBuffer out = new TableDef("t:3 a:int b:string").encode(small, map("a", 1, "b", "abcdef"));
        assertEquals(ByteOrder.LITTLE_ENDIAN, out.order());
        assertEquals(1 + 2 + 4 + 2 + 6, out.position());
        assertEquals(42, out.get(0));
        assertEquals(1, out.getInt(3));
        // ensureCapacity keeps an 8-byte buffer that has room for 2 more bytes. It returns a
        // 24-byte buffer when 9 bytes do not fit.
        assertEquals(FieldDef.ensureCapacity(ByteBuffer.allocate(8), 2).capacity(), 8);
        assertEquals(FieldDef.ensureCapacity(ByteBuffer.allocate(8), 9).capacity(), 24);
    }

    @Test
    public void missingOrNullFieldsAreRefused() {
        // An absent key and a key mapped to null fail with different messages.
        TableDef table = new TableDef("tbl:1 a:int b:int");
        try {
            encode(table, map("a", 1), 16);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Missing field['b'] of table['tbl']", expected.getMessage());
        }
        try {
            encode(table, map("a", 1, "b", null), 16);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("don't fill all fields of table['tbl']", expected.getMessage());
        }
    }

    @Test
    public void configLinesFormSectionsWithPairs() {
        IniParser parser = new IniParser();
        parser.sections = new HashMap<>();
        for (String line : new String[] {"orphan=1", "[common]", "product=7", "server1=http://h/a=b", "[empty]", "[t]", "priority=1", "junk"}) {
            parser.onLine(line);
        }
        assertEquals("7", parser.getValue("common", "product", "0"));
        // A line is split at its first '=', so a URL that contains '=' stays whole.
        assertEquals("http://h/a=b", parser.getValue("common", "server1", ""));
        assertEquals("1", parser.getValue("t", "priority", "2"));
        assertEquals("2", parser.getValue("t", "missing", "2"));
        assertEquals("d", parser.getValue("none", "priority", "d"));
        assertFalse(parser.sections.containsKey("empty"));
        // Only common and t remain. The header with no pairs is not kept, and neither the pair
        // before any header nor the line without '=' adds a section.
        assertEquals(2, parser.sections.size());
    }

    @Test
    public void packetsCarryLengthProductCountAndCrc() {
        TableDef first = new TableDef("p:1 a:int");
        TableDef second = new TableDef("r:2 b:short");
        byte[] packet = InfocUtils.encodePacket(77, first, map("a", 3), second, map("b", 4));
        // 13 header bytes + 6 for p (2 + int) + 4 for r (2 + short) = 23.
        assertEquals(13 + 6 + 4, packet.length);
        assertEquals(1, checkHeader(packet, 77, 2).getShort(13));

        ByteBuffer batch = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // writeHeader only reserves the 13 header bytes. The record is encoded after them, and
        // encodeHeaderPacket then fills in the length, product, count and CRC from the filled
        // buffer, giving 13 + 4 bytes.
        CacheNetworkHelper.writeHeader(batch);
        assertEquals(13, batch.position());
        second.encode(batch, map("b", 5));
        byte[] committed = InfocUtils.encodeHeaderPacket(78, (short) 1, new CacheNetworkHelper(21), batch);
        assertEquals(17, committed.length);
        checkHeader(committed, 78, 1);
    }
}
