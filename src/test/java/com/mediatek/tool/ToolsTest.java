/*
 * Tests two standalone tools by placing inputs where each tool looks and checking the single
 * output file it writes. FindGMSApkInProductImage reads a static folder field, which the test
 * swaps for a temporary folder and restores afterwards; FindMissedProductApi has no such field, so
 * its test creates the fixed paths itself and deletes them in finally.
 */
package com.mediatek.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The tools read and write the fixed paths of their fields; off Windows these are names in the
 * working directory, which the tests create and remove.
 */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, String... lines) throws IOException {
        // getAbsoluteFile is needed because a bare relative name has no parent, and getParentFile
        // would then return null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static HashSet<String> lines(File file) throws IOException {
        return new HashSet<>(Files.readAllLines(file.toPath()));
    }

    @Test
    public void findGmsApkInProductImage() throws IOException {
        // Only Maps is an APPS module marked LOCAL_PRODUCT_MODULE here; SystemApp lacks the
        // product flag and libfoo is a library.
        write(new File(tmp.getRoot(), "apps/Android.mk"),
                "include $(CLEAR_VARS)",
                "LOCAL_MODULE := Maps",
                "LOCAL_MODULE_CLASS := APPS",
                "LOCAL_PRODUCT_MODULE := true",
                "include $(BUILD_PREBUILT)",
                "include $(CLEAR_VARS)",
                "LOCAL_MODULE := SystemApp",
                "LOCAL_MODULE_CLASS := APPS",
                "include $(BUILD_PREBUILT)",
                "include $(CLEAR_VARS)",
                "LOCAL_MODULE := libfoo",
                "LOCAL_MODULE_CLASS := SHARED_LIBRARIES",
                "LOCAL_PRODUCT_MODULE := true",
                "include $(BUILD_PREBUILT)");
        // This module has both the class and the product flag, yet the expected output leaves it
        // out.
        write(new File(tmp.getRoot(), "apps/Other.mk"),
                "include $(CLEAR_VARS)",
                "LOCAL_MODULE := Ignored",
                "LOCAL_MODULE_CLASS := APPS",
                "LOCAL_PRODUCT_MODULE := true",
                "include $(BUILD_PREBUILT)");
        File fixed = FindGMSApkInProductImage.mGmsPackage;
        File apkIgnored = new File("apkIgnored.txt");
        // Swapped before main runs and restored in finally so other tests see the fixed path.
        FindGMSApkInProductImage.mGmsPackage = tmp.getRoot();
        try {
            FindGMSApkInProductImage.main(new String[0]);

            assertEquals(Collections.singleton("Maps.apk"), lines(apkIgnored));
        } finally {
            FindGMSApkInProductImage.mGmsPackage = fixed;
            apkIgnored.delete();
        }
    }

    @Test
    public void findMissedProductApi() throws IOException {
        // The tool reads these exact paths; off Windows each backslashed string is a single
        // relative name in the working directory.
        File productList = new File("F:\\TK3.0\\ProductApiList_q0.mp1_p7.txt");
        File apkApis = new File("F:\\TK3.0\\out_q0_mp1_p9_all");
        File missed = new File("F:\\TK3.0\\mMissedProductApi_q0.mp1_p9.txt");
        try {
            write(productList, "a.A.a : ()V");
            write(new File(apkApis, "sub/Foo_usedMtkModifyApi.txt"), "a.A.a : ()V", "a.B.b : I");
            write(new File(apkApis, "Bar_usedMtkModifyApi.txt"), "a.C.c : ()V", "a.B.b : I");
            write(new File(apkApis, "Bar.txt"), "a.D.d : ()V");

            FindMissedProductApi.main(new String[0]);

            // Expected: entries of every *_usedMtkModifyApi.txt under the folder, subfolder
            // included, that are not in the product list; a.A.a is listed so it drops out, a.B.b
            // is in both files but appears once, and Bar.txt contributes nothing.
            assertEquals(new HashSet<>(Arrays.asList("a.B.b : I", "a.C.c : ()V")), lines(missed));
        } finally {
            // Children come before their folders because File.delete fails on a non-empty
            // directory.
            for (File file : new File[] {productList, missed, new File(apkApis, "sub/Foo_usedMtkModifyApi.txt"),
                    new File(apkApis, "sub"), new File(apkApis, "Bar_usedMtkModifyApi.txt"),
                    new File(apkApis, "Bar.txt"), apkApis}) {
                file.delete();
            }
        }
    }
}
