/*
 * Command-line driver that parses key=value arguments into static path fields and then runs one of
 * two jobs. With -current and -signature, it only converts a product current file through
 * PruductCurrentToApiSignature. Otherwise it validates the paths and has HiddenAPIChecker build
 * the shared modified-API set, writing that set when all three list paths are given. When -apk is
 * also set, it walks that path for APKs, runs dexdeps.jar on each to get a listing, and runs
 * APKAPIChecker on that listing. main must set the static paths first, because Demo's constructor
 * and HiddenAPIChecker's initializers read them.
 */
package com.mediatek.productApiChecker;

import com.mediatek.tool.PruductCurrentToApiSignature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class Demo {

    /**
     * Directory that holds dexdeps.jar, ending in a separator; main sets it before any APK is
     * processed.
     */
    private static String currentPath="";

    public static String sBasicHiddenAPIFile = "";
    public static String sBspHiddenAPIFile = "";
    public static String sModifyAPIFile = "";
    static String sProductionPartionPathString = "";
    /**
     * -out sets both output prefixes with a trailing separator, so file names are appended by
     * plain concatenation.
     */
    static String sProductPartionAllApiString = "";
    static String sProductPartionApkUsedModifyApiString = "";

    // data collection variable area
    ArrayList<File> mAllProductPartionApk = new ArrayList<>();

    FilterApkAndApi mFilter = new FilterApkAndApi();

    /**
     * Creates the output directories up front. With -out both strings name the same directory, so
     * the second check finds it already there.
     */
    public Demo() {
        File apisFiles = new File(sProductPartionAllApiString);
        if (!apisFiles.exists()) {
            apisFiles.mkdirs();
        }

        File usedModifyFile = new File(sProductPartionApkUsedModifyApiString);
        if (!usedModifyFile.exists()) {
            usedModifyFile.mkdirs();
        }
    }

    public void findAllPartitionApk() {
        findAllApkFile(new File(sProductionPartionPathString));

        System.out.println("Find " + mAllProductPartionApk.size() + " production APKs.");
    }

    public void generateAllApkApiFile() {
        for (File file : mAllProductPartionApk) {
             generateApkApiFile(file);
        }
    }

    /**
     * For Foo.apk under prefix out/, the listing goes to out/Foo.txt and the matches to
     * out/Foo_usedMtkModifyApi.txt. The second name drops the last four characters, so it assumes
     * the name ends in .apk.
     */
    public void generateApkApiFile(File apkfFile) {
        String apkName = apkfFile.getName();

        String apkApiFilePath = sProductPartionAllApiString + apkName.replace(".apk", ".txt");
        String apkUseMtkModifyApiString = sProductPartionApkUsedModifyApiString
                + apkName.substring(0, apkName.length() - 4)
                + "_usedMtkModifyApi" + ".txt";

        // Skipped APKs still have both output paths passed to Utils.createFile before returning.
        if (mFilter.isIngoredApk(apkName)) {
            Utils.createFile(apkApiFilePath);
            Utils.createFile(apkUseMtkModifyApiString);
            System.out.println("ignor apk: " + apkName);
            return;
        }

        // The listing must be complete before the checker is built, because its constructor reads
        // the file at once.
        dexdepsAPK(apkfFile, apkApiFilePath);

        APKAPIChecker apkApiChecker = new APKAPIChecker(new File(apkApiFilePath),new File(apkUseMtkModifyApiString),mFilter);
        apkApiChecker.findAPKUsedMtkModifyAPI();
        apkApiChecker.dump();
    }

    /**
     * Copies the standard output of dexdeps.jar in brief format, line by line, into the listing
     * file that readApkApiFile later parses. The cmd string only feeds the final log line; the
     * process itself is started from cmdArray.
     */
    void dexdepsAPK(File apkFile, String apkApiFilePath) {
        String cmd = "java -jar " +currentPath+ "dexdeps.jar --format=brief " + apkFile.getAbsolutePath();
        // passed as separate arguments so paths with spaces stay intact
        String[] cmdArray = { "java", "-jar", currentPath + "dexdeps.jar", "--format=brief",
                apkFile.getAbsolutePath() };

        BufferedReader input = null;
        BufferedWriter writer = null;

        try {
            File apkApiFile = new File(apkApiFilePath);
            // Deleting and then creating the file means each run starts from an empty listing.
            apkApiFile.delete();
            apkApiFile.createNewFile();
            writer = new BufferedWriter(new FileWriter(apkApiFile));

            Process process = Runtime.getRuntime().exec(cmdArray);
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            // Reading until end of stream waits for the tool to close its output; standard error
            // is not read.
            while ((line = input.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }

            writer.flush();

        } catch (Exception e) {
            // the api file is left as far as it was written
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (writer != null) {
                    writer.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("dexdeps Done: " + cmd);
    }

    /**
     * Recurses into directories, and a plain file passed directly, such as a single -apk path, is
     * checked itself. Any name that contains .apk counts, not only names ending with it.
     */
    void findAllApkFile(File file) {
        if (file.isDirectory()) {
            for (File subfile : file.listFiles()) {
                findAllApkFile(subfile);
            }
            return;
        }
        // is apk file
        if (file.getName().contains(".apk")) {
            mAllProductPartionApk.add(file);
            System.out.println(file.getAbsolutePath());
        }
    }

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

    class ApkAllApiToApkUsedMtkMofidyApi {
        File mApkApiFile;
        File mApkUsedMtkMofidyApiFile;

        public ApkAllApiToApkUsedMtkMofidyApi(File mApkApiFile, File mApkUsedMtkMofidyApiFile) {
            this.mApkApiFile = mApkApiFile;
            this.mApkUsedMtkMofidyApiFile = mApkUsedMtkMofidyApiFile;
        }
    }

    /**
     * With no -apk, all three of -basic, -bsp and -mtkModifyApi are needed and nothing else is
     * checked. With -apk, a path ending in .apk must exist and -out is required. The hidden-API
     * input must then be both -basic and -bsp as existing files, or neither of them plus an
     * existing -mtkModifyApi file; giving only one of -basic or -bsp fails. For example, -apk=dir
     * -out=o -mtkModifyApi=m.txt passes when m.txt exists.
     */
    private static boolean isValidArgs() {
        if (sProductionPartionPathString.isEmpty()) {
            if (sBasicHiddenAPIFile.isEmpty() || sBspHiddenAPIFile.isEmpty() || sModifyAPIFile.isEmpty()) {
                System.out.println("Product API Checker, not set bsp, basic and mtkModifyApi when apk is not set");
                return false;
            }

            return true;

        } else if (sProductionPartionPathString.endsWith(".apk")) {

            File file = new File(sProductionPartionPathString);
            if (!file.exists()) {
                System.out.println("Product API Checker, not find apk file: " + sProductionPartionPathString);
                return false;
            }

        }

        if (sProductPartionAllApiString.isEmpty() || sProductPartionApkUsedModifyApiString.isEmpty()) {
            System.out.println("Product API Checker, not find out path");
            return false;
        }

        if (sBasicHiddenAPIFile.isEmpty() || sBspHiddenAPIFile.isEmpty()) {
            if (sBasicHiddenAPIFile.isEmpty() && sBspHiddenAPIFile.isEmpty() && !sModifyAPIFile.isEmpty()) {
                File file = new File(sModifyAPIFile);
                if (!file.exists()) {
                    System.out.println("Product API Checker, not find mtkModifApi file: " + sModifyAPIFile);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            File file = new File(sBasicHiddenAPIFile);
            if (!file.exists()) {
                System.out.println("Product API Checker, not find basic api file: " + sBasicHiddenAPIFile);
                return false;
            }

            file = new File(sBspHiddenAPIFile);
            if (!file.exists()) {
                System.out.println("Product API Checker, not find bsp api file: " + sBspHiddenAPIFile);
                return false;
            }
        }

        return true;
    }

    // inputs for converting a product current file to an api signature file
    static String mProductCurrentFilePath="";
    static String mSignatureFilePath="";

    /**
     * Matches when the upper-cased os.name property contains WINDOWS.
     */
    public static boolean isWindows() {
        boolean iswindows = false;
        String os = System.getProperties().getProperty("os.name").toUpperCase();
        if (os.indexOf("WINDOWS") != -1)
            iswindows = true;
        return iswindows;
    }

    public static void main(String[] args) {

        try {
            // Resolved from the working directory, with a fixed subdirectory appended on other
            // systems; dexdeps.jar is looked up under this path.
            currentPath=new File( "." ).getCanonicalPath() + File.separatorChar;
            if(!isWindows()){
                currentPath=currentPath+"device/mediatek/build/mcs/";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("current jar path="+currentPath);

        System.out.println("Product API Checker Main, args=" + Arrays.toString(args));
        if(args.length!=0){
            for (int i = 0; i < args.length; i++) {
                // Each argument must split into exactly two parts on '=', as in -out=/tmp/res, or
                // the run aborts. Keys the switch does not recognise are ignored.
                String[] cmds = args[i].split("=");
                if (cmds.length != 2) {
                    throw new RuntimeException("Product API Checker Main, invalid args: " + Arrays.toString(args));
                }

                switch (cmds[0].trim()) {
                    case "-basic":
                        sBasicHiddenAPIFile = cmds[1].trim();
                        break;
                    case "-bsp":
                        sBspHiddenAPIFile = cmds[1].trim();
                        break;
                    case "-mtkModifyApi":
                        sModifyAPIFile = cmds[1].trim();
                        break;
                    case "-apk":
                        sProductionPartionPathString = cmds[1].trim();
                        break;
                    case "-out":
                        sProductPartionAllApiString = sProductPartionApkUsedModifyApiString = cmds[1].trim()
                                + File.separatorChar;
                        break;
                    case "-current":
                        mProductCurrentFilePath=cmds[1].trim();
                        break;
                    case "-signature":
                        mSignatureFilePath=cmds[1].trim();
                        break;
                }
            }
        }


        // The conversion job needs both paths and returns afterwards, so in this mode the checker
        // arguments are neither validated nor used.
        if (!mProductCurrentFilePath.equals("")&&!mSignatureFilePath.equals("")){
            try {
                PruductCurrentToApiSignature product2Signature=new PruductCurrentToApiSignature(mProductCurrentFilePath, mSignatureFilePath);
                product2Signature.parseProductCurrent();
            } catch (Exception e) {
                System.out.println("PruductCurrentToApiSignature fail!");
                e.printStackTrace();
            }

            return;
        }


        if (!isValidArgs()) {
            throw new RuntimeException("Product API Checker Main, invalid args: " + Arrays.toString(args));
        }

        // The constructor reads the files named by the static paths, so this must come after
        // parsing and validation.
        HiddenAPIChecker checker = new HiddenAPIChecker();
        checker.findoutMtkModifyAPI();

        // The set is written only when -basic, -bsp and -mtkModifyApi are all given, that is, when
        // it was computed from the two lists. When it was read from -mtkModifyApi alone, that file
        // is not rewritten.
        if (!sModifyAPIFile.isEmpty() && !sBasicHiddenAPIFile.isEmpty() && !sBspHiddenAPIFile.isEmpty()) {
            checker.dump();
        }

        // Without -apk, the run ends once the set is built.
        if (!sProductionPartionPathString.isEmpty()) {
            Demo demo = new Demo();
            demo.findAllPartitionApk();
            demo.generateAllApkApiFile();
        }

        System.out.println("All Product API Checker job done!!");
    }
}
