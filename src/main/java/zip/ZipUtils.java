package zip;

import com.pelnemex.common.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips the files and folders at srcFilePaths into one zip at destFilePath. A file is stored
     * under its name, a folder under its name with everything below it ("Logs/crash.log"); a path
     * that does not exist is left out, and so is a second entry of the same name.
     *
     * @return false when the zip could not be written
     */
    public static boolean zipFiles(String[] srcFilePaths, String destFilePath) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destFilePath))) {
            Set<String> names = new HashSet<>();
            for (String path : srcFilePaths) {
                File file = new File(path);
                if (file.exists()) {
                    addEntry(out, file, "", names);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.e(e, "zipFiles " + destFilePath);
            return false;
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String parent, Set<String> names) throws IOException {
        String name = parent + file.getName();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/", names);
                }
            }
            return;
        }
        if (names.add(name)) {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }
}
