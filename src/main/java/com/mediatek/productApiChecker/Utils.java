/*
 * Reads and writes line-per-entry text files held in a HashSet<String>, so repeated lines collapse
 * into one entry and written order follows the set's iteration order. I/O errors are printed and
 * swallowed, never thrown, so a caller gets a partial set or a partial or missing file with no
 * sign beyond the stack trace.
 */
package com.mediatek.productApiChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

/**
 * File helpers shared by the checkers and the tools: a file is read and written one API a line.
 */
public class Utils {

    /**
     * Adds every line of the file to the set.
     */
    public static void readFile(File file, HashSet<String> set) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                // Lines are added exactly as read, with no trimming, so lines that differ only by
                // trailing spaces stay distinct entries.
                set.add(tempString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // The count is the set's total size, so it includes entries the set already held before
        // the call and counts a repeated line once.
        System.out.println("read " + set.size() + " line from " + file);
    }

    /**
     * Writes the set to the file, one line each, then prints the message.
     */
    public static void dump(HashSet<String> set, File file, String message) {
        BufferedWriter writer = null;
        try {
            // FileWriter truncates an existing file, so its old content is replaced, not appended
            // to.
            writer = new BufferedWriter(new FileWriter(file));
            for (String line : set) {
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }

        System.out.println(message);
    }

    /**
     * Creates an empty file at the path, replacing one that is there.
     */
    public static void createFile(String path) {
        File file = new File(path);
        // The result of delete is ignored; if the old file cannot be removed, createNewFile
        // returns false and the old content stays.
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
