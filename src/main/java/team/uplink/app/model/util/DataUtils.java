/*
 * Provides file helpers: a MIME type guess from a file name or URL, a byte-for-byte file copy, and
 * a coarse FileType chosen from a name's ending. getFileType and getFileTypeFromId both pass
 * through the same is*File checks, which run in a fixed order and hand the string to the private
 * FilePickerUtils suffix match.
 */
package team.uplink.app.model.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class DataUtils {

    /**
     * Uses the platform's name-based guess first and only on null scans for extension substrings
     * anywhere in the string; these are plain contains tests, so the first match in written order
     * decides, even when the text sits mid-name, and a name ending in .docx is caught by the .doc
     * test.
     */
    public static String getMimeType(String fileUrl) {
        String type = URLConnection.guessContentTypeFromName(fileUrl);
        if (type == null) {
            if (fileUrl.contains(".doc") || fileUrl.contains(".docx")) {
                // word document
                type = "application/msword";
            } else if (fileUrl.contains(".pdf")) {
                // PDF document
                type = "application/pdf";
            } else if (fileUrl.contains(".ppt") || fileUrl.contains(".pptx")) {
                // powerpoint
                type = "application/vnd.ms-powerpoint";
            } else if (fileUrl.contains(".xls") || fileUrl.contains(".xlsx")) {
                // excel
                type = "application/vnd.ms-excel";
            } else if (fileUrl.contains(".zip") || fileUrl.contains(".rar")) {
                // compressed type
                type = "application/zip";
            } else if (fileUrl.contains(".rtf")) {
                // rtf type
                type = "application/rtf";
            } else if (fileUrl.contains(".wav") || fileUrl.contains(".mp3")) {
                // audio type
                type = "audio/x-wav";
            } else if (fileUrl.contains(".gif")) {
                // gif type
                type = "image/gif";
            } else if (fileUrl.contains(".jpg") || fileUrl.contains(".jpeg") || fileUrl.contains(".png")) {
                // jpg or png type
                type = "image/jpeg";
            } else if (fileUrl.contains(".txt")) {
                // text file type
                type = "text/plain";
            } else if (fileUrl.contains(".3gp") || fileUrl.contains(".mpg") || fileUrl.contains(".mpeg") || fileUrl.contains(".mpe") || fileUrl.contains(".mp4") || fileUrl.contains(".avi")) {
                // video type
                type = "video/*";
            } else {
                // Nothing matched, so the caller gets the wildcard type rather than null.
                type = "*/*";
            }
        }
        return type;
    }

    /**
     * Copies inputPath to outputPath after creating the output's parent directories; outputPath
     * needs a parent part, and the output is recreated empty before the input is opened, so a
     * missing input throws FileNotFoundException after leaving an empty output file.
     */
    public static void copyFile(String inputPath, String outputPath) throws IOException {

        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);

        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        // Deleting and re-creating starts the output as an empty file even when one already
        // existed.
        if (outputFile.exists()) {
            outputFile.delete();
            outputFile.createNewFile();
        } else {
            outputFile.createNewFile();
        }

        InputStream in = new FileInputStream(inputFile);
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes just read, so a final partial buffer is not padded.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when reading or writing throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }


    public enum FileType {
        PDF,
        WORD,
        EXCEL,
        PPT,
        TXT,
        UNKNOWN,
        IMAGE,
        VIDEO
    }

    /**
     * The empty-extension check only rejects names ending in a dot, since a name with no dot
     * yields the whole name; the type tests then run on the full path, so README falls through to
     * UNKNOWN while notes.TXT matches TXT after lower-casing.
     */
    public static FileType getFileType(String path) {
        File file = new File(path);

        String extension = FilePickerUtils.getFileExtension(file);
        if (TextUtils.isEmpty(extension)) return FileType.UNKNOWN;
        if (isExcelFile(path)) return FileType.EXCEL;
        if (isDocFile(path)) return FileType.WORD;
        if (isPPTFile(path)) return FileType.PPT;
        if (isPDFFile(path)) return FileType.PDF;
        if (isTxtFile(path)) return FileType.TXT;
        if (isImageFile(path)) return FileType.IMAGE;
        if (isVideoFile(path)) return FileType.VIDEO;

        return FileType.UNKNOWN;
    }

    /**
     * Works on the text after the last dot of id, or all of id if there is none; a null id throws
     * inside the try, leaving the extension empty, so the result is UNKNOWN. For example, scan.PDF
     * gives PDF.
     */
    public static FileType getFileTypeFromId(String id) {
        String extension = "";
        try {
            extension = id.substring(id.lastIndexOf(".") + 1);
        } catch (Exception e) {

        }

        if (TextUtils.isEmpty(extension)) return FileType.UNKNOWN;
        if (isExcelFile(extension)) return FileType.EXCEL;
        if (isDocFile(extension)) return FileType.WORD;
        if (isPPTFile(extension)) return FileType.PPT;
        if (isPDFFile(extension)) return FileType.PDF;
        if (isTxtFile(extension)) return FileType.TXT;
        if (isImageFile(extension)) return FileType.IMAGE;
        if (isVideoFile(extension)) return FileType.VIDEO;

        return FileType.UNKNOWN;
    }

    /**
     * Each is*File test is a case-insensitive suffix match without the dot, so both data.xls and a
     * name like bigxls count as Excel.
     */
    public static boolean isExcelFile(String path) {
        return FilePickerUtils.contains(new String[]{"xls", "xlsx"}, path);
    }

    public static boolean isDocFile(String path) {
        return FilePickerUtils.contains(new String[]{"doc", "docx", "dot", "dotx"}, path);
    }

    public static boolean isPPTFile(String path) {
        return FilePickerUtils.contains(new String[]{"ppt", "pptx"}, path);
    }

    public static boolean isPDFFile(String path) {
        return FilePickerUtils.contains(new String[]{"pdf"}, path);
    }

    public static boolean isTxtFile(String path) {
        return FilePickerUtils.contains(new String[]{"txt"}, path);
    }

    public static boolean isImageFile(String path) {
        return FilePickerUtils.contains(new String[]{"jpg", "jpeg", "png", "gif", "bmp"}, path);
    }

    public static boolean isVideoFile(String path) {
        return FilePickerUtils.contains(new String[]{"mp4", "mpeg", "mov", "webm", "avi", "wmv"}, path);
    }


    /**
     * Holds the name-parsing and suffix-matching helpers shared by the two file-type lookups.
     */
    private static class FilePickerUtils {
        /**
         * Reads only the last path element, so dots in directory names are ignored; with no dot,
         * lastIndexOf gives -1 and the whole name comes back.
         */
        public static String getFileExtension(File file) {
            String ext = "";
            String path = file.getName();
            try {
                ext = path.substring(path.lastIndexOf(".") + 1);
            } catch (Exception e) {

            }
            return ext;
        }

        public static boolean contains(String[] extensions, String path) {
            for (String ext : extensions) {
                // The path is lower-cased before each comparison, while the listed extensions are
                // already lower case, which makes the match case-insensitive.
                if (path.toLowerCase().endsWith(ext)) return true;
            }
            return false;
        }
    }

}
