package ObroVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Function used in standard file operations.
 */

public class FileUtil {

    /**
     * Checks if the file is marked hidden.
     * @param file Reference to the file.
     */
    public static boolean isHidden(File file) {
        return file.isHidden();
    }

    /**
     * Resolves a path below a base directory and returns its canonical form.
     * @param basePath The base directory.
     * @param path Additional path information.
     */
    public static String getCanonicalPath(String basePath, String path) {
        // remove the '/' at the start of the path.
        String relativePath = path;
        // A leading '/' or '\' is dropped so the path is always joined under basePath, e.g. base
        // "/srv" and path "/a/b" resolve below "/srv" as "/srv/a/b".
        if (isAbsolutePath(relativePath) == true) {
            relativePath = relativePath.substring(1);
        }

        // check if the path is a drive letter.
        if (basePath.endsWith(":") == true) {
            // A bare drive such as "C:" gets a '/' so the join lands in the drive root, giving
            // "C:/a" rather than "C:a".
            basePath += '/';
        }

        // get the canonical path.
        File file = new File(basePath, relativePath);
        String canonicalPath = null;
        String canonicalBase = null;

        // get the canonical path.
        try {
            // Canonical resolution collapses "." and ".." segments before the containment check
            // below, so "a/../../x" is judged by where it really ends up. The base is resolved the
            // same way, so a relative base or one under a link is compared in the same form.
            canonicalPath = file.getCanonicalPath();
            canonicalBase = new File(basePath).getCanonicalPath();
        }
        catch (IOException ex) {
            throw new CompressionException(
                2001,
                "Could not get canonical path for\"" + path + "\": " + CompressionException.describe(ex));
        }

        // ensure path is valid.
        if (isOutsideParent(canonicalPath, canonicalBase) == true) {
            // A path that resolves outside basePath is rejected with the same code 2001 as a
            // resolution failure.
            throw new CompressionException(2001,
                "Specified path is invalid (\"" + path + "\")");
        }

        return canonicalPath;
    }

    /**
     * Checks if the path is outside the parent directory.
     * @param path The path to check.
     * @param parent The parent path.
     */
    public static boolean isOutsideParent(String path, String parent) {
        // normalize strings.
        path = normalizePath(path.toLowerCase());
        // Both sides are lowercased and normalized, so the comparison ignores case and treats '/'
        // and '\' alike, e.g. "C:\Data\a" counts as inside "c:/data".
        parent = normalizePath(parent.toLowerCase());

        // update flag.
        if (path.length() < parent.length()) {
            // A path shorter than its parent cannot lie inside it.
            return true;
        }

        if (path.equals(parent)) {
            // A path equal to its parent counts as inside.
            return false;
        }

        // the parent must match a whole path segment.
        String prefix = parent.endsWith("/") ? parent : parent + "/";
        // The parent must be followed by a separator, so "/data/abc" is outside "/data/ab". After
        // normalization only the root "/" already ends with '/'.
        return path.startsWith(prefix) != true;
    }

    /**
     * Checks if the path is in an absolute path.
     */
    public static boolean isAbsolutePath(String path) {
        // Only a leading separator counts, so a drive path such as "C:\x" is not absolute here.
        return path.startsWith("/") || path.startsWith("\\");
    }

    /**
     * Checks if the file is a directory.
     */
    public static boolean isDirectory(String path) {
        File file = new File(path);
        return file.exists() == true && file.isDirectory() == true;
    }

    /**
     * Returns an absolute path to a file in the parent directory.
     */
    static String combinePath(String directory, String fileName, boolean relativePath) {
        // remove the '/' at the start of the path.
        if (isAbsolutePath(fileName) == true) {
            // With relativePath the leading separator is dropped and the name is joined under
            // directory; without it an absolute name is returned unchanged.
            if (relativePath) {
                fileName = fileName.substring(1);
            } else {
                return fileName;
            }
        }

        // remove a trailing separator.
        if (directory.endsWith("/") == true || directory.endsWith("\\") == true) {
            // Only one trailing separator is removed, so "/a/" and "b" give "/a/b".
            directory = directory.substring(0, directory.length() - 1);
        }

        // construct full path.
        return directory + '/' + fileName;
    }

