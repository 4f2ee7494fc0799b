package orange.poc.client.android.domain;

/**
 * 通话记录
 */
public final class CallRecord {
    public String number;
    public long time;

    public CallRecord(String number) {
        this.number = number;
        this.time = System.currentTimeMillis();
    }
}
