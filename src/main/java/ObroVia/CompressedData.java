/*
 * Holds a compressed data packet: a one-byte algorithm id followed by the body. The body is either
 * kept whole in buffer or streamed in chunks through contentBuffer. In whole mode, compress and
 * decompressInto run bytes through the codec, and encodeContent and parseContent write and read
 * the id plus body. In streaming mode, fillInput and flushOutput build a codec chain on their
 * first call and reuse it on later calls.
 */
package ObroVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compressed Data Packet (Type 8).
 */
public class CompressedData extends TransformBase {
  /**
   * Only read when a compressor is built, so a change after the first flushOutput does not affect
   * the chain already made.
   */
  private int compressionLevel;
  private byte compressionAlgorithm;
  /**
   * Whole-packet body; appendData adds to the end, so successive compress calls concatenate their
   * outputs.
   */
  private ByteBuffer buffer = new ByteBuffer();

  // for content stream handling
  InputStream inputStream = null;
  /**
   * Encoder chain for streaming output, made by the first flushOutput and closed by closeOutput.
   */
  OutputStream outputStream = null;

  public CompressedData() {
    super();
    this.setPacketTag(8);
    compressionAlgorithm = 1;
    compressionLevel = 4;
    inputStream = null;
    outputStream = null;
  }

  /** The compression algorithm. */
  public byte getCompressionAlgorithm() {
    ensureDecoded();
    return compressionAlgorithm;
  }

  public void setCompressionAlgorithm(byte value) {
    if (compressionAlgorithm != value) {
      compressionAlgorithm = value;
      markModified();
    }
  }

  /** The compressed data. */
  public byte[] getData() {
    ensureDecoded();
    return buffer.getBytes();
  }

  public int getDataLength() {
    ensureDecoded();
    return buffer.size();
  }

  /**
   * Appends the first length bytes of data and marks the packet modified; nothing is cleared
   * first.
   */
  public void appendData(byte[] data, int length) {
    buffer.write(data, length);
    markModified();
  }

  /** Sets the compression level. */
  public void setCompressionLevel(int value) {
    // Does not mark the packet modified, since encodeContent writes only the id and body, not the
    // level.
    compressionLevel = value;
  }

  @Override
  public int getTypeId() {
    return 1;
  }

  /**
   * Copies the decoded body into stream in 64 KiB chunks until read returns end of stream or zero.
   * Ids other than 1 to 3, including 0, match no case, so the stored bytes are copied unchanged.
   */
  public void decompressInto(ByteBuffer stream) {
    InputStream sIn = new ByteArrayInputStream(getData());

    try {
      switch (getCompressionAlgorithm()) {
        case 1:
          sIn = new InflateInputStream(sIn);
          break;
        case 2:
          sIn = new ZlibInflateInputStream(sIn);
          break;
        case 3:
          sIn = new BZip2InputStream(sIn, new BZip2Decompressor(), 4096, 0, false);
      }

      byte[] buffer = new byte[65536];
      int len = 0;

      while ((len = sIn.read(buffer, 0, buffer.length)) > 0) {
        stream.append(buffer, len);
      }

      sIn.close();
    } catch (IOException e) {
      throw new CompressionException(e, 132, "Decompress data failed.");
    }
  }