    /**
     * Constructs a path from a set of path tokens.
     */
    static String combinePaths(String basePath, String[] tokens) {
        for (int ii = 0; ii < tokens.length; ii++) {
            // Every token is joined as relative, so a token with a leading separator never resets
            // to the root, e.g. "/a" with {"/b", "c"} gives "/a/b/c".
            basePath = combinePath(basePath, tokens[ii], true);
        }

        return basePath;
    }

    /**
     * Normalizes the path seperators and removes any relative path seperators.
     */
    static String normalizePath(String path) {
        // tokenize the path.
        String[] tokens = ArrayUtil.tokenize(path, "/\\", false, false);

        // Example: "a\./b/../c" becomes "/a/c".
        for (int ii = 0; ii < tokens.length; ii++) {
            // remove any relative seperators.
            if (tokens[ii].equals(".")) {
                tokens[ii] = null;
            }

            // remove the previous path seperator.
            else if (tokens[ii].equals("..")) {
                // ".." removes the nearest earlier token still present; with none left it is
                // simply dropped, so "../../x" gives "/x" and the result never climbs above the
                // root.
                tokens[ii] = null;

                if (ii > 0) {
                    for (int jj = ii - 1; jj >= 0; jj--) {
                        if (tokens[jj] != null) {
                            tokens[jj] = null;
                            break;
                        }
                    }
                }
            }
        }

        // assemble final path.
        return joinTokens(tokens);
    }

    /**
     * Merges the remaining parts of the path together, skipping removed tokens.
     */
    static String joinTokens(String[] tokens) {
        // use unix seperators.
        StringBuffer buffer = new StringBuffer();

        for (int ii = 0; ii < tokens.length; ii++) {
            if (tokens[ii] != null) {
                // Every kept token is prefixed with '/', so the result always starts with '/'.
                buffer.append("/");
                buffer.append(tokens[ii]);
            }
        }

        // path cannot be empty.
        if (buffer.length() == 0) {
            // When every token was removed the result is the root "/".
            return "/";
        }

        return buffer.toString();
    }

    /**
     * Formats the date as a UNIX-style filesystem date.
     */
    static String formatDate(long d, String format, String defaultFormat) {
        // This form always converts the date to local time.
        return formatFileDate(d, format, defaultFormat, false);
    }

    /**
     * Formats the date as a UNIX-style filesystem date.
     */
    static String formatFileDate(long d, String format, String defaultFormat, boolean isServerTime) {
        // get current time.
        DateFormatter now = DateFormatter.now();

        // get file time.
        DateFormatter fileDate = new DateFormatter(d).normalize();

        // convert to local time unless server time is requested.
        DateFormatter displayDate = isServerTime ? fileDate : fileDate.toLocalTime();

        // prefer the explicit format.
        if (format.length() > 0) {
            // A non-empty format overrides defaultFormat; format itself must not be null.
            defaultFormat = format;
        }

        // use default format.
        if (defaultFormat == null || defaultFormat.length() == 0) {
            // show the year for files from earlier years.
            if (fileDate.getYear() < now.getYear()) {
                // With no format at all the result is in listing style: files from an earlier year
                // show the year, e.g. "Mar 05  2019", others show the time, e.g. "Mar 05 14:30".
                // The year test uses the normalized file date, not the display date.
                return displayDate.format("MMM dd  yyyy");
            }

            return displayDate.format("MMM dd HH:mm");
        }

        return displayDate.format(defaultFormat);
    }

    /**
     * Updates the file stats.
     *
     * @param mask
     *            values up to 3 also set the file type bits in the permissions.
     */
    static boolean getFileStat(String path, FileStat fileStat, int mask, boolean isServerTime) {
        return fillFileStat(new File(path), fileStat, mask, isServerTime);
    }

    /**
     * Calculates the hash of a range of the file.
     */
    static byte[] computeFileHash(String path, long start, long length, String algorithm) throws Exception {
        // create digest.
        AeadCipher digest = new AeadCipher();

        digest.init(algorithm);

        // open the file.
        FileInputStream istream = new FileInputStream(path);

        try {
            // read file.
            byte[] buffer = new byte[4096];

            int bytesRead = 0;

            // skip to the start offset.
            istream.skip(start);

            // Each read is capped at the remaining length, so no byte past the range is hashed; once
            // length reaches zero the zero-length read returns 0 and ends the loop.
            while ((bytesRead = istream.read(buffer, 0, (int) Math.min(length, buffer.length))) > 0) {
                // update the digest.
                digest.update(buffer, 0, bytesRead, false);

                // update byte count.
                length -= bytesRead;
            }
        } finally {
            // close file, also when a read or the digest fails.
            istream.close();
        }

        // file read failed.
        if (length > 0) {
            // A positive remainder means the file ended before start + length, which fails with
            // code 305.
            throw new CompressionException(305, "Failed to calculator hash.");
        }

        // complete calculation.
        digest.finish(new byte[0], true);

        // return digest bytes.
        return digest.getDigest();
    }

