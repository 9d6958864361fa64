/*
 * Turns server result codes into localized messages. A static table pairs each code string with a
 * string resource ID. When the class loads, a static initializer copies the table into a HashMap
 * once, and getResultDescByCode looks codes up there. Codes missing from the table fall back to
 * the server's own description, then to a generic unknown-error text.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

import java.util.HashMap;

public class HttpResultCodeUtil {

    /**
     * Lookup index built from the table, keyed by code string, so a caller holding a numeric code
     * must pass its decimal form, for example 40101 as "40101".
     */
    private static final HashMap<String, Integer> dataMap = new HashMap<>();

    /**
     * Each row is {code string, string resource ID}; the loop below casts column 0 to String and
     * column 1 to Integer, so a row of another shape would throw ClassCastException while the
     * class loads. Supporting a new code means adding a row here plus its string resource.
     */
    private static final Object[][] data = {
            {"10001", R.string.http_result_code_10001},
            {"10101", R.string.http_result_code_10101},
            {"10201", R.string.http_result_code_10201},
            {"10301", R.string.http_result_code_10301},

            {"20101", R.string.http_result_code_20101},
            {"20102", R.string.http_result_code_20102},
            {"20110", R.string.http_result_code_20110},
            { "20112", R.string.http_result_code_20112 },
            { "20201", R.string.http_result_code_20201 },
            { "20301", R.string.http_result_code_20301 },

            { "30101", R.string.http_result_code_30101 },
            { "30102", R.string.http_result_code_30102 },
            { "30103", R.string.http_result_code_30103 },
            { "30104", R.string.http_result_code_30104 },
            { "30105", R.string.http_result_code_30105 },
            { "30106", R.string.http_result_code_30106 },
            {"30107", R.string.http_result_code_30107},
            { "30108", R.string.http_result_code_30108 },
            { "30109", R.string.http_result_code_30109 },
            { "30201", R.string.http_result_code_30201 },
            { "30202", R.string.http_result_code_30202 },

            { "30301", R.string.http_result_code_30301 },

            { "40124", R.string.http_result_code_40124 },
            { "40125", R.string.http_result_code_40125 },
            { "40301", R.string.http_result_code_40301 },
            {"40201", R.string.http_result_code_40201},
            {"40101", R.string.http_result_code_40101},
            {"40103", R.string.http_result_code_40103},
            { "40110", R.string.http_result_code_40110 },
            { "40111", R.string.http_result_code_40111 },
            { "40112", R.string.http_result_code_40112 },
            { "40113", R.string.http_result_code_40113 },
            { "40114", R.string.http_result_code_40114 },
            { "40115", R.string.http_result_code_40115 },
            {"40117", R.string.http_result_code_40117},
            { "40118", R.string.http_result_code_40118 },

            {"40121", R.string.http_result_code_40121},

            { "50001", R.string.http_result_code_50001 },
            { "50002", R.string.http_result_code_50002 },
            { "50003", R.string.http_result_code_50003 },
            {"50004", R.string.http_result_code_50004},
            {"50005", R.string.http_result_code_50005},
            { "50006", R.string.http_result_code_50006 },
            { "50007", R.string.http_result_code_50007 },
            { "50133", R.string.http_result_code_50133 },
            { "50134", R.string.http_result_code_50134 },
            { "50135", R.string.http_result_code_50135 },

            {"60101", R.string.http_result_code_60101},
            {"60102", R.string.http_result_code_60102},
            {"60103", R.string.http_result_code_60103},
            {"60104", R.string.http_result_code_60104},
            { "60105", R.string.http_result_code_60105 },
            {"60106", R.string.http_result_code_60106},
            {"60107", R.string.http_result_code_60107},
            {"60108", R.string.http_result_code_60108},
            { "60109", R.string.http_result_code_60109 },

            { "60111", R.string.http_result_code_60111 },
            { "60112", R.string.http_result_code_60112 },

            { "60120", R.string.http_result_code_60120 },
            {"60121", R.string.http_result_code_60121},

            {"70101", R.string.http_result_code_70101},
    };

    static {
        // Runs after both fields above are set, since static initializers execute in source order;
        // if a code were listed twice, the later row would overwrite the earlier one.
        for (int i = 0; i < data.length; i++) {
            dataMap.put((String) data[i][0], (Integer) data[i][1]);
        }
    }

    /**
     * Priority is table message, then defaultResultDesc, then the generic text. A listed code
     * ignores defaultResultDesc entirely; an unlisted code with a null or empty default ends at
     * http_error_unknown. A null code finds nothing, since no null key is ever stored.
     */
    public static String getResultDescByCode(String code, String defaultResultDesc) {
        Integer stringId = dataMap.get(code);
        if (stringId != null) {
           return  MainApplication.getApplication().getString(stringId);
        } else {
            // TextUtils.isEmpty treats null and a zero-length string alike, so either one falls
            // through to the unknown-error text.
            if (!TextUtils.isEmpty(defaultResultDesc)) {
                return defaultResultDesc;
            } else {
              return  MainApplication.getApplication().getString(R.string.http_error_unknown);
            }
        }
    }

}
