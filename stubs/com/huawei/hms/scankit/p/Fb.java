// Stand-in for the scanning library's UPC/EAN reader (not served by any registry). Decoding from a
// start guard is handed on to ZXing core's reader of the format; the start guards are found here,
// since ZXing's own guard finder is not public.
package com.huawei.hms.scankit.p;

import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.oned.UPCEANReader;
import com.huawei.hms.scankit.aiscan.common.BarcodeFormat;
import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.d_2;
import com.huawei.hms.scankit.aiscan.common.x_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Fb {
    private final UPCEANReader reader;

    Fb(UPCEANReader reader) {
        this.reader = reader;
    }

    /**
     * The candidate start guards of a row, left to right: bar, space, bar of about one width each,
     * after a quiet zone at least as wide as the guard. Each is {start, end} with end exclusive.
     */
    public static List<int[]> b(ab row) {
        List<int[]> guards = new ArrayList<>();
        int size = row.bits.getSize();
        int start = row.bits.getNextSet(0);
        while (start < size) {
            int space = row.bits.getNextUnset(start);
            int bar = row.bits.getNextSet(space);
            int end = row.bits.getNextUnset(bar);
            int width = end - start;
            if (bar < size && module(space - start, width) && module(bar - space, width)
                    && module(end - bar, width) && start >= width && row.bits.isRange(start - width, start, false)) {
                guards.add(new int[] {start, end});
            }
            start = bar;
        }
        return guards;
    }

    /** A run of about a third of the guard's width. */
    private static boolean module(int run, int width) {
        return 6 * run >= width && 3 * run <= 2 * width;
    }

    public x_2 a(int rowNumber, ab row, int[] startGuardRange, Map<d_2, ?> hints) throws a_2 {
        try {
            Result result = reader.decodeRow(rowNumber, row.bits, startGuardRange, null);
            return new x_2(result.getText(), result.getRawBytes(), result.getResultPoints(),
                    BarcodeFormat.valueOf(result.getBarcodeFormat().name()));
        } catch (ReaderException error) {
            throw a_2.a();
        }
    }
}
