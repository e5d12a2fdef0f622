/**
 * The type of SmsSender's listener.
 */
public interface SmsListener {

    /** Called once a send has ended; sent is false when opening or sending failed. */
    void messageSent(boolean sent);
}
