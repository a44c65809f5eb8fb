// Stand-in for the scanning library's UPC-E reader (not served by any registry): ZXing's UPCEReader.
package com.huawei.hms.scankit.p;

import com.google.zxing.oned.UPCEReader;

public final class Gb extends Fb {
    public Gb() {
        super(new UPCEReader());
    }
}
