package com.zebra.rfid.api3;

/**
 * This class contains the tag event report information.
 */
public class TagEventReportInfo {

    private TAG_EVENT_REPORT_TRIGGER reportNewTagEvent;
    /**
     * A short caps each timeout at 32767 ms (about 32.8 s). A larger int needs a cast that wraps,
     * e.g. (short) 40000 becomes -25536.
     */
    private short newTagEventModeratedTimeoutMilliseconds;
    private TAG_EVENT_REPORT_TRIGGER reportTagInvisibleEvent;
    private short tagInvisibleEventModeratedTimeoutMilliseconds;
    private TAG_EVENT_REPORT_TRIGGER reportTagBackToVisibilityEvent;
    private short tagBackToVisibilityModeratedTimeoutMilliseconds;

    /**
     * Package-private, so instances come from within this package. All three events default to
     * IMMEDIATE with 0 ms timeouts.
     */
    TagEventReportInfo() {
        reportNewTagEvent = TAG_EVENT_REPORT_TRIGGER.IMMEDIATE;
        newTagEventModeratedTimeoutMilliseconds = 0;
        reportTagInvisibleEvent = TAG_EVENT_REPORT_TRIGGER.IMMEDIATE;
        tagInvisibleEventModeratedTimeoutMilliseconds = 0;
        reportTagBackToVisibilityEvent = TAG_EVENT_REPORT_TRIGGER.IMMEDIATE;
        tagBackToVisibilityModeratedTimeoutMilliseconds = 0;
    }

    /**
     * This function returns the new tag event trigger value.
     *
     * @return New tag event trigger value.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public TAG_EVENT_REPORT_TRIGGER getReportNewTagEvent() {
        return reportNewTagEvent;
    }

    /**
     * This function enables to set the trigger for new tag event.
     *
     * @param reportNewTagEvent New tag event report trigger.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public void setReportNewTagEvent(TAG_EVENT_REPORT_TRIGGER reportNewTagEvent) {
        this.reportNewTagEvent = reportNewTagEvent;
    }

    /**
     * This function returns new tag event moderated timeout value in
     * milliseconds.
     *
     * @return Moderated time out value.
     */
    public short getNewTagEventModeratedTimeoutMilliseconds() {
        return newTagEventModeratedTimeoutMilliseconds;
    }

    /**
     * This function enables to set new tag event moderated timeout value in
     * milliseconds.
     *
     * @param newTagEventModeratedTimeoutMilliseconds Moderated timeout value.
     */
    public void setNewTagEventModeratedTimeoutMilliseconds(short newTagEventModeratedTimeoutMilliseconds) {
        // Stored as given; negative values are accepted and no range check is made.
        this.newTagEventModeratedTimeoutMilliseconds = newTagEventModeratedTimeoutMilliseconds;
    }

    /**
     * This function returns the settings for tag invisible event.
     *
     * @return Tag visibility event setting.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public TAG_EVENT_REPORT_TRIGGER getReportTagInvisibleEvent() {
        return reportTagInvisibleEvent;
    }

    /**
     * This function enables to set the trigger for tag invisible event.
     *
     * @param reportTagInvisibleEvent The invisible tag event setting.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public void setReportTagInvisibleEvent(TAG_EVENT_REPORT_TRIGGER reportTagInvisibleEvent) {
        this.reportTagInvisibleEvent = reportTagInvisibleEvent;
    }

    /**
     * This function returns tag invisible event moderated timeout value in
     * milliseconds.
     *
     * @return Moderated time out value.
     */
    public short getTagInvisibleEventModeratedTimeoutMilliseconds() {
        return tagInvisibleEventModeratedTimeoutMilliseconds;
    }

    /**
     * This function enables to set tag invisible event moderated timeout value
     * in milliseconds.
     *
     * @param tagInvisibleEventModeratedTimeoutMilliseconds Moderated timeout in milliseconds.
     */
    public void setTagInvisibleEventModeratedTimeoutMilliseconds(short tagInvisibleEventModeratedTimeoutMilliseconds) {
        // Stored as given, like the other timeout setters.
        this.tagInvisibleEventModeratedTimeoutMilliseconds = tagInvisibleEventModeratedTimeoutMilliseconds;
    }

    /**
     * This function returns the tag back to visibility event setting.
     *
     * @return Tag visibility event setting.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public TAG_EVENT_REPORT_TRIGGER getReportTagBackToVisibilityEvent() {
        return reportTagBackToVisibilityEvent;
    }

    /**
     * This function enables to set the trigger for tag back to visibility.
     *
     * @param reportTagBackToVisibilityEvent Tag back to visibility trigger.
     * @see TAG_EVENT_REPORT_TRIGGER
     */
    public void setReportTagBackToVisibilityEvent(TAG_EVENT_REPORT_TRIGGER reportTagBackToVisibilityEvent) {
        this.reportTagBackToVisibilityEvent = reportTagBackToVisibilityEvent;
    }

    /**
     * This function returns tag back to visibility event moderated timeout
     * value in milliseconds.
     *
     * @return Moderated time out value.
     */
    public short getTagBackToVisibilityModeratedTimeoutMilliseconds() {
        return tagBackToVisibilityModeratedTimeoutMilliseconds;
    }

    /**
     * This function enables to set tag back to visibility moderated timeout
     * value in milliseconds.
     *
     * @param reportTagBackToVisibilityModeratedTimeOut Moderated timeout in milliseconds.
     */
    public void setTagBackToVisibilityModeratedTimeoutMilliseconds(short reportTagBackToVisibilityModeratedTimeOut) {
        // Stored as given, like the other timeout setters.
        this.tagBackToVisibilityModeratedTimeoutMilliseconds = reportTagBackToVisibilityModeratedTimeOut;
    }
}
