/*
 * Reads a log-book CSV file and turns each data line into a LogBookEvent. The file is read in 64
 * KiB chunks into bytes. readLine scans for '\n' from position, decodes the bytes from offset up
 * to the newline as UTF-8, and carries any unterminated tail in startingLine into the next chunk.
 * fillTheBuffer reads only when needToFillTheBuffer is set. getNextLogBookEvent returns null for
 * the header, at the end and for bad lines, so a reading loop must test isEndOfFile, not the null,
 * to know when to stop.
 */
package com.jalnerio.frederic.roadsafetymate.business.csv;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.utils.FastStringTokenizer;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LogBookCsvReader {
    /**
     * Chunk buffer; only indexes below bufferLength hold data from the last read.
     */
    byte[] bytes;
    InputStream inputStream;
    int bufferLength;
    /**
     * Decoded text of a line whose '\n' lies in a later chunk.
     */
    String startingLine;
    /**
     * Start of the current line inside the chunk; position is the scan index, and offset <=
     * position <= bufferLength holds between calls.
     */
    int offset;
    int position;
    boolean needToFillTheBuffer;
    boolean error;
    int nbCsvLines = 0;

    boolean endOfFile = false;
    long samples = 0;


    /**
     * A missing or unreadable file leaves inputStream null and sets endOfFile and error.
     * getNextLogBookEvent then returns null at once, and closeFile still returns true.
     */
    public LogBookCsvReader(String _fullFilename) {
        bytes = new byte[65536];
        startingLine = "";
        offset = 0;
        needToFillTheBuffer = true;
        error = false;

        try {
            error = false;
            File logFile = new File(_fullFilename);

            inputStream = new FileInputStream(logFile);
            needToFillTheBuffer = true;
            endOfFile = false;
        } catch (Exception e) {
            endOfFile = true;
            error = true;
        }
    }

    public String readLine() {
        return readLine(false);
    }

    public String skipLine() {
        return readLine(true);
    }

    /**
     * Returns the next line without its '\n', or null at the end; a '\r' before the newline stays
     * in the text. With _skipLine the bytes are not decoded, and the line comes back as an empty
     * string.
     */
    public String readLine(boolean _skipLine) {
        String result = null;
        String line = "";

        if (!fillTheBuffer()) {
            endOfFile = true;
            // A last line without '\n' is still returned; the next call meets the end of file.
            if (startingLine.length() > 0) {
                result = startingLine;
                startingLine = "";
                endOfFile = false;
            }
        } else {
            while (position < bufferLength) {
                if (bytes[position] == '\n') {
                    try {
                        if (!_skipLine) {
                            line = startingLine + new String(bytes, offset, position - offset, "UTF-8");
                        }
                        startingLine = "";
                        // Moving offset past the newline lets the next call start the new line
                        // right here, without refilling the buffer.
                        position++;
                        offset = position;
                        result = line;
                        break;
                    } catch (Exception ex) {
                        return result;
                    }
                }
                position ++;
            }
            if (result == null) {
                // No end of line in the buffer: keep the partial line and read the next chunk
                try {
                    startingLine = new String(bytes, offset, bufferLength - offset, "UTF-8");
                    needToFillTheBuffer = true;
                }
                catch (Exception ex) {
                    startingLine = "";
                }
                // needToFillTheBuffer is now set, so this call reads the next chunk and puts the
                // stored tail in front of it. For example, a chunk ending in 48.5,2 followed by
                // one starting with .3 and a newline yields 48.5,2.3.
                result = readLine();
            }
        }
        return result;
    }

    /**
     * Returns true while the current chunk still has unread data. A read of zero or fewer bytes,
     * or an IOException, sets endOfFile and returns false. needToFillTheBuffer stays set after
     * that, so later calls try to read again; position and offset restart at 0 for each new chunk.
     */
    public boolean fillTheBuffer() {
        boolean result = false;

        if (needToFillTheBuffer) {
            try {
                bufferLength = inputStream.read(bytes);
                position = 0;
                offset = 0;
                if (bufferLength <= 0) {
                    endOfFile = true;
                } else {
                    needToFillTheBuffer = false;
                    result = true;
                }
            } catch (IOException ioe) {
                endOfFile = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * All double quotes are removed from the line before it is split on commas. The fields by
     * index are: 1 timestamp, 2 type, 3 and 4 start and end locations, 5 latitude, 6 longitude, 7
     * distance and 8 an optional comment. Index 0 is read but not passed to the event.
     */
    public LogBookEvent getNextLogBookEvent() {
        LogBookEvent theEvent = null;
        if (isEndOfFile()) {
            return theEvent;
        }
        try {
            String line = readLine();
            // A line containing TIMESTAMP is taken as the header, and like the end of the file it
            // gives null.
            if (line == null || line.contains("TIMESTAMP")) {
                return null;
            }

            String[] result;
            result = FastStringTokenizer.tokenize(line.replace("\"", ""), ',');

            String id = result[0];
            long timestamp = Long.parseLong(result[1]);
            String type = result[2];
            String locationStart = result[3];
            String locationEnd = result[4];
            String latString = result[5];
            String longString = result[6];
            String distanceString = result[7];
            double distance = 0;
            String comment = "";
            // A bad distance becomes 0 and a missing ninth field becomes an empty comment, so
            // neither drops the line. For example, a,1000,T,S,E,48.5,2.3,12.5 gives distance 12.5
            // and comment "". A line with fewer than eight fields fails in the outer catch and
            // gives null.
            try {
                distance = MathUtils.parseFloat(distanceString);
            }
            catch (Exception e) {
                distance = 0;
            }
            try {
                comment = result[8];
            }
            catch (Exception e) {
                comment = "";
            }
            float longValue = MathUtils.parseFloat(longString);
            // A longitude that parses to NaN drops the line.
            if (java.lang.Double.isNaN(longValue)) {
                return null;
            }
            LatLng latLong = new LatLng(MathUtils.parseFloat(latString), MathUtils.parseFloat(longString));
            theEvent = new LogBookEvent(timestamp, type, locationStart, locationEnd, latLong, distance, comment);
        }
        catch (Exception e) {
            // Any other failure, such as a timestamp that is not a number, also drops only this
            // line; endOfFile is left as it was.
            theEvent = null;

        }
        return theEvent;
    }


    public boolean closeFile() {
        boolean result = true;
        try {
            // No stream was opened when the file could not be found.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public boolean isEndOfFile() {
        return endOfFile;
    }

}
