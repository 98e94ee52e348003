/*
 * Runs the batcher once for participant P7 with one custom clean rule whose folders are named
 * through %participant%, then checks which files were moved, left or deleted. The rule takes .txt
 * files whose names match ^keep_ from P7/from to P7/to. With cleanage=1, a file in the target
 * folder older than one day is expected to be removed while a new one stays.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The custom clean job, its folders named through %participant%.
 */
public class CustomCleanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movesMatchingFilesAndDeletesAgedOnes() throws Exception {
        File root = tmp.getRoot();
        File from = new File(root, "P7/from");
        File to = new File(root, "P7/to");
        write(new File(from, "keep_1.txt"), "moved");
        write(new File(from, "other_1.txt"), "mask does not match");
        write(new File(from, "keep_2.log"), "extension does not match");
        File aged = new File(to, "aged.txt");
        write(aged, "two days old");
        // Sets the time two days back: 2 * 24 * 60 * 60 * 1000 = 172800000 ms, with the 2L making
        // the product a long.
        aged.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        File young = new File(to, "young.txt");
        write(young, "new");
        writeInstance("clean", root, "cleanage=1",
                "customclean1=" + root + "/%participant%/from;" + root + "/%participant%/to;.txt;^keep_");

        assertEquals(0, runInstance(root, "clean", "P7"));

        assertTrue(new File(to, "keep_1.txt").exists());
        assertFalse(new File(from, "keep_1.txt").exists());
        assertTrue(new File(from, "other_1.txt").exists());
        assertTrue(new File(from, "keep_2.log").exists());
        // Only aged.txt is past the one day of cleanage, so it is the only file in the target
        // folder expected to be gone.
        assertFalse(aged.exists());
        assertTrue(young.exists());
    }
}
