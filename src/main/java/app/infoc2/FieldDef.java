package app.infoc2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FieldDef {
    public String name;
    public String type;

    /** Returns buf, or a copy of its written bytes at least three times larger when the space left is too small. */
    public static ByteBuffer ensureCapacity(ByteBuffer buf, int bytesNeeded) {
        // The new capacity is three times the old one, so 2048 becomes 6144, or more when the write
        // needs it. buf is flipped and drained, so only the returned buffer may be used afterwards.
        if (buf.capacity() < buf.position() + bytesNeeded) {
            ByteBuffer allocate = ByteBuffer.allocate(Math.max((buf.capacity() * 2) + buf.capacity(), buf.position() + bytesNeeded));
            allocate.order(buf.order());
            ((Buffer) buf).flip();
            allocate.put(buf);
            return allocate;
        }
        return buf;
    }
}
