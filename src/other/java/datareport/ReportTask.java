/*
 * Performs one report call on the worker thread started by DataReporter.reportData, which polls
 * the static lastResult. Any Throwable stores a failed result whose resultCode carries the stack
 * trace, so the waiting caller stops polling instead of timing out.
 */
package datareport;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import reportutil.ReportUtils;

class ReportTask implements Runnable {
    final DataReporter reporter;
    final DataReportRequest request;

    ReportTask(DataReporter reporter, DataReportRequest request) {
        this.reporter = reporter;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            DataReporter.lastResult = reporter.dataReportService.reportData(request);
        } catch (Throwable e) {
            DataReporter.lastResult = new DataReportResult();
            DataReporter.lastResult.success = false;
            DataReporter.lastResult.resultCode = "static data rpc upload error, " + ReportUtils.getStackTrace(e);
            ReportUtils.getStackTrace(e);
        }
    }
}
