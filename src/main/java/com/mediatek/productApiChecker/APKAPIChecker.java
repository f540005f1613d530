/*
 * Finds which API references of one APK, listed in a dexdeps brief-format text file, appear in the
 * shared sMtkModifyApiSet. The constructor or init loads the listing's member lines into
 * mApkApiHashSet. findAPKUsedMtkModifyAPI then skips entries the filter rejects and rewrites each
 * remaining line into the slash-and-arrow signature form. It keeps the line when any set entry
 * contains that text, and dump writes the kept lines. HiddenAPIChecker must fill the set before
 * the search, since this class only holds a reference to it.
 */
package com.mediatek.productApiChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class APKAPIChecker {
    File  mApkApiFile = new File("F:\\TK3.0\\TK3.0\\Tools\\demo_api.txt");
    File mApkUseMtkModifyApiFile = new File("F:\\TK3.0\\TK3.0\\Tools\\apk_use_mtk_modify_api.txt");

    HashSet<String> mApkApiHashSet = new HashSet<>();
    /**
     * This is the same object as HiddenAPIChecker.mtkModifyAPISet, captured when the class loads.
     * Entries added there later are still seen here, because the reference is shared and the set
     * is not copied.
     */
    static HashSet<String> sMtkModifyApiSet = HiddenAPIChecker.mtkModifyAPISet;
    HashSet<String> mApkUseMtkModifyApiSet = new HashSet<>();

    FilterApkAndApi mFilter=null;

    public APKAPIChecker() {
        init();
    }

    /**
     * If the listing is missing, the fields keep their defaults and init is skipped, so
     * mApkApiHashSet stays empty. Otherwise the output file is emptied by deleting and recreating
     * it before anything is read.
     */
    public APKAPIChecker(File apkApiFile, File apkUseMtkModifyApiFile,FilterApkAndApi filter) {
        if (!apkApiFile.exists()) {
            System.out.println("apkApiFile not exist:" + apkApiFile);
            return;
        }

        apkUseMtkModifyApiFile.delete();
        try {
            apkUseMtkModifyApiFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mApkApiFile = apkApiFile;
        mApkUseMtkModifyApiFile = apkUseMtkModifyApiFile;
        mFilter=filter;

        init();
    }

    public void init() {
        readApkApiFile(mApkApiFile, mApkApiHashSet);
    }

     /**
      * Collects lines only after the first exact "Fields:" line and keeps collecting through the
      * Methods section. The header lines, empty lines and lines without " : " are dropped, and
      * repeated lines collapse in the set.
      */
     void readApkApiFile(File file, HashSet<String> APISet) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String tempString = null;
            boolean startFields = false;
            while ((tempString = reader.readLine()) != null) {
                if (!startFields && tempString.equals("Fields:")) {
                    startFields = true;
                }

                if (!tempString.equals("") && !tempString.equals("Fields:") && !tempString.equals("Methods:") && tempString.contains(" : ")) {
                    if (startFields) {
                        APISet.add(tempString);
                    }
                }
                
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

        System.out.println("read " + APISet.size() + " line from " + file );
    }

    /**
     * Expects a line containing " : ", which every line kept by readApkApiFile has. For
     * "com.foo.Bar.count : I", the split at the last dot before " : " gives "com/foo/Bar", "count"
     * and "I", so the result is "com/foo/Bar;->count:I". Because "(" marks a method,
     * "com.foo.Bar.run : (I)V" becomes "com/foo/Bar;->run(I)V" with no colon.
     */
    String formatFunctionSignatual(String string) {
        if (string == null) {
            return "";
        }

        boolean isMethod = string.contains("(");
        String myString = "";
        // string format : android.icu.lang.UCharacter$UnicodeBlock.canContain :
        // (Ljava/lang/String;)Z
        int indexColon = string.indexOf(" : ");
        int indexFuction = string.lastIndexOf(".", indexColon);

        String part1 = string.substring(0, indexFuction).replace(".", "/");
        String part2 = string.substring(indexFuction + 1,
                indexColon);
        String part3 = string.substring(indexColon + 3);

        // should be like this:
        // android/media/MediaCodecInfo$CodecProfileLevel;->level1:I
        // android/icu/lang/UCharacter$UnicodeBlock;->canContain(I)Z
        if (isMethod) {
            myString = part1 + ";->" + part2 + part3;
        } else {
            myString = part1 + ";->" + part2 + ":" + part3;
        }

        return myString;
    }

    public void findAPKUsedMtkModifyAPI() {
        for (String demoString : mApkApiHashSet) {

            if(mFilter!=null&&mFilter.isIngoredApi(demoString)){
               continue;
            }
            
            String newFuncSignatureString = formatFunctionSignatual(demoString);

            for (String mtkAPIString : sMtkModifyApiSet) {
                // This is a substring test, so the converted text also matches entries that carry
                // extra characters around it, such as a leading L. The original listing line is
                // stored, not the converted one.
                if (mtkAPIString.contains(newFuncSignatureString)) {
                    mApkUseMtkModifyApiSet.add(demoString);
                    break;
                }
            }
        }
    }

    void dump() {
        Utils.dump(mApkUseMtkModifyApiSet, mApkUseMtkModifyApiFile, "All APKAPIChecker Job done");
    }

    public static void main(String[] args) {
        APKAPIChecker apkApiChecker = new APKAPIChecker();
        apkApiChecker.findAPKUsedMtkModifyAPI();
        apkApiChecker.dump();
    }
}
