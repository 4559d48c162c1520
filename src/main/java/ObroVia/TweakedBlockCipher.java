package ObroVia;

/**
 * Tweaked block cipher (XEX with ciphertext stealing). The block transformation is delegated
 * to AesCore.
 */
class TweakedBlockCipher implements BlockCipher {
  private int[] encryptKeys;
  private int[] decryptKeys;
  private int rounds;
  public int rekeyInterval;
  private int[] tweakKeys;
  private byte[] tweak;
  private boolean encrypting;
  protected byte[] block;
  long counter;

  /**
   * Initializes a new instance of TweakedBlockCipher. The first half of the key is the data key,
   * the second half the tweak key.
   */
  TweakedBlockCipher(byte[] key) {
    this.encryptKeys = new int[64];
    this.decryptKeys = new int[64];
    this.rounds = 10;
    this.rekeyInterval = 512;
    this.tweakKeys = null;
    this.tweak = null;
    this.block = null;

    // The key splits into two equal halves. For a 32-byte key, bytes 0-15 are the data key and
    // bytes 16-31 the tweak key.
    int mid = (key.length / 2);
    tweakKeys = new int[64];
    int[] dummy = new int[64];
    this.block = new byte[16];
    this.rounds = AesCore.expandKey(key, 0, mid, encryptKeys, decryptKeys);
    // The tweak key is only ever used to encrypt, so its decryption schedule goes into a scratch
    // array.
    AesCore.expandKey(key, mid, mid, tweakKeys, dummy);
  }

  /**
   * Initializes a new instance of TweakedBlockCipher.
   */
  TweakedBlockCipher(byte[] key, boolean encrypting) {
    this(key);
    // The single-argument constructor leaves encrypting false, so that instance decrypts.
    this.encrypting = encrypting;
  }

  /**
   * Checks whether this block cipher requires an IV.
   * 
   * @return True if the cipher requires an IV otherwise false.
   */
  @Override
  public boolean requiresIv() {
    return true;
  }

  /**
   * Gets the block size in byte.
   */
  @Override
  public int getBlockSize() {
    return 16;
  }

  /**
   * Gets IV size in byte.
   */
  @Override
  public int getIvSize() {
    return 16;
  }

  /**
   * Processes as many blocks as possible and returns the number of processed bytes.
   */
  @Override
  public int processBlocks(byte[] in, int startIn, int inLen, byte[] out, int startOut) throws Exception {
    // Only whole blocks are processed here. For 40 input bytes, 32 are transformed and returned,
    // and the caller keeps the last 8.
    int blockLen = (inLen / 16) * 16;
    crypt(in, startIn, blockLen, out, startOut, false);
    return blockLen;
  }

  /**
   * Processes all bytes provided. Out length must be as least as in length.
   */
  @Override
  public byte[] processBytes(byte[] in, int startIn, int inLen) throws Exception {
    byte[] out = new byte[inLen];
    crypt(in, startIn, inLen, out, 0, true);
    return out;
  }

  /**
   * Sets block counter. This should initialize the internal cipher state correctly.
   */
  public void setCounter(long inCounter) {
    this.counter = inCounter;
    // A fresh tweak is derived from the new counter, which discards any doubling done so far.
    tweak = new byte[16];
    updateTweak();
  }

  /**
   * Sets rekey interval.
   */
  public void setRekeyInterval(int inRekeyInterval) {
    this.rekeyInterval = inRekeyInterval;
  }

  /**
   * Updates current tweak value.
   */
  private void updateTweak() {
    ArrayUtil.writeLong(counter, tweak, 0, 16);
    // This uses the data key's round count, which matches because both key halves have the same
    // length.
    AesCore.encryptBlock(tweak, tweakKeys, rounds);
  }

  /**
   * Doubles current tweak value.
   */
  private void doubleTweak() {
    // Doubles the tweak in GF(2^128) with byte 0 least significant: each byte shifts left and
    // takes in the top bit of the byte before it.
    byte carry = 0, prev = 0;
    for (int i = 0; i < 16; i++) {
      carry = (byte) ((tweak[i] >> 7) & 0x01);
      tweak[i] = (byte) (((tweak[i] << 1) + prev) & 0xFF);
      prev = carry;
    }

    // carry holds the bit shifted out of byte 15, and it is folded back with 0x87.
    if (carry != 0) {
      tweak[0] ^= 0x87;
    }
  }

