// Stand-in for the scanning library's BarcodeFormat (not served by any registry): the four UPC/EAN
// formats that zb_2 reads.
package com.huawei.hms.scankit.aiscan.common;

public enum BarcodeFormat {
    EAN_13,
    EAN_8,
    UPC_A,
    UPC_E
}
