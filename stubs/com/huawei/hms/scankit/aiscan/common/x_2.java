// Stand-in for the scanning library's decode result (not served by any registry): text, raw
// bytes, the points found (ZXing's), and the format.
package com.huawei.hms.scankit.aiscan.common;

import com.google.zxing.ResultPoint;

public final class x_2 {
    private final String text;
    private final byte[] raw;
    private final ResultPoint[] points;
    private final BarcodeFormat format;

    public x_2(String text, byte[] raw, ResultPoint[] points, BarcodeFormat format) {
        this.text = text;
        this.raw = raw;
        this.points = points;
        this.format = format;
    }

    public BarcodeFormat b() {
        return format;
    }

    public byte[] g() {
        return raw;
    }

    public ResultPoint[] h() {
        return points;
    }

    public String i() {
        return text;
    }
}
