/**
 * The type of SmsSender's listener.
 */
public interface SmsListener {
}