  /**
   * Null data or a length of zero or less adds nothing.
   */
  public void compress(byte[] data, int length) {
    if (data == null || length <= 0) {
      return;
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    OutputStream sOut = null;

    try {
      switch (getCompressionAlgorithm()) {
        case 1:
          sOut = new DeflateOutputStream(stream);
          ((DeflateOutputStream) sOut).setLevel(compressionLevel);
          break;
        case 2:
          sOut = new ZlibDeflateOutputStream(stream);
          ((ZlibDeflateOutputStream) sOut).setLevel(compressionLevel);
          break;
        case 3:
          sOut = new BZip2OutputStream(stream, compressionLevel, null);
          break;
        // Any id other than 1 to 3, 0 included, stores the input uncompressed.
        default:
          appendData(data, length);
          return;
      }

      sOut.write(data, 0, length);
      // Closing first flushes the compressor's final block and trailer into stream; otherwise
      // toByteArray would return partial output.
      sOut.close();

      byte[] compressedData = stream.toByteArray();
      appendData(compressedData, compressedData.length);
    } catch (IOException e) {
      throw new CompressionException(e, 133, "Decompress data failed.");
    }
  }

  /**
   * Reads the next chunk: up to 131072 decoded bytes into contentBuffer, with contentOffset reset
   * to 0 and contentLength set to the count. At end of stream contentLength stays 0. An unknown id
   * raises error 132 on the first call.
   */
  @Override
  protected void fillInput() {
    try {
      if (inputStream == null) {
        ContentInputStream xmlCIS = new ContentInputStream(this);

        switch (getCompressionAlgorithm()) {
          case 0:
            inputStream = xmlCIS;
            break;
          case 1:
            inputStream = new InflateInputStream(xmlCIS);
            break;
          case 2:
            inputStream = new ZlibInflateInputStream(xmlCIS);
            break;
          case 3:
            inputStream = new BZip2InputStream(xmlCIS, new BZip2Decompressor(), 4096, 0, false);
            break;
          default:
            throw new CompressionException(132, "Unsupported compression algorithm.");
        }
      }

      contentOffset = 0; // reset buffer offset
      contentLength = 0;

      int len = inputStream.read(contentBuffer, 0, 131072);

      if (len > 0) {
        contentLength = len;
      } else if (len < 0) {
        inputStream.close();
      }
    } catch (IOException e) {
      throw new CompressionException(e, 132, "Decompress data failed.");
    }
  }

  /**
   * Sends the contentLength bytes waiting in contentBuffer through the encoder chain, then marks
   * the buffer empty. An unknown id raises error 133 on the first call.
   */
  @Override
  protected void flushOutput() {
    try {
      if (outputStream == null) {
        ContentOutputStream xmlCOS = new ContentOutputStream(this);

        switch (getCompressionAlgorithm()) {
          case 0:
            outputStream = xmlCOS;
            break;
          case 1:
            outputStream = new DeflateOutputStream(xmlCOS);
            ((DeflateOutputStream) outputStream).setLevel(compressionLevel);
            break;
          case 2:
            outputStream = new ZlibDeflateOutputStream(xmlCOS);
            ((ZlibDeflateOutputStream) outputStream).setLevel(compressionLevel);
            break;
          case 3:
            outputStream = new BZip2OutputStream(xmlCOS, compressionLevel, null);
            break;
          default:
            throw new CompressionException(133, "Unsupported compression algorithm.");
        }
      }

      // write current buffer data into content stream
      outputStream.write(contentBuffer, 0, contentLength);
      contentLength = 0; // reset buffer offset
    } catch (IOException e) {
      throw new CompressionException(e, 133, "Decompress data failed.");
    }
  }

  /**
   * Closing lets the encoder write its remaining data. The chain is made in flushOutput, so that
   * must have run at least once before.
   */
  @Override
  protected void closeOutput() {
    try {
      outputStream.close();
    } catch (IOException e) {
      throw new CompressionException(e, 133, "Decompress data failed.");
    }
  }

  /**
   * Writes the id and, when not streaming, the whole body. In that mode an empty body raises error
   * 131; when streaming, only the id is written here.
   */
  @Override
  protected void encodeContent(ByteBuffer outBuffer) throws CompressionException {
    // The one-byte algorithm id comes first, matching parseContent.
    writeNumber(outBuffer, compressionAlgorithm, 1);

    // write fixed length data
    if (!isStreamingOutput()) {
      if (buffer.size() <= 0) {
        throw new CompressionException(131, CryptoUtil.getErrorMessage(131));
      }

      outBuffer.append(buffer.getBytes(), buffer.size());
    }
  }

  @Override
  protected void parseContent() throws CompressionException {
    // Everything after the id byte is the body, and it replaces any earlier buffer contents.
    compressionAlgorithm = (byte) readNumber(1);

    // read the remaining packet data into the buffer
    buffer.clear();
    readInto(buffer, -1); // try to retrieve all
  }

  @Override
  public String toString() {
    super.toString();
    text.append("\r\n\tCompression Algorithm: ");
    text.append(CryptoUtil.getCompressionAlgorithmName(getCompressionAlgorithm()));

    text.append("\r\n\tCompressed Data: ");

    // Streamed bodies are not held in buffer, so a placeholder is shown, with a length only for
    // input.
    if (isStreamingInput() || isStreamingOutput()) {
      text.append("[Dynamic Data]");

      // append dynamic properties for streaming
      if (isStreamingInput()) {
        text.append(", len = ");
        text.append(getStreamLength());
      }
    } else {
      CryptoUtil.appendBytes(getData(), getDataLength(), text);
    }

    return text.build();
  }
}
