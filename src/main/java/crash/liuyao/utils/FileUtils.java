package crash.liuyao.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文本文件读写（UTF-8）
 */
public class FileUtils {

    /**
     * Reads the whole file, newlines kept.
     */
    public static String readStringFromtxt(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content, creating the file when it is missing.
     */
    public static void writeStringToTxt(String path, String content) throws IOException {
        // With no options an existing file is truncated. The parent folder must already exist.
        Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
    }
}
