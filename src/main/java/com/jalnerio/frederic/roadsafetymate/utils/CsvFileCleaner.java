package com.jalnerio.frederic.roadsafetymate.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Cleans a CSV file by removing each block of lines going from a line containing the starting text
 * to a line containing the ending text.
 */

public class CsvFileCleaner {
    String fullFilename = "";
    String startingLine = "";
    String endingLine = "";
    /**
     * True while inside a block that is being removed, from a start line up to and including the
     * next end line.
     */
    boolean startLineFound = false;

    /**
     * Constructor
     *
     * @param _fullFilename
     * @param _startingLine
     * @param _endingLine
     */
    public CsvFileCleaner(String _fullFilename, String _startingLine, String _endingLine) {

        this.fullFilename = _fullFilename;
        this.startingLine = _startingLine;
        this.endingLine = _endingLine;
    }

    /**
     * Process Csv file
     *
     * @return
     */
    public boolean processFile() {
        boolean result = true;
        File inputCsvFile = null;
        File tempCsvFile = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            inputCsvFile = new File(fullFilename);
            tempCsvFile = new File(fullFilename + ".tmp");

            reader = new BufferedReader(new FileReader(inputCsvFile));
            writer = new BufferedWriter(new FileWriter(tempCsvFile));

            String currentLine;
            while ((currentLine = reader.readLine()) != null) {

                String trimmedLine = currentLine.trim();
                // Matching is a substring test on the trimmed line, and the start test runs first.
                // Start and end lines are dropped themselves. A line containing both texts opens a
                // block. A second start line inside a block keeps skipping.
                if (trimmedLine.contains(startingLine)) {
                    startLineFound = true;
                } else if (startLineFound) {
                    if (trimmedLine.contains(endingLine)) {
                        startLineFound = false;
                    }
                } else {
                    // Kept lines are written with the platform line separator, not their original
                    // endings.
                    writer.write(currentLine + System.getProperty("line.separator"));
                }
            }

            writer.close();
            reader.close();

        } catch (Exception e) {
            result = false;
            // The files are released on an error too
            try { if (writer != null) writer.close(); } catch (Exception closeException) {}
            try { if (reader != null) reader.close(); } catch (Exception closeException) {}
        }

        // The original is replaced only if the whole copy finished without exception. A failed
        // rename returns false and leaves both files in place.
        if (result) {
            // Set permission for writing
            tempCsvFile.setWritable(true);
            // Rename temp file to original file
            if (!tempCsvFile.renameTo(inputCsvFile)) {
                result = false;
            }
        }

        return result;
    }

}
