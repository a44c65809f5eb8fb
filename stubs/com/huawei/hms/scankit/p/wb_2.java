// Stand-in for the scanning library's EAN-8 reader (not served by any registry): ZXing's EAN8Reader.
package com.huawei.hms.scankit.p;

import com.google.zxing.oned.EAN8Reader;

public final class wb_2 extends Fb {
    public wb_2() {
        super(new EAN8Reader());
    }
}
