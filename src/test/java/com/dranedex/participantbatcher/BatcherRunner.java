package com.dranedex.participantbatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the batcher the way a user does: a child JVM on the test class path,
 * with an instance file written into a folder on that class path.
 */
public class BatcherRunner {

    /**
     * Writes instance.properties into the test class folder: the Share mode
     * folders under root, short wait times, schema validation and log4j
     * settings, then the given settings, which win.
     */
    public static void writeInstance(String instance, File root, String... settings) throws Exception {
        // The test class folder is on the child JVM's class path, so the instance file written
        // here can be found there.
        File classDir = new File(BatcherRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Defaults come first and the caller's settings are appended. A later duplicate key
        // replaces the earlier one when the properties are loaded.
        List<String> lines = new ArrayList<String>(Arrays.asList("commode=Share", "processtype=2",
                "pninbox=" + root + "/market/inbox", "pnoutbox=" + root + "/market/outbox",
                "pnstopbox=" + root + "/market/stopbox", "plinbox=" + root + "/local/inbox",
                "ploutbox=" + root + "/local/outbox", "stopfiledir=" + root + "/stop",
                "monitordir=" + root + "/monitor", "resendcontroldir=" + root + "/monitor",
                "processwaittime=300", "exceptwaittime=300", "resendwaittime=300", "cleanwaittime=300",
                "monitorwaittime=2500", "stopfilewaittime=5000", "schemavalidation=true",
                "schemacache1=" + new File("conf/aseXML_r25.xsd").getAbsolutePath(),
                "ackschemanamespace=urn:aseXML:r25", "ackschemalocation=aseXML_r25.xsd",
                "log4j.rootLogger=DEBUG, file", "log4j.appender.file=org.apache.log4j.FileAppender",
                "log4j.appender.file.File=" + root + "/batcher.log",
                "log4j.appender.file.layout=org.apache.log4j.SimpleLayout"));
        lines.addAll(Arrays.asList(settings));
        // monitordir and resendcontroldir both point at this folder.
        new File(root, "monitor").mkdirs();
        // Named after the instance, which is the first argument given to InstanceBatcher.
        FileWriter w = new FileWriter(new File(classDir, instance + ".properties"));
        for (String line : lines) {
            w.write(line + "\n");
        }
        w.close();
    }

    /** Starts a main class in a child JVM, its output going to the file out. */
    public static Process start(File out, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and written to out, for looking into a
        // failed run.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    /** Runs InstanceBatcher instance participant to its end; returns the exit code. */
    public static int runInstance(File root, String instance, String participant) throws Exception {
        Process p = start(new File(root, "out.txt"), "com.dranedex.participantbatcher.InstanceBatcher", instance, participant);
        // A run that has not ended after 60 seconds is killed, and the test fails.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("InstanceBatcher did not end");
        }
        return p.exitValue();
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** An aseXML message from MARKET to To, with the given MessageDate and one transaction. */
    public static String message(String to, String messageDate, String transaction) {
        return "<?xml version=\"1.0\"?>\n<ase:aseXML xmlns:ase=\"urn:aseXML:r25\"><Header>"
                + "<From description=\"Market\">MARKET</From><To>" + to + "</To><MessageID>M-1</MessageID>"
                + "<MessageDate>" + messageDate + "</MessageDate><TransactionGroup>MTRD</TransactionGroup></Header>"
                + "<Transactions><Transaction transactionID=\"T-1\"><" + transaction + "/></Transaction></Transactions></ase:aseXML>";
    }

    /** An ack from MARKET with the given status and, if not null, an event code. */
    public static String ack(String status, String code) {
        return "<?xml version=\"1.0\"?>\n<ase:aseXML xmlns:ase=\"urn:aseXML:r25\"><Header>"
                + "<From>MARKET</From><To>P1</To><MessageID>A-1</MessageID><MessageDate>2026-12-10T10:00:00</MessageDate>"
                + "<TransactionGroup>MTRD</TransactionGroup></Header><Acknowledgements>"
                + "<MessageAcknowledgement initiatingMessageID=\"M-1\" status=\"" + status + "\">"
                + (code == null ? "" : "<Event><Code>" + code + "</Code></Event>")
                + "</MessageAcknowledgement></Acknowledgements></ase:aseXML>";
    }

    /** Zips text as the one entry name into zipFile. */
    public static void zip(File zipFile, String name, String text) throws IOException {
        zipFile.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
