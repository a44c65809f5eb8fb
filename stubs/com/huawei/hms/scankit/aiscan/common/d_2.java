// Stand-in for the scanning library's decode hint keys (not served by any registry): only
// POSSIBLE_FORMATS, a Collection<BarcodeFormat> that limits the readers zb_2 runs.
package com.huawei.hms.scankit.aiscan.common;

public enum d_2 {
    POSSIBLE_FORMATS
}
