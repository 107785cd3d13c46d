// Stand-in for the host platform: the channels a message goes out on.
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc"), EMAIL("email"), SMS("sms");

    private final String number;

    MessageChannels(String number) { this.number = number; }

    public String getNumber() { return number; }
}