    /**
     * Updates the file stats.
     *
     * @param mask
     *            values up to 3 also set the file type bits in the permissions.
     */
    static boolean fillFileStat(File file, FileStat fileStat, int mask, boolean isServerTime) {

        // check there is a file to stat.
        if (!file.exists()) {
            // A missing file returns false and leaves fileStat unchanged.
            return false;
        }

        // check the type.
        int permissions = 0;

        // fast case - it's a directory
        if (file.isDirectory()) {
            fileStat.setFileType(2);
            // Directories always report 0755, whatever their actual access rights.
            permissions = 0755;

            if (mask <= 3) {
                // 1 << 14 is octal 040000, the POSIX directory type bit.
                permissions |= 1 << 14;
            }
        }

        // fast case - it's a file
        else {
            fileStat.setFileType(1);
            permissions = 0644;

            if (!file.canWrite()) {
                // A file that cannot be written loses the owner write bit, giving 0444.
                permissions &= ~0200;
            }

            if (mask <= 3) {
                // 1 << 15 is octal 0100000, the POSIX regular-file type bit.
                permissions |= 1 << 15;
            }

            // set file size
            fileStat.setSize(file.length());
        }

        // set file permissions.
        fileStat.setPermissions(permissions);

        // return modifed time.
        long modifiedTime = file.lastModified();
        // The millisecond remainder is expressed in nanoseconds, e.g. a time ending in 567 ms
        // gives 567000000; the millisecond value itself is stored whole.
        int modifiedTimeNano = (int) (modifiedTime % 1000 * 1000000);

        fileStat.setModifiedTime(modifiedTime);
        fileStat.setModifiedTimeNanos(modifiedTimeNano);

        // return creation time.
        fileStat.setCreateTime(modifiedTime);
        // java.io.File exposes only the last-modified time, so creation and access times copy it.
        fileStat.setCreateTimeNanos(modifiedTimeNano);

        // return access time.
        fileStat.setAccessTime(modifiedTime);
        fileStat.setAccessTimeNanos(modifiedTimeNano);

        return true;
    }

    /**
     * Update file metadata.
     */
    public static void setLastModified(String filePath, FileStat fileStat) {
        File file = new File(filePath);

        // Only a positive modified time is applied; it is taken to the whole second and the
        // nanosecond part is added in whole milliseconds.
        if (fileStat.getModifiedTime() > 0) {
            file.setLastModified(fileStat.getModifiedTime() / 1000 * 1000 + (fileStat.getModifiedTimeNanos() / 1000000));
        }

    }

    /**
     * Loads the file stats.
     */
    public static void parseFileStatAttributes(FileStat fileStat, String value) {
        // extract attributes.
        String[] values = ArrayUtil.tokenize(value, ";", true, false);

        // Names match those written by formatFileStatAttributes. Unknown names are ignored, a
        // repeated name overwrites the earlier value, and fields absent from the string keep their
        // current values.
        for (int ii = 0; ii < values.length; ii++) {
            AttributeParser attribute = new AttributeParser(values[ii]);

            if (attribute.isNamed("MIMEType")) {
                fileStat.setMimeType(attribute.getStringValue());
            } else if (attribute.isNamed("AllocationSize")) {
                fileStat.setAllocationSize(attribute.getLongValue());
            } else if (attribute.isNamed("ATimeNS")) {
                fileStat.setAccessTimeNanos(attribute.getIntValue());
            } else if (attribute.isNamed("MTimeNS")) {
                fileStat.setModifiedTimeNanos(attribute.getIntValue());
            } else if (attribute.isNamed("CreateTimeNS")) {
                fileStat.setCreateTimeNanos(attribute.getIntValue());
            } else if (attribute.isNamed("TextHint")) {
                fileStat.setTextHint(attribute.getIntValue());
            } else if (attribute.isNamed("LinkCount")) {
                fileStat.setLinkCount(attribute.getIntValue());
            } else if (attribute.isNamed("UntranslatedName")) {
                fileStat.setUntranslatedName(attribute.getStringValue());
            }
        }
    }

