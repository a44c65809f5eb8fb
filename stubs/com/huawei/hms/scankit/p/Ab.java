// Stand-in for the scanning library's one-row reader (not served by any registry).
package com.huawei.hms.scankit.p;

import com.huawei.hms.scankit.aiscan.common.a_2;
import com.huawei.hms.scankit.aiscan.common.d_2;
import com.huawei.hms.scankit.aiscan.common.x_2;

import java.util.Map;

public abstract class Ab {
    public abstract x_2 a(int rowNumber, ab row, Map<d_2, ?> hints) throws a_2;
}
