/*
 * Appends LogBookEvent rows to a CSV file, and writes the LogBookEvent.HEADER row first when the
 * file is missing or empty. Each writeLine call opens the file in append mode, writes one
 * comma-joined row followed by the platform line separator, and closes the file, so no handle is
 * kept between calls. Failures are not thrown: they set errorOccured and log the row.
 */
package com.jalnerio.frederic.roadsafetymate.business.csv;

import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class LogBookCsvWriter {

    int nbCsvLines = 0;
    String fullFilename = "";
    /**
     * errorOccured is never reset, so after any failed write, writeHeader reports false even when
     * its own write worked.
     */
    boolean errorOccured = false;
    boolean fileCreated = false;

    public LogBookCsvWriter(String _fullFilename) {
        fullFilename = _fullFilename;
        File logFile = new File(_fullFilename);
        // Checking the length as well means an existing empty file still gets the header; a file
        // with content is appended to as it is.
        if (!logFile.exists() || logFile.length() == 0) {
            writeHeader();
        }
    }

    public boolean writeHeader() {
        boolean result = true;
        String[] header = LogBookEvent.HEADER;
        writeLine(header);
        result = !errorOccured;

        return result;
    }

    public void writeLine(String[] _lineAsArray) {
        String line = "";
        try {
            File logFile = new File(fullFilename);
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

            // Each field after the first is preceded by a comma. A null field becomes the text
            // null through String.valueOf.
            for (int i = 0; i < _lineAsArray.length; i++) {
                String separator = "";
                if (i != 0) {
                    separator = ",";
                }
                // Fields are joined without quoting: a comma inside a value becomes a space, so
                // the later columns stay in place when the file is read back.
                line += separator + String.valueOf(_lineAsArray[i]).replace(',', ' ');
            }
            try {
                buf.append(line);
                buf.newLine();
            } finally {
                buf.close();
            }
        }
        catch (Exception e) {
            errorOccured = true;
            RoadSafetyMateLogger.logTofile("LogBookCsvWriter", "Error while writing into the log book file " + line);
        }
    }


    public void writeDataLine(LogBookEvent _event) {
        if (_event != null) {
            String[] line = _event.getDataAsStringArray();
            writeLine(line);
            // Logs fields 0 and 3 of the row, so getDataAsStringArray must return at least four
            // entries.
            RoadSafetyMateLogger.logTofile("LogBookCsvWriter", line[0] + " " + line[3]);
        }
    }


}