    /**
     * Formats the file information as a string.
     */
    public static String formatFileStatAttributes(FileStat fileStat) {
        // format file stats.
        StringBuffer buffer = new StringBuffer();

        // Fields are written in a fixed order as name=value pairs separated by ';', with no ';'
        // after the last; a null string field is written as "null".
        buffer.append("MIMEType").append("=").append(fileStat.getMimeType()).append(";");

        buffer.append("AllocationSize").append("=").append(fileStat.getAllocationSize()).append(";");

        buffer.append("ATimeNS").append("=").append(fileStat.getAccessTimeNanos()).append(";");

        buffer.append("MTimeNS").append("=").append(fileStat.getModifiedTimeNanos()).append(";");

        buffer.append("CreateTimeNS").append("=").append(fileStat.getCreateTimeNanos()).append(";");

        buffer.append("TextHint").append("=").append(fileStat.getTextHint()).append(";");

        buffer.append("LinkCount").append("=").append(fileStat.getLinkCount()).append(";");

        buffer.append("UntranslatedName").append("=").append(fileStat.getUntranslatedName());

        // return result.
        return buffer.toString();
    }

    /**
     * Returns an error code description.
     *
     * @param responseCode
     *            Response code for request.
     */
    public static String getErrorDescription(int responseCode) {
        // Codes without a case, including 4 and any negative value, fall to "Server error."
        switch (responseCode) {
            case 0: {
                return "OK";
            }

            case 1: {
                return "End of file reached.";
            }

            case 2: {
                return "File does not exist.";
            }

            case 3: {
                return "Permission denied.";
            }

            case 5: {
                return "Bad message received.";
            }

            case 6: {
                return "No connection.";
            }

            case 7: {
                return "Connection lost";
            }

            case 8: {
                return "Operation not supported.";
            }

            case 9: {
                return "The handle value was invalid.";
            }

            case 10: {
                return "The file path does not exist or is invalid.";
            }

            case 11: {
                return "File already exists.";
            }

            case 12: {
                return "The file is on read-only media, or the media is write protected.";
            }

            case 13: {
                return "The requested operation cannot be completed because there is no media available in the drive.";
            }

            case 14: {
                return "Out of space.";
            }

            case 15: {
                return "Quota exceeded.";
            }

            case 16: {
                return "The principal specified is unknown.";
            }

            case 17: {
                return "The file could not be opened because it is locked by another process.";
            }

            case 18: {
                return "The directory is not empty.";
            }

            case 19: {
                return "The specified file is not a directory.";
            }

            case 20: {
                return "The filename is not valid.";
            }

            case 21: {
                return "Too many symbolic links.";
            }

            case 22: {
                return "The file cannot be deleted.";
            }

            case 23: {
                return "One of the parameters was invalid.";
            }

            case 24: {
                return "The specified file is a directory.";
            }

            // 25 and 26 share one description.
            case 25:
            case 26: {
                return "The byte range could not be locked.";
            }

            case 27: {
                return "An operation was attempted on a file for which a delete operation is pending.";
            }

            case 28: {
                return "File is corrupt.";
            }

            case 29: {
                return "The specified owner is not valid.";
            }

            case 30: {
                return "The specified group is not valid.";
            }

            case 31: {
                return "The byte range lock could not be obtained.";
            }

            default: {
                return "Server error.";
            }
        }
    }

    /**
     * Formats the path for the file system.
     */
    public static String formatRootPath(boolean unixOS, String localPath) {
        // for unix systems, return paths with / seperators.
        if (unixOS && localPath.equals("\\")) {
            // Only the exact root "\" is translated; any other path is returned as given on either
            // platform.
            return "/";
        }

        // windows systems use \ seperators.
        return localPath;
    }

