// Stand-in for the scanning library's not-found exception (not served by any registry).
package com.huawei.hms.scankit.aiscan.common;

public final class a_2 extends Exception {
    private a_2() {
        super("No barcode found");
    }

    public static a_2 a() {
        return new a_2();
    }
}
