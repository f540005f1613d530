/*
 * Stand-in for Android's dexdeps tool, which no registry serves. It understands only what
 * Demo.dexdepsAPK asks of it: "java -jar dexdeps.jar --format=brief APK". It reads every
 * classes*.dex of the apk with dexlib2 and prints the fields and methods referenced on classes
 * that the apk does not define, in the brief form that APKAPIChecker parses:
 *   Fields:
 *   android.media.MediaCodecInfo$CodecProfileLevel.level1 : I
 *   Methods:
 *   android.os.Binder.<init> : ()V
 */
package dexdeps;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.dexbacked.reference.DexBackedFieldReference;
import org.jf.dexlib2.dexbacked.reference.DexBackedMethodReference;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {

    public static void main(String[] args) throws IOException {
        List<DexBackedDexFile> dexFiles = new ArrayList<>();
        // Only the last argument is read, so options are ignored and the brief listing is always
        // printed, whereas dexdeps itself honours --format and can print XML.
        try (ZipFile apk = new ZipFile(args[args.length - 1])) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().matches("classes\\d*\\.dex")) {
                    dexFiles.add(DexBackedDexFile.fromInputStream(Opcodes.getDefault(),
                            new BufferedInputStream(apk.getInputStream(entry))));
                }
            }
        }

        HashSet<String> definedClasses = new HashSet<>();
        for (DexBackedDexFile dex : dexFiles) {
            for (DexBackedClassDef classDef : dex.getClasses()) {
                definedClasses.add(classDef.getType());
            }
        }

        TreeSet<String> fields = new TreeSet<>();
        TreeSet<String> methods = new TreeSet<>();
        for (DexBackedDexFile dex : dexFiles) {
            for (DexBackedFieldReference field : dex.getFieldSection()) {
                if (!definedClasses.contains(field.getDefiningClass())) {
                    fields.add(className(field.getDefiningClass()) + "." + field.getName() + " : " + field.getType());
                }
            }
            for (DexBackedMethodReference method : dex.getMethodSection()) {
                if (!definedClasses.contains(method.getDefiningClass())) {
                    methods.add(className(method.getDefiningClass()) + "." + method.getName() + " : ("
                            + String.join("", method.getParameterTypes()) + ")" + method.getReturnType());
                }
            }
        }

        System.out.println("Fields:");
        fields.forEach(System.out::println);
        System.out.println("Methods:");
        methods.forEach(System.out::println);
    }

    /** "Landroid/os/Binder;" gives "android.os.Binder"; array types keep their descriptor. */
    private static String className(String descriptor) {
        if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
            return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        }
        return descriptor;
    }
}
