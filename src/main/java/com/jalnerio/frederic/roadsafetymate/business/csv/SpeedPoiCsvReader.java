/*
 * Parses speed points of interest from a CSV stream into SpeedPoi objects. The caller's
 * InputStream is read in 64 KiB chunks and split into lines the same way as in the log-book
 * reader: scan for '\n', decode UTF-8 from offset to position, and carry an unterminated tail in
 * startingLine. getNextPoi reads one line per call, expecting longitude, latitude, type and an
 * optional fourth value. It closes the stream itself when the data runs out or an unexpected error
 * occurs. A null return means either the end or a skipped line, so isEndOfFile is what tells a
 * loop to stop.
 */
package com.jalnerio.frederic.roadsafetymate.business.csv;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.business.poi.SpeedPoi;
import com.jalnerio.frederic.roadsafetymate.utils.FastStringTokenizer;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SpeedPoiCsvReader {
    int[] ids;
    float[] valuesArray;
    String fullFilename = "";
    File file = null;
    BufferedReader csvReader = null;
    int nbCsvLines = 0;

    boolean endOfFile = false;
    long samples = 0;
    int numberOfParameters = 0;

    byte[] bytes;
    InputStream inputStream;
    int bufferLength;
    String startingLine;
    int offset;
    int position;
    boolean needToFillTheBuffer;

    /**
     * Nothing is read here; the first chunk is loaded by the first readLine call through
     * fillTheBuffer.
     */
    public SpeedPoiCsvReader(InputStream _inputStream) {
        bytes = new byte[65536];
        startingLine = "";
        offset = 0;
        needToFillTheBuffer = true;

        inputStream = _inputStream;
        needToFillTheBuffer = true;
        endOfFile = false;
    }

    public String readLine() {
        return readLine(false);
    }

    public String skipLine() {
        return readLine(true);
    }

    /**
     * For example, a chunk holding 2.3,48.8,R then a newline then 2.4 returns 2.3,48.8,R and
     * leaves position after the newline. The next call finds no newline, keeps 2.4 in startingLine
     * and reads another chunk. Input with CRLF line ends keeps a '\r' at the end of each returned
     * line.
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
                result = readLine();
            }
        }
        return result;
    }

    /**
     * Reads a new chunk only when the previous one is used up. A read of zero or fewer bytes, or
     * an IOException, sets endOfFile and returns false.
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



    public SpeedPoi getNextPoi() {
        SpeedPoi poi = null;
        if (isEndOfFile()) {
            return poi;
        }
        try {
            String line = readLine();
            // readLine gives null only after the data is used up, so a normal end of reading
            // closes the stream here.
            if (line == null) {
                endOfFile = true;
                closeFile();
                return null;
            }

            String[] result;
            result = FastStringTokenizer.tokenize(line.replace("\"", ""), ',');
            // Longitude comes first and latitude second, the reverse of the argument order of the
            // LatLng built below.
            String longString = result[0];
            String latString = result[1];
            String type = result[2];
            String speedValue = null;
            // A three-field line leaves speedValue null, and that null goes to
            // setTypeSpeedAndRadius and, for most types, to setHeading.
            if (result.length >= 4) {
               speedValue = result[3];
            }
            // Either coordinate parsing to NaN skips this line, but reading goes on.
            if (java.lang.Double.isNaN(MathUtils.parseFloat(latString))) {
                return null;
            }
            float longValue = MathUtils.parseFloat(longString);
            if (java.lang.Double.isNaN(longValue)) {
                return null;
            }
            LatLng latLong = new LatLng(MathUtils.parseFloat(latString), MathUtils.parseFloat(longString));
            poi = new SpeedPoi(latLong);
            poi.setTypeSpeedAndRadius(type, speedValue);

            // For start and stop radar entries the heading is cleared. For every other type, the
            // fourth field's text is given to setHeading as well as being used as the speed.
            if (poi.getType() == SpeedPoi.SPEED_POI_START_RADAR || poi.getType() == SpeedPoi.SPEED_POI_STOP_RADAR) {
                poi.setHeading(null);
            } else {
                poi.setHeading(speedValue);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // A bad, blank or short line skips only this line.
            poi = null;
        }
        catch (Exception e) {
           // Any other exception ends reading for good: the stream is closed and isEndOfFile stays
           // true.
           endOfFile = true;
           closeFile();
           poi = null;
        }
        return poi;
    }


    /**
     * Returns false if closing the stream throws an IOException.
     */
    public boolean closeFile() {
        boolean result = true;
        try {
            inputStream.close();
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

    /**
     * Setting this to true makes getNextPoi return null without reading, but it does not close the
     * stream.
     */
    public void setEndOfFile(boolean endOfFile) {
        this.endOfFile = endOfFile;
    }

    public long getSamples() {
        return samples;
    }

    public void setSamples(long samples) {
        this.samples = samples;
    }
}
