/*
 * Lazily builds process-wide field-arithmetic tables in static fields, each through double-checked
 * locking on its own lock object. initializeTables sets the three accumulators. buildMultTables
 * stores 448 elements, each one FieldMath.step past the previous one. buildTables fills 64
 * TableBlock entries, and publishes resultWords, from the dimensions 8, 4 and 14. The builders
 * start from accumulatorB and accumulatorC, so they rely on initializeTables having run first;
 * otherwise they begin from freshly constructed elements.
 */
package ObroVia;

class PrecomputedTables {
  public static int dimensionA;
  public static int dimensionB;
  public static int dimensionC;
  public static volatile TableBlock[] tableBlocks = null;
  public static volatile FieldElement[] multTables;
  public static int[] resultWords;
  public static GeneratorConfig generatorField = null;

  private static WorkingState accumulatorA = new WorkingState();
  private static FieldElement accumulatorB = new FieldElement();
  private static WideElement accumulatorC = new WideElement();

  private static final int[] generatorCoeffs = {
    1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250
  };

  private static volatile Boolean initialized = false;
  private static Object initLock = new Object();
  private static Object tablesLock = new Object();
  private static Object multLock = new Object();

  public static void initializeTables() throws CryptoException {
    if (!initialized) {
      synchronized (initLock) {
        if (!initialized) {
          FieldMath.setOne(accumulatorA);
          FieldMath.copy(accumulatorB, accumulatorA);
          FieldMath.copy(accumulatorC, accumulatorB);
          initialized = true;
        }
      }
    }
  }

  public static void buildTables() throws CryptoException {
    if (tableBlocks == null || tableBlocks.length == 0) {
      synchronized (tablesLock) {
        if (tableBlocks == null || tableBlocks.length == 0) {
          dimensionA = 8;
          dimensionB = 4;
          dimensionC = 14;
          tableBlocks = buildBlockTables(dimensionA, dimensionB, dimensionC);
        }
      }
    }
  }

  public static void buildMultTables() throws CryptoException {
    if (multTables == null || multTables.length == 0) {
      synchronized (multLock) {
        if (multTables == null || multTables.length == 0) {
          multTables = createMultTables();
        }
      }
    }
  }

  public static FieldElement[] createMultTables() throws CryptoException {
    // Once the shared table exists it is returned unchanged. Otherwise element 0 copies
    // accumulatorB and element i is the result of i FieldMath.step calls on it.
    if (multTables != null && multTables.length != 0) {
      return multTables;
    }
    FieldElement elem = new FieldElement();
    FieldMath.copy(elem, accumulatorB);
    FieldElement[] tables = new FieldElement[448];
    for (int i = 0; i < tables.length; i++) {
      tables[i] = new FieldElement();
    }
    FieldMath.copy(tables[0], elem);
    for (int i = 1; i <= tables.length - 1; i++) {
      FieldMath.step(elem);
      FieldMath.copy(tables[i], elem);
    }
    return tables;
  }

