// Stand-in for the maker's commons library (not served by any registry): file helpers.
package com.bruhnNewtech.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String getFileContentsAsString(File source) throws IOException {
        return new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
    }
}
