/*
 * JUnit tests that drive Demo.main through its modes: turning a product current.txt into signature
 * lines, taking the difference of two hidden-API lists, scanning a folder of apks, and refusing
 * bad argument sets. Each test writes its inputs under a TemporaryFolder, passes them as -key=path
 * arguments and then checks the output files. Outputs whose order is not fixed are compared as
 * sets, while the signature test compares an ordered list and so also pins the output order.
 */
package com.mediatek.productApiChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the checker's jobs through Demo.main. Demo and HiddenAPIChecker keep their state in static
 * fields, so each test starts from the state of a new JVM.
 */
public class DemoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void resetStatics() {
        // Clears every path field that Demo.main fills from arguments, so a flag given in one run
        // cannot leak into the next.
        Demo.sBasicHiddenAPIFile = Demo.sBspHiddenAPIFile = Demo.sModifyAPIFile = "";
        Demo.sProductionPartionPathString = "";
        Demo.sProductPartionAllApiString = Demo.sProductPartionApkUsedModifyApiString = "";
        Demo.mProductCurrentFilePath = Demo.mSignatureFilePath = "";
        // The modify-API set is static as well, so it is emptied along with the paths.
        HiddenAPIChecker.mtkModifyAPISet.clear();
    }

    /**
     * Files.write puts a line separator after every line, including the last.
     */
    private File write(String name, String... lines) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /**
     * Sets drop order and duplicates, for outputs whose order is not fixed.
     */
    private static HashSet<String> lines(File file) throws IOException {
        return new HashSet<>(Files.readAllLines(file.toPath()));
    }

    @Test
    public void productCurrentToSignature() throws IOException {
        // The input mixes ctors, fields, generics, arrays, throws clauses, the nested Default and
        // Stub classes, an enum and a default method, to cover each kind of line.
        File current = write("current.txt",
                "package a.b {",
                "  public class Foo {",
                "    ctor public Foo();",
                "    method public boolean bar(int, String);",
                "    field public long mX;",
                "    method protected abstract int size();",
                "    method public void put(java.util.Map<java.lang.String,java.lang.Integer>, int[][]);",
                "  }",
                "  public interface IFoo extends android.os.IInterface {",
                "    field public static final int MAX = 1;",
                "    method public void x() throws android.os.RemoteException;",
                "  }",
                "  public static class IFoo.Default implements a.b.IFoo {",
                "    method public void x() throws android.os.RemoteException;",
                "  }",
                "  public abstract static class IFoo.Stub extends android.os.Binder implements a.b.IFoo {",
                "    ctor public IFoo.Stub();",
                "  }",
                "  public static enum Foo.Color {",
                "    enum_constant public static final a.b.Foo.Color RED;",
                "  }",
                "  public interface Listener {",
                "    method public default void on();",
                "  }",
                "}");
        File signature = new File(tmp.getRoot(), "signature.txt");

        Demo.main(new String[] {"-current=" + current, "-signature=" + signature});

        assertEquals(Arrays.asList(
                "a.b.Foo.<init> : ()V",
                "a.b.Foo.bar : (ILjava/lang/String;)Z",
                "a.b.Foo.mX : J",
                "a.b.Foo.size : ()I",
                "a.b.Foo.put : (Ljava/util/Map;[[I)V",
                "a.b.IFoo.MAX : I",
                "a.b.IFoo.x : ()V",
                "a.b.Foo$Color.RED : La/b/Foo$Color;",
                "a.b.Listener.on : ()V"), Files.readAllLines(signature.toPath()));
    }

    @Test
    public void modifiedHiddenApiList() throws IOException {
        // La/A;->a()V is in both lists and La/B;->b()V only in basic, so the expected output holds
        // just the two entries that are in bsp but not in basic.
        File basic = write("basic.txt", "La/A;->a()V", "La/B;->b()V");
        File bsp = write("bsp.txt", "La/A;->a()V", "La/C;->c()V", "La/D;->d:I");
        File modify = new File(tmp.getRoot(), "modify.txt");

        Demo.main(new String[] {"-basic=" + basic, "-bsp=" + bsp, "-mtkModifyApi=" + modify});

        assertEquals(new HashSet<>(Arrays.asList("La/C;->c()V", "La/D;->d:I")), lines(modify));
    }

    /**
     * The dex is stored as classes.dex, a name the dexdeps stub's classes*.dex match picks up.
     */
    private void writeApk(File apk, File dex) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
            zip.closeEntry();
        }
    }

    @Test
    public void apkScan() throws IOException {
        // The smali references a field, a static method, a constructor and another static method
        // on framework classes, plus a call to its own class, which is not expected in the output
        // because the apk defines it.
        File smali = write("Main.smali",
                ".class public Lcom/example/Main;",
                ".super Ljava/lang/Object;",
                ".method public static run()V",
                "    .registers 2",
                "    sget v0, Landroid/media/MediaCodecInfo$CodecProfileLevel;->level1:I",
                "    const-string v1, \"x\"",
                "    invoke-static {v1}, Landroid/icu/lang/UCharacter$UnicodeBlock;->canContain(Ljava/lang/String;)Z",
                "    new-instance v0, Landroid/os/Binder;",
                "    invoke-direct {v0}, Landroid/os/Binder;-><init>()V",
                "    invoke-static {}, Landroid/view/CompositionSamplingListener;->destroy()V",
                "    invoke-static {}, Lcom/example/Main;->run()V",
                "    return-void",
                ".end method");
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = new File(tmp.getRoot(), "classes.dex").getPath();
        // assemble returns false on a smali error, so the test stops here instead of scanning a
        // missing dex.
        assertTrue(Smali.assemble(options, smali.getPath()));
        File apks = tmp.newFolder("apks");
        writeApk(new File(apks, "Foo.apk"), new File(options.outputDexFile));
        // Both apks hold the same dex and differ only in name.
        writeApk(new File(apks, "Chrome.apk"), new File(options.outputDexFile));
        // The list names three of the four framework members referenced plus one that is never
        // referenced; Binder.<init> is not on it.
        File list = write("list.txt",
                "Landroid/media/MediaCodecInfo$CodecProfileLevel;->level1:I",
                "Landroid/icu/lang/UCharacter$UnicodeBlock;->canContain(Ljava/lang/String;)Z",
                "Landroid/view/CompositionSamplingListener;->destroy()V",
                "Landroid/os/Other;->other()V");
        File out = new File(tmp.getRoot(), "out");

        Demo.main(new String[] {"-mtkModifyApi=" + list, "-apk=" + apks, "-out=" + out});

        // Foo.txt holds the whole dependency listing, headers included, whether or not a member is
        // on the list.
        assertEquals(new HashSet<>(Arrays.asList("Fields:", "Methods:",
                "android.media.MediaCodecInfo$CodecProfileLevel.level1 : I",
                "android.icu.lang.UCharacter$UnicodeBlock.canContain : (Ljava/lang/String;)Z",
                "android.os.Binder.<init> : ()V",
                "android.view.CompositionSamplingListener.destroy : ()V")), lines(new File(out, "Foo.txt")));
        // CompositionSamplingListener.destroy is referenced and listed yet expected to be absent,
        // and Other.other is listed but unreferenced, so only two of the list's entries appear.
        assertEquals(new HashSet<>(Arrays.asList(
                "android.media.MediaCodecInfo$CodecProfileLevel.level1 : I",
                "android.icu.lang.UCharacter$UnicodeBlock.canContain : (Ljava/lang/String;)Z")),
                lines(new File(out, "Foo_usedMtkModifyApi.txt")));
        // Though Chrome.apk carries the same dex as Foo.apk, both of its outputs are expected to
        // exist and be empty.
        assertEquals(0, new File(out, "Chrome.txt").length());
        assertTrue(new File(out, "Chrome_usedMtkModifyApi.txt").exists());
        assertEquals(0, new File(out, "Chrome_usedMtkModifyApi.txt").length());
    }

    @Test
    public void missingProductCurrentWritesNoSignature() {
        File signature = new File(tmp.getRoot(), "signature.txt");

        // The current file does not exist, and the expected result is no signature file at all
        // rather than an empty one.
        Demo.main(new String[] {"-current=" + new File(tmp.getRoot(), "missing.txt"), "-signature=" + signature});

        assertFalse(signature.exists());
    }

    @Test
    public void invalidArgsAreRefused() throws IOException {
        String basic = write("basic.txt", "La/A;->a()V").getPath();
        String bsp = write("bsp.txt", "La/A;->a()V").getPath();
        String apks = tmp.newFolder("apks").getPath();
        String out = "-out=" + new File(tmp.getRoot(), "out");
        String missing = new File(tmp.getRoot(), "missing.apk").getPath();
        // Each case breaks one rule: basic and bsp with no output list; bsp with no basic; an apk
        // path that does not exist; no -out; a missing list file; a missing basic file; a missing
        // bsp file; basic with no bsp; and an -out argument carrying a second "=".
        List<String[]> cases = Arrays.asList(
                new String[] {"-basic=" + basic, "-bsp=" + bsp},
                new String[] {"-bsp=" + bsp, "-mtkModifyApi=" + basic},
                new String[] {"-apk=" + missing, out, "-mtkModifyApi=" + basic},
                new String[] {"-apk=" + apks, "-mtkModifyApi=" + basic},
                new String[] {"-apk=" + apks, out, "-mtkModifyApi=" + missing},
                new String[] {"-apk=" + apks, out, "-basic=" + missing, "-bsp=" + bsp},
                new String[] {"-apk=" + apks, out, "-basic=" + basic, "-bsp=" + missing},
                new String[] {"-apk=" + apks, out, "-basic=" + basic, "-mtkModifyApi=" + basic},
                new String[] {"-apk=" + apks, out + "=x", "-mtkModifyApi=" + basic});
        for (String[] args : cases) {
            // Called directly because @Before runs once per test, not once per case.
            resetStatics();
            try {
                Demo.main(args);
                fail("accepted " + Arrays.toString(args));
            } catch (RuntimeException e) {
                // A refusal must be a RuntimeException whose message contains "invalid args"; one
                // without that text fails this assertion.
                assertTrue(e.getMessage(), e.getMessage().contains("invalid args"));
            }
        }
    }
}
