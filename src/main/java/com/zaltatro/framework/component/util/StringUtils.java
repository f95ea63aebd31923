package com.zaltatro.framework.component.util;

import android.text.TextUtils;

public class StringUtils {
    /**
     * Also treats the literal text "null" as blank.
     */
    public static boolean isBlankOrNull(String param) {
        return TextUtils.isEmpty(param) || "null".equals(param);
    }
}