    /**
     * Returns an absolute path to a file in the parent directory.
     */
    public static String buildPath(boolean unixOS, String directory, String fileName) {
        // always use the / seperator.
        if (unixOS) {
            // format for null pointers.
            if (directory == null) {
                // Null parts count as empty, so a null directory with "a" gives "a".
                directory = "";
            }

            if (fileName == null) {
                fileName = "";
            }

            // check if filepath is absolute.
            if (fileName.startsWith("/")) {
                // An absolute file name ignores the directory.
                return fileName;
            }

            // ensure directory ends with '/'.
            if (directory.length() > 0 && !directory.endsWith("/")) {
                // A '/' is added only between a non-empty directory and the name, e.g. "/x" and
                // "y" give "/x/y".
                directory += '/';
            }

            // construct full path.
            return directory + fileName;
        }

        // windows paths are more complicated.
        directory = UriUtil.combine(directory, fileName);
        // The regex "\\\\" matches each single backslash.
        directory = directory.replaceAll("\\\\", PathConstants.SEPARATOR);

        // return normalized path.
        return directory;
    }

    /**
     * Compares two search patterns.
     */
    public static boolean patternsDiffer(byte[] pattern1, byte[] pattern2) {
        // the search pattern must be specified.
        if (pattern1 == null || pattern1.length == 0) {
            // Returns false when either side is null or empty, so replacement needs a non-empty
            // pattern and a non-empty replacement that differ from each other.
            return false;
        }

        // the replacement must be specified.
        if (pattern2 == null || pattern2.length == 0) {
            return false;
        }

        // the patterns must differ.
        return !ArrayUtil.areEqual(pattern1, pattern2);
    }

    /**
     * Writes input to output replace toReplace with replacement if found.
     */
    public static void writeReplaced(OutputStream output, byte[] input, byte[] replace, byte[] replacement) throws IOException {

        // check each byte.
        int ii = 0;
        // replace must not be empty: an empty pattern matches at every index without advancing it.
        // Matches are found left to right and never overlap, e.g. "aaa" with "aa" replaced by "b"
        // gives "ba".
        while (ii < input.length) {
            boolean equals = true;

            // check if the next few bytes match the replacement string.
            if (ii + replace.length <= input.length) {
                for (int jj = 0; jj < replace.length; jj++) {
                    equals = input[ii + jj] == replace[jj];

                    if (!equals) {
                        break;
                    }
                }
            } else {
                // Fewer than replace.length bytes remain, so no match can start here.
                equals = false;
            }

            // write the replacement string.
            if (equals) {
                output.write(replacement);
                ii += replace.length;
            }

            // copy the input.
            else {
                output.write(input, ii, 1);
                ii++;
            }

        }
    }

    /**
     * Writes a copy of the input where all instances of toReplace have replaced with the toReplace string.
     */
    public static byte[] replaceBytes(byte[] input, byte[] replace, byte[] replacement, int length) throws IOException {
        // initialize the target buffer.
        ByteStore target = new ByteStore();
        // delta is the net size change from all replacements and sizes the output.
        int delta = 0;

        // check each byte.
        int ii = 0;
        // Only the first length bytes are scanned, and a match must end within them.
        while (ii < length) {
            boolean equals = true;

            // check if the next few bytes match the replacement string.
            if (ii + replace.length <= length) {
                for (int jj = 0; jj < replace.length; jj++) {
                    equals = input[ii + jj] == replace[jj];

                    if (!equals) {
                        break;
                    }
                }
            } else {
                equals = false;
            }

            // write the replacement string.
            if (equals) {
                for (int jj = 0; jj < replacement.length; jj++) {
                    target.append(replacement[jj]);
                }

                delta += replacement.length - replace.length;
                ii += replace.length;
            }

            // copy the input.
            else {
                target.append(input[ii]);
                ii++;
            }

        }

        // allocate the buffer for the updated input.
        byte[] output = new byte[length + delta];
        // Example: "abcab" with "ab" replaced by "xyz" gives delta 2 and the 7-byte result
        // "xyzcxyz".
        System.arraycopy(target.getBuffer(), 0, output, 0, output.length);

        // return modified input.
        return output;
    }

