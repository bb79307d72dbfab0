// Stand-in for the IM SDK: the content of a message; each kind names itself by its object name.
package io.rong.imlib.model;

public abstract class MessageContent {
    private String extra;

    public abstract String getObjectName();

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
