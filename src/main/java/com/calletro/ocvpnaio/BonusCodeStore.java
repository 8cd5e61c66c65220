/*
 * Keeps one bonus code as a plain text file named bonuscode in the ocvpnaio folder on external
 * storage. saveBonusCode writes it and loadBonusCode reads it back, and both reach the same path
 * through bonusFile and storageDir.
 */
package com.calletro.ocvpnaio;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class BonusCodeStore {


    public static void saveBonusCode(String bonusCode) {
        File aioCodeFile = bonusFile("bonuscode");
        try {
            FileUtils.writeStringToFile(aioCodeFile, bonusCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String loadBonusCode() {
        return readFile("bonuscode");
    }

    static File bonusFile(String name) {
        // storageDir already ends with a slash, so the name is appended directly.
        return new File(storageDir() + name);
    }

    static String storageDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/ocvpnaio/";
    }


    public static String readFile(String name) {
        File f = bonusFile(name);
        // A missing file returns null, the same result as a read error, so callers can't tell the
        // two apart.
        if (!f.exists()) return null;
        try {
            return FileUtils.readFileToString(f);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


}
