package com.dalrafen.cmdlib.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /**
     * Reads the whole file in the named charset, or in UTF-8 when Java does not know the name
     * (as with "UTF_8"). A file that cannot be read gives empty text.
     */
    public static StringBuilder readFile(String path, String charsetName) {
        Charset charset = Charset.isSupported(charsetName) ? Charset.forName(charsetName) : StandardCharsets.UTF_8;
        StringBuilder text = new StringBuilder();
        try {
            text.append(new String(Files.readAllBytes(Paths.get(path)), charset));
        } catch (IOException e) {
            LogUtils.err("readFile " + path + ": " + e.getMessage());
        }
        return text;
    }

    /**
     * Removes spaces, tabs, carriage returns and line feeds.
     */
    public static String replaceBlank(String str) {
        return str == null ? "" : str.replaceAll("[ \t\r\n]", "");
    }
}
