package com.jalnerio.frederic.roadsafetymate.utils;

import java.util.ArrayList;

/**
 * Splits a line on one character, without regular expressions. Empty fields are kept, so
 * "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""].
 */
public class FastStringTokenizer {

    public static String[] tokenize(String line, char separator) {
        ArrayList<String> result = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = line.indexOf(separator, start)) != -1) {
            result.add(line.substring(start, end));
            start = end + 1;
        }
        result.add(line.substring(start));
        return result.toArray(new String[result.size()]);
    }
}
