/*
 * Decodes one scanned row against a set of product-code readers picked from the POSSIBLE_FORMATS
 * hint. The constructor fixes the readers and their order once. a() then goes through every int[]
 * that Fb.b(row) yields and tries each reader on it in that order, returning the first result. An
 * EAN_13 result whose text begins with '0' is returned as UPC_A without that digit when the hints
 * allow UPC_A.
 */
package com.huawei.hms.scankit.p;

import com.huawei.hms.scankit.aiscan.common.BarcodeFormat;
import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.d_2;
import com.huawei.hms.scankit.aiscan.common.x_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class zb_2 extends Ab {

    // EAN-13/EAN-8/UPC-A/UPC-E的条码读码类
    private final Fb[] a;

    // 构造函数传入配好的UPC/EAN阅读类参数
    public zb_2(Map<d_2, ?> hints) {
        // 从hints获取BarcodeFormat的Collection编码类型
        Collection<BarcodeFormat> formats = hints == null ? null :
            (Collection<BarcodeFormat>) hints.get(d_2.POSSIBLE_FORMATS);

        // 建立一个Collection来存储UPC/EAN阅读类
        Collection<Fb> readers = new ArrayList<>();
        // 若格式不为空, 根据格式顺序设置阅读类
        if (formats != null) {
            // 若编码类型中有EAN_13，则设置EAN-13阅读类, 否则若编码类型为UPC-A, 则设置UPC-A阅读类
            if (formats.contains(BarcodeFormat.EAN_13)) {
                // Only one of vb_2 and Bb is added; asking for both EAN_13 and UPC_A adds only
                // vb_2, and a() derives UPC_A from its results.
                readers.add(new vb_2());
            } else if (formats.contains(BarcodeFormat.UPC_A)) {
                readers.add(new Bb());
            }
            // 若编码类型中含有EAN_8，则将EAN-8阅读类加入，若格式含有UPC_E, 则将UPC-E阅读类加入
            if (formats.contains(BarcodeFormat.EAN_8)) {
                readers.add(new wb_2());
            }
            if (formats.contains(BarcodeFormat.UPC_E)) {
                readers.add(new Gb());
            }
        }
        // 若阅读类为空, 则将默认的阅读类依次加入
        if (readers.isEmpty()) {
            // Also reached when the hint names none of the four formats, e.g. only QR_CODE, so all
            // three defaults are used.
            readers.add(new vb_2());
            // UPC-A is covered by EAN-13
            readers.add(new wb_2());
            readers.add(new Gb());
        }

        // 将阅读类转化为Fb[]型数组
        this.a = readers.toArray(new Fb[readers.size()]);
    }

    /**
     * 按行号、条码行数据和编码提示解码条码
     *
     * @param rowNumber 行号
     * @param row 条码行数据
     * @param hints 编码提示
     * @return 返回解码结果
     * @throws a_2 如找不到条码， 抛出异常
     */
    @Override
    public x_2 a(int rowNumber, ab row, Map<d_2, ?> hints)
        throws a_2 {

        // The first reader that does not throw a_2 ends the search; later readers and patterns are
        // not tried.
        for (int[] startGuardPattern : Fb.b(row)) {
            for (Fb reader : a) {

                x_2 result;
                try {
                    result = reader.a(rowNumber, row, startGuardPattern, hints);
                } catch (a_2 ignored) {
                    continue;
                }
                // Example: EAN_13 text "0123456789012" becomes UPC_A "123456789012", keeping g()
                // and h() from the first result.
                boolean ean13MayBeUPCA =
                    result.b() == BarcodeFormat.EAN_13 &&
                        result.i().charAt(0) == '0';
                Collection<BarcodeFormat> possibleFormats =
                    hints == null ? null : (Collection<BarcodeFormat>) hints.get(d_2.POSSIBLE_FORMATS);
                // No hint list means no restriction, so the conversion is allowed.
                boolean canReturnUPCA = possibleFormats == null || possibleFormats.contains(BarcodeFormat.UPC_A);

                if (ean13MayBeUPCA && canReturnUPCA) {
                    return new x_2(result.i().substring(1),
                        result.g(),
                        result.h(),
                        BarcodeFormat.UPC_A);
                }
                return result;
            }
        }

        // Reached only when every reader failed for every pattern, or when no pattern was yielded.
        throw a_2.a();
    }
}
