package velverix.common.constants;

/**
 * Campaign events reported to the bulk response endpoint; the code is sent as the qid. 1000 carries
 * an answer text, 1001 a whole response list.
 */
public enum CampaignEventType {
    CmpTypeReceived(1), CmpTypeViewed(2), CmpTypeClicked(3), CmpTypeDeleted(4),
    CmpTypeAnswerText(1000), CmpTypeResponseList(1001);

    private final int code;

    CampaignEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
