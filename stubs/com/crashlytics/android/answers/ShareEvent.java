// Stand-in for Fabric Answers' ShareEvent (part of the Crashlytics SDK): holds the share method and content type.
package com.crashlytics.android.answers;

public class ShareEvent {

    private String method;
    private String contentType;

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "ShareEvent{method=" + method + ", contentType=" + contentType + "}";
    }
}
