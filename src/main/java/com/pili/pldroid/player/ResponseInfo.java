/*
 * Holds one open's source details and connection timings as plain fields, which the setters fill
 * with no checks. Only the start and done stamps, the content size, the head-data value and the
 * first-byte value have getters. The durations and counters can be read only through the toString
 * text. Every field starts at zero or null, so a field that was never set prints as 0 or null.
 */
package com.pili.pldroid.player;

/**
 * What an open learned of its source: the url and its query, and for http the connection's
 * timings (milliseconds, on the engine's clock), response code, sizes and content type.
 */
public class ResponseInfo {
    /**
     * The url as opened, and its query part. For a url ending in ?k=1, the query is k=1, without
     * the question mark.
     */
    private String mUrl;
    private String mQuery;
    private int mResponseCode;
    /**
     * For the WAV served in the http test, this is the body length sent with the 200 response:
     * 35324 bytes.
     */
    private long mContentSize;
    private String mContentType;
    private long mReceiveBytes;
    private long mSendBytes;
    private String mIp;
    /**
     * The class never works out a Time field from its Start and Done stamps. Each of the three is
     * set and printed on its own.
     */
    private long mDnsStart;
    private long mDnsDone;
    private long mDnsTime;
    private long mConnectStart;
    private long mConnectSuccess;
    private long mConnectTime;
    private long mSslStart;
    private long mSslDone;
    private long mSslTime;
    private long mGetHeadData;
    private long mResponseTime;
    private long mFirstByteDone;
    private long mFirstPacketTime;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public void setContentSize(long contentSize) {
        mContentSize = contentSize;
    }

    public long getContentSize() {
        return mContentSize;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setReceiveBytes(long receiveBytes) {
        mReceiveBytes = receiveBytes;
    }

    public void setSendBytes(long sendBytes) {
        mSendBytes = sendBytes;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public void setDnsStart(long dnsStart) {
        mDnsStart = dnsStart;
    }

    public long getDnsStart() {
        return mDnsStart;
    }

    public void setDnsDone(long dnsDone) {
        mDnsDone = dnsDone;
    }

    public long getDnsDone() {
        return mDnsDone;
    }

    public void setDnsTime(long dnsTime) {
        mDnsTime = dnsTime;
    }

    public void setConnectStart(long connectStart) {
        mConnectStart = connectStart;
    }

    public long getConnectStart() {
        return mConnectStart;
    }

    public void setConnectSuccess(long connectSuccess) {
        mConnectSuccess = connectSuccess;
    }

    public long getConnectSuccess() {
        return mConnectSuccess;
    }

    public void setConnectTime(long connectTime) {
        mConnectTime = connectTime;
    }

    public void setSslStart(long sslStart) {
        mSslStart = sslStart;
    }

    public long getSslStart() {
        return mSslStart;
    }

    public void setSslDone(long sslDone) {
        mSslDone = sslDone;
    }

    public long getSslDone() {
        return mSslDone;
    }

    public void setSslTime(long sslTime) {
        mSslTime = sslTime;
    }

    public void setGetHeadData(long getHeadData) {
        mGetHeadData = getHeadData;
    }

    public long getGetHeadData() {
        return mGetHeadData;
    }

    public void setResponseTime(long responseTime) {
        mResponseTime = responseTime;
    }

    public void setFirstByteDone(long firstByteDone) {
        mFirstByteDone = firstByteDone;
    }

    public long getFirstByteDone() {
        return mFirstByteDone;
    }

    public void setFirstPacketTime(long firstPacketTime) {
        mFirstPacketTime = firstPacketTime;
    }

    /**
     * Keys print in a fixed order, joined by a comma and a space, with no escaping, so a null
     * string prints as null. HttpTest matches the run from url= through contentType= as one
     * substring and reads numbers with a name=digits pattern, so renaming or reordering these keys
     * breaks that test.
     */
    @Override
    public String toString() {
        return "url=" + mUrl
                + ", query=" + mQuery
                + ", responseCode=" + mResponseCode
                + ", contentSize=" + mContentSize
                + ", contentType=" + mContentType
                + ", receiveBytes=" + mReceiveBytes
                + ", sendBytes=" + mSendBytes
                + ", ip=" + mIp
                + ", dnsStart=" + mDnsStart
                + ", dnsDone=" + mDnsDone
                + ", dnsTime=" + mDnsTime
                + ", connectStart=" + mConnectStart
                + ", connectSuccess=" + mConnectSuccess
                + ", connectTime=" + mConnectTime
                + ", sslStart=" + mSslStart
                + ", sslDone=" + mSslDone
                + ", sslTime=" + mSslTime
                + ", getHeadData=" + mGetHeadData
                + ", responseTime=" + mResponseTime
                + ", firstByteDone=" + mFirstByteDone
                + ", firstPacketTime=" + mFirstPacketTime;
    }
}
