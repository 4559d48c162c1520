package ObroVia;

import java.io.InputStream;
import java.util.Date;

/**
 * Class that represents an entry in an archive.
 */
public class ArchiveEntry {

    /**
     * Name for this entry.
     */
    public String name = "";

    /**
     * Whether the entry is encrypted.
     */
    public boolean encrypted = false;

    /**
     * Compression method for this entry.
     */
    public int compressionMethod = 0;

    /**
     * Whether this entry is a directory.
     */
    public boolean directory = false;

    /**
     * Size of the data for this entry.
     */
    public long compressedSize = 0;

    public int extraLength = 0;

    /**
     * Whether the data descriptor is included.
     */
    public boolean dataDescriptor = false;

    public boolean zip64 = false;

    public InputStream stream = null;

    /**
     * The offset to this entry in the archive file.
     */
    public long offset = 0;

    /**
     * The minimum version needed to extract an entry.
     */
    public int versionNeeded = 0;

    public long modifiedTime;
    public long createdTime;
    public long accessedTime;
    public long crc;


    /**
     * Returns true if this entry is not a directory and has data.
     * @return true if this entry is not a directory and has data
     */
    public boolean hasData() {
        // A directory never reports data, even with a nonzero size, and a zero compressedSize
        // means no data for files.
        return !directory && compressedSize > 0;
    }


    /**
     * Converts a value in 100 nanosecond units since 1601 to milliseconds since 1970.
     */
    public static long fromFileTime(long fileTime)
    {
        // Dividing by 10000 turns 100 ns ticks into milliseconds, e.g. 50,000,000 ticks become
        // 5,000 ms, before the epoch offset is subtracted.
        return fileTime / 10000 - epochOffset();
    }

    /**
     * Zero means not yet computed, so the offset is recomputed on every call while it stays zero.
     */
    private static long epochOffsetCache = 0;

    private static long epochOffset()
    {
        if (epochOffsetCache == 0)
        {
            Date epoch = new Date(1970, 0, 1);
            Date ticksEpoch = new Date(1601, 0, 1);

            // Difference between the two epochs in milliseconds, less one day.
            epochOffsetCache = epoch.getTime() - ticksEpoch.getTime() - 86400000;
        }

        return epochOffsetCache;
    }

    /**
     * Returns a clone of this instance.
     * @return a clone of this instance
     */
    @Override
    public Object clone() {

        try
        {
            // newInstance keeps the runtime subclass, so a subclass clones as its own type; it
            // needs a public no-argument constructor, and any failure becomes a
            // CompressionException.
            ArchiveEntry clone = (ArchiveEntry)this.getClass().newInstance();

            clone.directory = directory;
            clone.name = name;
            clone.versionNeeded = versionNeeded;
            clone.compressionMethod = compressionMethod;
            clone.encrypted = encrypted;
            clone.extraLength = extraLength;
            clone.dataDescriptor = dataDescriptor;
            clone.compressedSize = compressedSize;
            // The reference is copied, so the clone and this entry read from the same InputStream.
            clone.stream = stream;
            clone.crc = crc;
            clone.modifiedTime = modifiedTime;
            clone.createdTime = createdTime;
            clone.accessedTime = accessedTime;
            clone.zip64 = zip64;
            clone.offset = offset;
            
            return clone;
        }
        catch (Exception e)
        {
            
            throw new CompressionException(e);

        }
    }
}
