// Stand-in for the scanning library's bit row (not served by any registry): one row of an image,
// a set bit for each dark module, kept as ZXing's BitArray.
package com.huawei.hms.scankit.p;

import com.google.zxing.common.BitArray;

public final class ab {
    final BitArray bits;

    public ab(boolean[] dark) {
        bits = new BitArray(dark.length);
        for (int i = 0; i < dark.length; i++) {
            if (dark[i]) bits.set(i);
        }
    }
}
