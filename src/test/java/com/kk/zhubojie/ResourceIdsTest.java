package com.kk.zhubojie;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** Each resource that aapt packages must carry the number that the hand-written R.java gives it. */
public class ResourceIdsTest {

    @Test
    public void packagedIdsEqualRJava() throws Exception {
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
            String[] f = line.split(" ");
            if (!f[0].equals("int") || f[1].equals("styleable")) {
                continue;
            }
            int number = Integer.decode(f[3]);
            Class<?> type = Class.forName("com.kk.zhubojie.R$" + f[1]);
            assertEquals(f[1] + "/" + f[2], number, type.getField(f[2]).getInt(null));
        }
    }
}