  private static TableBlock[] buildBlockTables(int dimA, int dimB, int dimC)
      throws CryptoException {
    // If the product of the three dimensions is below 446, the method returns null; the dimensions
    // 8, 4 and 14 give 448.
    if (dimA >= 1 && dimB >= 1 && dimC >= 1 && dimA * dimB * dimC >= 446) {
      WideElement accA = new WideElement();
      WideElement accB = new WideElement();
      ElementPair pairTmp = new ElementPair();
      int[] tmpWords = new int[16];
      if (generatorField == null) {
        initGenerator();
      }
      FieldMath.copy(accA, accumulatorC);
      ElementPair[] pairTables = new ElementPair[dimB - 1];
      for (int idx = 0; idx < pairTables.length; idx++) {
        pairTables[idx] = new ElementPair();
      }
      // Java applies the subtraction before the shift, so each array has dimA << (dimB - 1)
      // entries: 8 << 3 = 64.
      int[][] tableWordsA = new int[dimA << dimB - 1][];
      int[][] tableWordsB = new int[dimA << dimB - 1][];
      TableBlock[] blockTables = new TableBlock[dimA << dimB - 1];
      for (int idx = 0; idx < blockTables.length; idx++) {
        blockTables[idx] = new TableBlock();
      }
      for (int idx = 0; idx < tableWordsA.length; idx++) {
        tableWordsA[idx] = new int[16];
        tableWordsB[idx] = new int[16];
      }
      int[] resultBuf = new int[28];
      // With the product 448, wordCount is 448 / 32 + 1 = 15, which passes the check against 14.
      int wordCount = dimA * dimB * dimC / 32 + 1;
      if (wordCount < 14) {
        throw new CryptoException("Should not happen.");
      }
      int[] seedWords = new int[wordCount];
      int initValue = -1;
      for (int idx = 0; idx < wordCount; idx++) {
        seedWords[idx] = initValue;
      }
      // Each seed word starts with all bits set, and the last one then gains 1 << (448 % 32),
      // which is 1 << 0. So 0xFFFFFFFF + 1 wraps in the int cast, and the last word becomes 0.
      seedWords[wordCount - 1] =
          (int)
              ((seedWords[wordCount - 1] & 4294967295L)
                  + (1 << dimA * dimB * dimC % 32 & 4294967295L));
      FieldMath.initWords(seedWords, wordCount, 0, generatorField);
      // The low bit of seedWords[0] and its complement make the two offsets 0 and 14, in one order
      // or the other, so the copy and mulMod fill opposite halves of the 28-word buffer.
      int blockOffsetA = 14 * (seedWords[0] & 1);
      int blockOffsetB = 14 * (~seedWords[0] & 1);
      for (int idx = 0; idx <= 13; idx++) {
        resultBuf[blockOffsetA + idx] = seedWords[idx];
      }
      FieldMath.mulMod(
          resultBuf,
          blockOffsetB,
          seedWords,
          14,
          generatorField.coefficients,
          generatorField.coefficientCount,
          -1);
      if (generatorField.topBitShift > 0) {
        int topIdx = blockOffsetB + generatorField.wordCount - 1;
        resultBuf[topIdx] =
            (int)
                ((resultBuf[topIdx] & 4294967295L)
                    + (1 << generatorField.topBitShift & 4294967295L));
      }
      resultWords = resultBuf;
      int step = 0;
      // In each step, every column loads accB from accA and then advances accA dimC times, saving
      // the first advance in pairTables for all columns but the last. The break skips advancing
      // after the very last column.
      while (step <= dimA - 1) {
        for (int col = 0; col <= dimB - 1; col++) {
          if (col > 0) {
            FieldMath.copy(pairTmp, accA);
            FieldMath.copy(accB, pairTmp);
          } else {
            FieldMath.copy(accB, accA);
          }
          if (col == dimB - 1 && step == dimA - 1) {
            break;
          }
          FieldMath.advance(accA);
          if (col < dimB - 1) {
            FieldMath.copy(pairTables[col], accA);
          }
          for (int gray = 0; gray <= dimC - 2; gray++) {
            FieldMath.advance(accA);
          }
        }
        // Walk the entries of this block in Gray-code order
        int col = 0;
        while (true) {
          int gray = col ^ col >>> 1;
          // With dimB 4, step s fills indexes 8s to 8s + 7 in reverse Gray order; for example,
          // step 0 and col 1 give gray 1 and index 7 ^ 1 = 6.
          int idxTable = (step + 1 << dimB - 1) - 1 ^ gray;
          FieldMath.copy(pairTmp, accB);
          FieldMath.copy(blockTables[idxTable], pairTmp.first);
          FieldMath.copy(tableWordsA[idxTable], pairTmp.second);
          if (col >= (1 << dimB - 1) - 1) {
            step++;
            break;
          }
          // Successive Gray codes differ in one bit, and bitIdx is that bit's position. Going from
          // col 1 to col 2 changes gray from 1 to 3, so tmp is 2 and bitIdx is 1.
          int tmp = col + 1 ^ col + 1 >>> 1 ^ gray;
          int bitIdx = 0;
          while (tmp > 1) {
            tmp >>>= 1;
            bitIdx++;
          }
          // If the current code has that bit set, accB is reloaded from pairTables[bitIdx];
          // otherwise that entry is added in.
          if ((gray & 1 << bitIdx) > 0) {
            FieldMath.copy(accB, pairTables[bitIdx]);
          } else {
            FieldMath.addInto(accB, pairTables[bitIdx]);
          }
          col++;
        }
      }
      FieldMath.copy(tableWordsB, tableWordsA, dimA << dimB - 1);
      // Each block's three parts are multiplied in turn by its saved word array and reduced
      // through the 16-word tmpWords buffer.
      for (int col = 0; col <= (dimA << dimB - 1) - 1; col++) {
        FieldMath.mulInts(tmpWords, blockTables[col].partA, tableWordsB[col]);
        FieldMath.reduceInts(tmpWords);
        FieldMath.copy(blockTables[col].partA, tmpWords);
        FieldMath.mulInts(tmpWords, blockTables[col].partB, tableWordsB[col]);
        FieldMath.reduceInts(tmpWords);
        FieldMath.copy(blockTables[col].partB, tmpWords);
        FieldMath.mulInts(tmpWords, blockTables[col].partC, tableWordsB[col]);
        FieldMath.reduceInts(tmpWords);
        FieldMath.copy(blockTables[col].partC, tmpWords);
      }
      if (FieldMath.checkResidue(tableWordsB[0]) != 0) {
        throw new CryptoException("Should not happen.");
      }
      return blockTables;
    }
    return null;
  }

  public static void initGenerator() {
    if (generatorField == null) {
      int degree = 14;
      int shift = 30;
      int length = generatorCoeffs.length;
      generatorField = new GeneratorConfig(degree, shift, length, generatorCoeffs);
    }
  }
}
