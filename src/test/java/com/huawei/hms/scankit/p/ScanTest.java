/*
 * Renders one-row barcodes with ZXing's writers, hands them to zb_2 and checks the decoded text
 * and format, with and without a POSSIBLE_FORMATS hint. row adds a light quiet zone around the
 * modules, and read joins text and format with a space, letting a_2 escape when no barcode is
 * found.
 */
package com.huawei.hms.scankit.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCEWriter;
import com.huawei.hms.scankit.aiscan.common.BarcodeFormat;
import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.d_2;
import com.huawei.hms.scankit.aiscan.common.x_2;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ScanTest {
    /** The code's modules behind and before a quiet zone of ten. */
    private static ab row(boolean[] code) {
        // Ten light pixels go on each side because Fb.b accepts a start guard only after light
        // pixels at least as wide as the guard, which is three pixels here.
        boolean[] pixels = new boolean[code.length + 20];
        System.arraycopy(code, 0, pixels, 10, code.length);
        return new ab(pixels);
    }

    private static String read(ab row, BarcodeFormat... formats) throws a_2 {
        // No formats gives null hints, the unhinted case, rather than an empty list.
        Map<d_2, ?> hints = formats.length == 0 ? null : Map.of(d_2.POSSIBLE_FORMATS, List.of(formats));
        x_2 result = new zb_2(hints).a(0, row, hints);
        return result.i() + " " + result.b();
    }

    @Test
    public void ean13DecodesAndALeadingZeroComesBackAsUpcA() throws a_2 {
        assertEquals("4006381333931 EAN_13", read(row(new EAN13Writer().encode("4006381333931"))));
        ab upcA = row(new EAN13Writer().encode("0123456789012"));
        // Without hints the leading 0 is dropped and the code is reported as UPC-A.
        assertEquals("123456789012 UPC_A", read(upcA));
        assertEquals("123456789012 UPC_A", read(upcA, BarcodeFormat.UPC_A));
        // Hinting EAN-13 but not UPC-A keeps all 13 digits.
        assertEquals("0123456789012 EAN_13", read(upcA, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
        // EAN-13 is read first and stands in for UPC-A when both are asked for.
        assertEquals("123456789012 UPC_A", read(upcA, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13));
    }

    @Test
    public void ean8AndUpcEDecode() throws a_2 {
        assertEquals("96385074 EAN_8", read(row(new EAN8Writer().encode("96385074"))));
        assertEquals("01234565 UPC_E", read(row(new UPCEWriter().encode("01234565"))));
    }

    @Test
    public void onlyTheHintedReadersRun() {
        ab ean8 = row(new EAN8Writer().encode("96385074"));
        // The EAN-8 code is not found when only the EAN-13 and UPC-E formats are hinted.
        assertThrows(a_2.class, () -> read(ean8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_E));
        // An empty code leaves a row of 20 light pixels with no guard at all.
        assertThrows(a_2.class, () -> read(row(new boolean[0])));
    }
}
