/*
 * Returns null for a null context. Otherwise createReporter yields the shared DataReporter, whose
 * URL the first call fixes, and createOtherReporter delegates to OtherReporterFactory.
 */
package datareport;

import android.content.Context;

public class ReporterFactory {

    public static String getDefaultValue() {
        return null;
    }

    public static Reporter createReporter(Context applicationContext, String key) {
        if (applicationContext == null)
            return null;

        return DataReporter.getInstance(applicationContext, key);
    }

    public static otherreport.OtherReporter createOtherReporter(Context applicationContext, String key) {
        if (applicationContext == null)
            return null;
        
        return otherreport.OtherReporterFactory.getInstance(applicationContext, key);
    }
}
