package com.calletro.ocvpnaio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtil {

	/**
	 * Reads to the end of the gzip data, then closes both the gzip stream and the passed stream.
	 * The caller cannot reuse the passed stream afterwards.
	 */
	public static String readGzipString(InputStream inputStream) throws IOException {
		
        final int BUFFER_SIZE = 32;

        GZIPInputStream gis = new GZIPInputStream(
            inputStream, BUFFER_SIZE);

        StringBuilder string = new StringBuilder();
        byte[] data = new byte[BUFFER_SIZE];

        int bytesRead;
        while ((bytesRead = gis.read(data)) != -1) {
            string.append(new String(data, 0, bytesRead));
        }
        gis.close();
        inputStream.close();
        return string.toString();
	
	}

}