    /**
     * Inserts the response in the queue using a stable sort using an insertion sort.
     */
    public static void insertByPriority(Message response, Vector queue) {
        // just add to an empty queue.
        if (queue.size() == 0) {
            queue.add(response);
            return;
        }

        // The second integer of the message is its ordering value; lower values stay nearer the
        // front.
        int priority = response.getInt(1);

        // priority 2 always goes to the end.
        if (priority == 2) {
            // Value 2 is always appended, bypassing the ordering.
            queue.add(response);
            return;
        }

        // check if the last msg in the queue is a lower or equal priority.
        if (((Message) queue.lastElement()).getInt(1) <= priority) {
            // A value not below the last queued one goes straight to the end.
            queue.add(response);
            return;
        }

        // search queue and insert the message using a stable sort.
        for (int ii = queue.size() - 2; ii >= 0; ii--) {
            // The scan starts at the second-to-last element, as the last was checked above. The
            // message goes right after the last one with a lower or equal value, so it lands behind
            // queued messages with an equal value.
            if (((Message) queue.get(ii)).getInt(1) <= priority) {
                queue.insertElementAt(response, ii + 1);
                return;
            }
        }

        // No lower or equal value is queued, so the message goes to the front.
        queue.insertElementAt(response, 0);
    }

    /**
     * Creates the a standard GFS response.
     *
     * @param messageType
     *            Type of response to create.
     */
    public static Message createResponse(byte messageType) {
        Message response = new Message();

        // The first integer is always 0; every type except 1 also gets a second 0.
        response.addInt(0);
        response.setType(messageType);

        // every type other than 1 gets a second component.
        if (messageType != 1) {
            response.addInt(0);
        }

        return response;
    }

    /**
     * Creates the response for an open or create request.
     *
     * @param aServerBasePrefix
     *            the server base prefix
     * @param aFilePath
     *            the file path that was requested
     * @param aFileType
     *            the type of the file
     * @param aFileSize
     *            the size of the file
     * @param aVersion
     *            the protocol version
     * @param aFlag
     *            1 to set the extra response flag
     * @param aIsOldEbr
     *            passed on as renew flag 1 when true, 0 when false
     * @param aUnixOS
     *            true to build paths with / separators
     * @param aDisplayPrefix
     *            the display prefix
     * @param aFileId
     *            the file ID added with the path
     *
     * @return created response message
     */
    public static Message createOpenResponse(
        String aServerBasePrefix,
        String aFilePath,
        int aFileType,
        long aFileSize,
        int aVersion,
        int aFlag,
        boolean aIsOldEbr,
        boolean aUnixOS,
        String aDisplayPrefix,
        String aFileId) {
        // true maps to renew flag 1 and false to 0, so the other-value branches of
        // createOpenResponseWithRenewFlag are never reached from here.
        return createOpenResponseWithRenewFlag(aServerBasePrefix,
                aFilePath,
                aFileType,
                aFileSize,
                aVersion,
                aFlag,
                aIsOldEbr
                        ? 1
                        : 0,
                aUnixOS,
                aDisplayPrefix,
                aFileId);
    }

