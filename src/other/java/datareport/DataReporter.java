package datareport;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa_2;
import com.alipay.android.phone.mrpc.core.h_2;
import com.alipay.android.phone.mrpc.core.w_2;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

import reportutil.ReportUtils;

/**
 * Process-wide reporter. Only the first getInstance call builds the RPC services; its weburl is
 * fixed for the process's lifetime.
 */
public class DataReporter implements Reporter {
    private static DataReporter instance = null;

    private w_2 rpcClient = null;
    private BugTrackMessageService bugTrackService = null;
    DataReportService dataReportService = null;
    static volatile DataReportResult lastResult = null;

    private DataReporter(Context context, String weburl) {
        rpcClient = new h_2(context);
        aa_2 rpcConfig = new aa_2();
        rpcConfig.a(weburl);
        bugTrackService = rpcClient.a(BugTrackMessageService.class, rpcConfig);
        dataReportService = rpcClient.a(DataReportService.class, rpcConfig);
    }

    /**
     * Synchronized so concurrent first calls build one instance. Later calls ignore both arguments
     * and return the existing instance.
     */
    public static synchronized DataReporter getInstance(Context context, String weburl) {
        if (instance == null)
            instance = new DataReporter(context, weburl);

        return instance;
    }

    /**
     * Blocks the caller until the background task stores a result or the wait runs out. Returns
     * null for a null request, when no service exists, or on timeout. Calls run one at a time,
     * because the result comes back through the one shared lastResult.
     */
    @Override
    public synchronized DataReportResult reportData(DataReportRequest dataRequest) throws InterruptedException {
        if (dataRequest == null)
            return null;

        if (dataReportService != null) {
            // Cleared before the task starts so the loop below waits for this call's result rather
            // than a stale one.
            lastResult = null;
            Thread thread = new Thread(new ReportTask(this, dataRequest));
            thread.start();
            // polls every 50 ms, for at most 300 seconds, until the task has set a result
            int max = 6000 * 50;

            while (lastResult == null && max >= 0) {
                Thread.sleep(50);
                max -= 50;
            }
        }

        // Null here means the wait expired before the task stored anything.
        return lastResult;
    }

    /**
     * Returns false for a blank log, when no service exists, or when the RPC throws. In that last
     * case rsp stays null.
     */
    @Override
    public boolean uploadLog(String log) throws JSONException {
        if (ReportUtils.isBlank(log))
            return false;

        boolean success = false;

        if (bugTrackService != null) {
            String rsp = null;
            try {
                rsp = bugTrackService.logCollect(ReportUtils.encodeLog(log));
            } catch (Throwable e) {
            }

            if(!ReportUtils.isBlank(rsp)) {
                // The reply must be a JSON object whose "success" field is a Boolean; otherwise
                // this throws instead of returning false.
                JSONObject rspObj = new JSONObject(rsp);
                success = (Boolean) rspObj.get("success");
            }
        }

        return success;
    }
}
