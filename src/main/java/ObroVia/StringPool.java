/*
 * Interns substrings of a StringBuilder, so equal character runs give the same String instance and
 * no new String is built for a run already pooled. Entries live in a chained hash table whose size
 * is a power of two, indexed by hash & mask. The hash mixes in a per-instance seed from
 * UriUtil.nextSeed. The table doubles when the entry count reaches its capacity.
 */
package ObroVia;

class StringPool {
    private Entry[] table;
    private int size;
    private int mask;
    private int hashSeed;

    public StringPool() {
        this.mask = 31;
        this.table = new Entry[this.mask + 1];
        this.hashSeed = (int) UriUtil.nextSeed();
    }

    /**
     * endIndex is exclusive; an empty or reversed range returns "" without touching the table.
     */
    public String intern(StringBuilder sb, int beginIndex, int endIndex) {
        int len = endIndex - beginIndex;
        if (len <= 0) {
            return "";
        }
        int h = (len + this.hashSeed) + (sb.charAt(beginIndex) ^ ((len + this.hashSeed) << 7));
        for (int i = beginIndex + 1; i < endIndex; i++) {
            h += sb.charAt(i) ^ (h << 7);
        }
        // Shift-and-subtract steps mix the high bits into the low bits that the mask keeps.
        int h2 = h - (h >> 17);
        int h3 = h2 - (h2 >> 11);
        int h4 = h3 - (h3 >> 5);
        Entry e = this.table[h4 & this.mask];
        while (e != null) {
            // Both the stored hash and the characters must match, so strings that collide in one
            // bucket are told apart.
            if (e.hash != h4 || !matches(e.value, sb, beginIndex, endIndex)) {
                e = e.next;
            } else {
                return e.value;
            }
        }
        return addEntry(sb.substring(beginIndex, endIndex), h4);
    }

    private String addEntry(String str, int hash) {
        int index = hash & this.mask;
        Entry e = new Entry(str, hash, this.table[index]);
        this.table[index] = e;
        int i = this.size;
        this.size = i + 1;
        // The table resizes when the count before adding equals mask, so with 32 slots, adding the
        // 32nd entry doubles the table to 64.
        if (i == this.mask) {
            resize();
        }
        return str;
    }

    /**
     * The new mask is 2*mask+1, for example 31 to 63. Each entry is relinked at hash & newMask,
     * which reverses the order within chains, and no String is copied.
     */
    private void resize() {
        int newMask = (this.mask << 1) + 1;
        Entry[] newTable = new Entry[newMask + 1];
        for (Entry e : this.table) {
            Entry next = e;
            while (true) {
                Entry e2 = next;
                if (e2 != null) {
                    int index = e2.hash & newMask;
                    Entry nextEntry = e2.next;
                    e2.next = newTable[index];
                    newTable[index] = e2;
                    next = nextEntry;
                } else {
                    break;
                }
            }
        }
        this.table = newTable;
        this.mask = newMask;
    }

    public static boolean matches(String val, StringBuilder sb, int beginIndex, int endIndex) {
        int length = endIndex - beginIndex;
        if (length != val.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (val.charAt(i) != sb.charAt(beginIndex + i)) {
                return false;
            }
        }
        return true;
    }

    class Entry {
        public String value;
        public int hash;
        public Entry next;

        public Entry(String value, int h, Entry n) {
            this.value = value;
            this.hash = h;
            this.next = n;
        }
    }
}
