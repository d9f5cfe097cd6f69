package a.ki.kineticsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data.getBytes("UTF-8"));
        // close() writes the gzip trailer. Bytes read before it form an incomplete stream.
        gzip.close();
        return bytes.toByteArray();
    }
}
