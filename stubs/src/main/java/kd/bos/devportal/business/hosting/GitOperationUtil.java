/*
 * Stand-in for the host platform: git helpers. Hidden files (a name starting with a dot) are not
 * put in the repository.
 */
package kd.bos.devportal.business.hosting;

public class GitOperationUtil {

    public static boolean isIgnoreFile(String fileName) {
        return fileName == null || fileName.startsWith(".");
    }
}
