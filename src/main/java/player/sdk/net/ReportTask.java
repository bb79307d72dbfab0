/*
 * Uploads a fixed list of events given at construction; addRecords copies them into the list that
 * UploadTask sends.
 */
package player.sdk.net;

import com.caldalor.player.playinterface.model.BaseEvent;

import java.util.List;

/**
 * 事件上报
 */
public class ReportTask extends UploadTask {
    private List<BaseEvent> records;

    public ReportTask(List<BaseEvent> records) {
        this.records = records;
    }

    @Override
    protected void addRecords(List<BaseEvent> records) {
        records.addAll(this.records);
    }
}
