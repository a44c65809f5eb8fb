// Stand-in for the scanning library's UPC-A reader (not served by any registry): ZXing's UPCAReader.
package com.huawei.hms.scankit.p;

import com.google.zxing.oned.UPCAReader;

public final class Bb extends Fb {
    public Bb() {
        super(new UPCAReader());
    }
}