    /**
     * Creates the response for an open or create request.
     *
     * @param aServerBasePrefix
     *            the server base prefix
     * @param aFilePath
     *            the file path that was requested
     * @param aFileType
     *            the type of the file
     * @param aFileSize
     *            the size of the file
     * @param aVersion
     *            the protocol version
     * @param aFlag
     *            1 to set the extra response flag
     * @param aRenewedFlag
     *            the renew flag
     * @param aUnixOS
     *            true to build paths with / separators
     * @param aDisplayPrefix
     *            the display prefix
     * @param aFileId
     *            the file ID added with the path
     *
     * @return created response message
     */
    public static Message createOpenResponseWithRenewFlag(
        String aServerBasePrefix,
        String aFilePath,
        int aFileType,
        long aFileSize,
        int aVersion,
        int aFlag,
        int aRenewedFlag,
        boolean aUnixOS,
        String aDisplayPrefix,
        String aFileId) {
        String actualFilePath = aFilePath;
        // A path already under the display root is kept; any other is rebuilt under the server
        // base prefix.
        if (!actualFilePath.startsWith(formatRootPath(aUnixOS, aDisplayPrefix))) {
            actualFilePath = buildPath(aUnixOS, aServerBasePrefix, aFilePath);
        }
        // Field order is path, then a type integer for version 5 and up, then the flags, then the
        // stat block.
        Message response = createResponse((byte) 3);
        response.addPath(actualFilePath, aFileId);

        int responseFlags = 0;

        switch (aFileType) {
            case 3:
            case 17: {
                if (aVersion >= 5) {
                    response.addInt(129);
                }

                if (aVersion <= 4) {
                    responseFlags = 1;
                } else {
                    responseFlags = 2;
                }

                break;
            }

            case 4:
            case 14:
            case 18: {
                if (aVersion >= 5) {
                    int typeFlags = 258;
                    // Non-empty files add 4, e.g. 258 | 4 = 262.
                    if (aFileSize > 0) {
                        typeFlags |= 4;
                    }
                    response.addInt(typeFlags);
                }

                if (aVersion <= 4) {
                    responseFlags = 2;

                    // empty files also report the renew state.
                    if (aFileSize == 0) {
                        // Example: an empty file at version 4 with renew flag 1 gives 2 | 8 | 0x10
                        // = 26.
                        responseFlags |= 8;
                        if (aRenewedFlag == 1) {
                            responseFlags |= 0x10;
                        } else if (aRenewedFlag == 0) {
                            responseFlags |= 0x20;
                        }
                    }
                } else if (aRenewedFlag == 1) {
                    responseFlags = 1;
                } else if (aRenewedFlag == 0) {
                    responseFlags = 0;
                } else {
                    // A renew flag other than 0 or 1 gives 3 from version 5; at version 4 and
                    // below it sets neither 0x10 nor 0x20.
                    responseFlags = 3;
                }

                break;
            }

            case 5: {
                if (aVersion >= 5) {
                    response.addInt(262);
                }

                if (aVersion <= 4) {
                    responseFlags = 14;
                } else {
                    responseFlags = 11;
                }

                break;
            }

            case 12: {
                if (aVersion >= 5) {
                    response.addInt(258);
                }

                responseFlags = 2;
                break;
            }

            case 15: {
                // Type 15 sends no type integer at any version.
                responseFlags = 1;
                break;
            }

            default: {
                // Other types send no type integer and start from flags 0.
                break;
            }
        }

        // The extra flag is ignored below version 4; it adds 0x40 at version 4 and 0x20 from
        // version 5.
        if (aFlag == 1 && aVersion >= 4) {
            if (aVersion == 4) {
                responseFlags |= 0x40;
            } else {
                responseFlags |= 0x20;
            }
        }

        response.addInt(responseFlags);

        FileStat fileStat = new FileStat();
        // The stat block always reports type 1 and renew flag 0, whatever aFileType and
        // aRenewedFlag are.
        fileStat.setFileType(1);
        fileStat.setRenewFlag(0);
        fileStat.writeTo(response, aVersion);

        return response;
    }

    /**
     * Creates a standard GFS read response.
     *
     * @param responseValue
     *            bytes stored in the response.
     * @param responseCode
     *            long value stored in the response.
     * @param responseLength
     *            int value added to the response.
     */
    public static Message createReadResponse(byte[] responseValue, long responseCode, int responseLength) {
        // create read response.
        Message response = createResponse((byte) 5);

        response.setBytes(responseValue);
        response.setLong(responseCode);
        response.addInt(responseLength);

        // return response.
        return response;
    }

    /**
     * Creates a standard GFS write response message.
     *
     * @param handle
     *            bytes stored in the response.
     * @param offset
     *            long value stored in the response.
     * @param data
     *            the data of the response.
     * @param dataOffset
     *            the offset of the data.
     * @param dataLength
     *            the length of the data.
     * @param replaceFlag
     *            1 to replace the pattern in the data.
     * @param pattern
     *            the pattern to replace.
     * @param replacement
     *            the replacement for the pattern.
     * @return The created Response message
     */
    public static Message createWriteResponse(byte[] handle, long offset, byte[] data, int dataOffset, int dataLength,
            int replaceFlag, byte[] pattern, byte[] replacement) throws IOException {
        Message response = createResponse((byte) 6);

        response.setBytes(handle);
        response.setLong(offset);

        // Replacement runs only when replaceFlag is 1 and patternsDiffer accepts both patterns;
        // otherwise the data is sent as given.
        if (replaceFlag == 1 && patternsDiffer(pattern, replacement)) {
            byte[] replaced = replaceBytes(Arrays.copyOfRange(data, dataOffset, dataOffset + dataLength), pattern, replacement, dataLength);
            // The replaced buffer can be longer or shorter than dataLength, so its own length is
            // sent.
            response.setData(replaced, 0, replaced.length);
        } else {
            response.setData(data, dataOffset, dataLength);
            System.arraycopy(data, dataOffset, new byte[dataLength], 0, dataLength);
        }

        // return response.
        return response;
    }

}   // end of class FileUtil
