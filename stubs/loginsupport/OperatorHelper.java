/* Stand-in for the one-key (operator) login SDK's OperatorHelper: the SIM's carrier. */
package loginsupport;

import android.content.Context;
import android.telephony.TelephonyManager;

public class OperatorHelper {
    private static final OperatorHelper INSTANCE = new OperatorHelper();

    public static OperatorHelper getInstance() {
        return INSTANCE;
    }

    /** CMCC, CUCC or CTCC by the SIM's network code; UNKNOWN without a SIM of those. */
    public String getOperatorType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) return "UNKNOWN";
        switch (op) {
            case "46000": case "46002": case "46004": case "46007": case "46008": return "CMCC";
            case "46001": case "46006": case "46009": return "CUCC";
            case "46003": case "46005": case "46011": return "CTCC";
            default: return "UNKNOWN";
        }
    }
}
