// Stand-in for the scanning library's EAN-13 reader (not served by any registry): ZXing's EAN13Reader.
package com.huawei.hms.scankit.p;

import com.google.zxing.oned.EAN13Reader;

public final class vb_2 extends Fb {
    public vb_2() {
        super(new EAN13Reader());
    }
}