  /**
   * Encrypt/Decrypt a block.
   */
  private void transformBlock() {
    if (encrypting) {
      AesCore.encryptBlock(block, encryptKeys, rounds);
    } else {
      AesCore.decryptBlock(block, decryptKeys, rounds);
    }
  }

  /**
   * Encrypts or decrypts data.
   */
  private void crypt(byte[] input, int offset, int inLength, byte[] output, int outputOffset,
      boolean padding) throws CipherException {
    int lastIndex = 0;
    int nBlocks = 0;
    int iterations = 0;

    // Requires at least one block.
    if (inLength == 0) {
      return;
    } else if (inLength < 16) {
      // Input shorter than one block has no full block to steal from, so it is rejected. Empty
      // input writes nothing.
      throw new CipherException("Invalid Input.");
    }

    nBlocks = (inLength / 16);
    lastIndex = (inLength % 16);

    // Requires padding if the last block is incomplete.
    if (!padding && lastIndex > 0) {
      throw new CipherException("Invalid Input.");
    } else if (lastIndex == 0) {
      iterations = nBlocks;
    } else {
      // A partial tail holds back the last full block for ciphertext stealing. For 40 bytes,
      // nBlocks is 2, lastIndex is 8 and the loop runs once.
      iterations = nBlocks - 1;
    }

    // Initializes tweak values.
    if (tweak == null) {
      // Without setCounter, the tweak comes from the current counter on first use.
      this.tweak = new byte[16];
      updateTweak();
    }

    // advance the counter and renew the tweak every rekeyInterval bytes
    for (int i = 0, len = inLength; i < iterations && len > 0; len -= 16, i++, offset += 16, outputOffset += 16) {
      System.arraycopy(input, offset, block, 0, 16);

      // Every rekeyInterval/16 blocks of this call, the counter advances and the tweak is rebuilt;
      // the default of 512 means every 32 blocks. rekeyInterval must be at least 16, otherwise the
      // modulus is zero.
      if ((i % (rekeyInterval / 16) == 0) && i != 0) {
        counter = counter + 1;
        updateTweak();
      }

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      transformBlock();

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      doubleTweak();

      System.arraycopy(block, 0, output, outputOffset, 16);
    }

    // Applies the same rule to the index after the loop, so the stolen pair starts on the renewed
    // tweak.
    if ((iterations % (rekeyInterval / 16) == 0) && iterations != 0) {
      counter = counter + 1;
      updateTweak();
    }

    if (lastIndex > 0) {
      byte[] swapTweak = new byte[16];

      // When decrypting, the last full block takes the next tweak and the partial block takes the
      // current one. The current tweak is saved here and restored at the swap below.
      if (!encrypting) {
        System.arraycopy(tweak, 0, swapTweak, 0, 16);
        doubleTweak();
      }

      System.arraycopy(input, offset, block, 0, 16);
      offset += 16;

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      transformBlock();

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      if (encrypting) {
        doubleTweak();
      }

      byte[] tail = new byte[lastIndex];
      System.arraycopy(block, 0, tail, 0, lastIndex);

      // The partial input overwrites only the front of block, and the processed bytes behind it
      // fill the block to 16.
      System.arraycopy(input, offset, block, 0, lastIndex);

      if (!encrypting) {
        System.arraycopy(swapTweak, 0, tweak, 0, 16);
      }

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      transformBlock();

      for (int x = 0; x < 16; x++) {
        block[x] = (byte) (block[x] ^ tweak[x]);
      }

      // The output is the combined full block followed by the short block, inLength bytes in
      // total.
      System.arraycopy(block, 0, output, outputOffset, 16);
      outputOffset += 16;
      System.arraycopy(tail, 0, output, outputOffset, lastIndex);
    }
  }
}
