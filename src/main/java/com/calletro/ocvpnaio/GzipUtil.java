package com.calletro.ocvpnaio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtil {

	/**
	 * Reads to the end of the gzip data, then closes both the gzip stream and the passed stream,
	 * also when reading fails.
	 * The caller cannot reuse the passed stream afterwards.
	 */
	public static String readGzipString(InputStream inputStream) throws IOException {
		
        final int BUFFER_SIZE = 32;

        try (InputStream in = inputStream;
             GZIPInputStream gis = new GZIPInputStream(in, BUFFER_SIZE)) {
            // The bytes are decoded once at the end, so a character split across two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];

            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                bytes.write(data, 0, bytesRead);
            }
            return bytes.toString();
        }
	
	}

}
