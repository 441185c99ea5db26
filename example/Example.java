/*
 * Writes an int, a string, an int array, a 2D double array and a UTF-16 string array into an
 * in-memory buffer. It then reads them back in the same order through a reader capped at 1024
 * bytes of counted memory, skipping the int array and printing the rest along with the usage
 * total.
 */
import com.galvonor.io.serialization.basictype.impl.BasicTypeDataInputImpl;
import com.galvonor.io.serialization.basictype.impl.BasicTypeDataOutputImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Writes a few values, reads them back with a memory-usage limit, skipping one of them.
 * Run after the build: java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BasicTypeDataOutputImpl out = new BasicTypeDataOutputImpl(bytes);
        out.writeInt(42);
        // A null encoding selects the default, which the no-argument readString uses to read the
        // value back.
        out.writeString("caf\u00e9", null);
        out.writeIntArray(new int[] {1, 2, 3});
        out.writeDouble2DArray(new double[][] {{1.5, 2.5}, {3.5, 4.5}});
        out.writeStringArray(new String[] {"alpha", "beta"}, "UTF-16");
        out.close();

        BasicTypeDataInputImpl in = new BasicTypeDataInputImpl(new ByteArrayInputStream(bytes.toByteArray()), 1024);
        System.out.println("int: " + in.readInt());
        System.out.println("string: " + in.readString());
        // Each read or skip must follow the write order; skipping consumes the int array's bytes
        // so the next read starts at the 2D array.
        in.skipIntArray();
        System.out.println("int array: skipped");
        System.out.println("2D array: " + Arrays.deepToString(in.readDouble2DArray()));
        // The encoding name must match the UTF-16 given when the array was written.
        System.out.println("string array: " + Arrays.toString(in.readStringArray("UTF-16")));
        System.out.println("memory usage: " + in.getMemoryUsage() + " of " + in.getMemoryUsageLimit() + " bytes");
        in.close();
    }
}
