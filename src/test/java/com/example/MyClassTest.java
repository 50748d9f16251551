/*
 * Tests MyClass end to end by building a dex from generated smali, zipping it as an APK, running
 * the tool in-process and checking the JSON of class names it writes. Both tests also run the tool
 * in a child JVM and check its exit status. The smali helper writes classes whose methods carry
 * the JUnit Test annotation. run starts java on the same classpath, so a failing exit status can
 * be observed without ending the test JVM.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyClassTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each named method becomes a public no-argument void method carrying the org/junit/Test
     * annotation. Slashes in the class name become underscores in the file name, so com/t/Helper
     * is written as com_t_Helper.smali.
     */
    private void smali(Path dir, String name, String... testMethods) throws Exception {
        StringBuilder text = new StringBuilder(".class public L" + name + ";\n.super Ljava/lang/Object;\n");
        for (String method : testMethods) {
            text.append(".method public ").append(method).append("()V\n.registers 1\n")
                .append(".annotation runtime Lorg/junit/Test;\n.end annotation\nreturn-void\n.end method\n");
        }
        Files.writeString(dir.resolve(name.replace('/', '_') + ".smali"), text);
    }

    private Process run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), MyClass.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout means one read drains all of the child's output.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    public void writesEachTestClassOnceToTheParentOfTheApkDirectory() throws Exception {
        Path src = temp.newFolder("smali").toPath();
        smali(src, "com/t/LoginTest", "opens", "fails");
        smali(src, "com/t/Helper");
        smali(src, "com/t/MainTest", "starts");
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = temp.getRoot() + "/classes.dex";
        assertTrue(Smali.assemble(options, src.toString()));

        // The APK is placed in proj/build, and the tool is expected to write its output to proj,
        // the parent of that directory.
        File apk = new File(temp.newFolder("proj", "build"), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(Path.of(options.outputDexFile)));
        }
        MyClass.main(new String[] {"-i", apk.getPath()});

        Path output = temp.getRoot().toPath().resolve("proj/ClassNames.json");
        // Helper has no test methods, so only the two test classes are expected, in this order.
        assertEquals("{\"Classnames\":[\"com.t.LoginTest\",\"com.t.MainTest\"]}", Files.readString(output));

        // When the output cannot be written, the exit status says so.
        Files.delete(output);
        // A directory at the output path makes writing the file fail.
        Files.createDirectory(output);
        Process child = run("-i", apk.getPath());
        // Draining the output before waitFor keeps the child from blocking on a full pipe.
        child.getInputStream().readAllBytes();
        assertEquals(1, child.waitFor());
    }

    @Test
    public void withoutInputPrintsUsageAndExitsWithOne() throws Exception {
        Process child = run();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, child.waitFor());
        assertTrue(output, output.contains("Missing required option: i"));
        assertTrue(output, output.contains("usage: utility-name"));
    }
}
