package com.huawei.hms.scankit.p;

import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;
import com.huawei.hms.scankit.aiscan.common.BarcodeFormat;
import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.d_2;
import com.huawei.hms.scankit.aiscan.common.x_2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Draws one row of a UPC/EAN code with ZXing's writer and reads it back with zb_2.
 * Arguments: DIGITS FORMAT [POSSIBLE_FORMATS], e.g. "4006381333931 EAN_13" or
 * "0123456789012 EAN_13 EAN_13,EAN_8"; DIGITS "-" draws a row with no code.
 */
public final class ScanExample {
    public static void main(String[] args) {
        BarcodeFormat format = BarcodeFormat.valueOf(args[1]);
        // A UPC-A code is drawn as the EAN-13 code of its digits behind a leading 0.
        boolean[] code = "-".equals(args[0]) ? new boolean[0]
                : writer(format).encode(format == BarcodeFormat.UPC_A ? "0" + args[0] : args[0]);
        // A quiet zone of ten modules on each side, one pixel a module.
        boolean[] pixels = new boolean[code.length + 20];
        System.arraycopy(code, 0, pixels, 10, code.length);
        Map<d_2, Object> hints = null;
        if (args.length > 2) {
            List<BarcodeFormat> formats = new ArrayList<>();
            for (String name : args[2].split(",")) formats.add(BarcodeFormat.valueOf(name));
            hints = new EnumMap<>(d_2.class);
            hints.put(d_2.POSSIBLE_FORMATS, formats);
        }
        try {
            x_2 result = new zb_2(hints).a(0, new ab(pixels), hints);
            System.out.println(result.i() + " " + result.b());
        } catch (a_2 notFound) {
            System.out.println("not found: " + notFound.getMessage());
        }
    }

    private static OneDimensionalCodeWriter writer(BarcodeFormat format) {
        switch (format) {
            case EAN_8: return new EAN8Writer();
            case UPC_E: return new UPCEWriter();
            default: return new EAN13Writer();
        }
    }
}
