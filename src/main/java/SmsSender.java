/*
 * Sends one text message to an SMS address when run, reports success or failure to an optional
 * listener, and closes the connection afterwards.
 */
import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {

    private MessageConnection connection;

    private SmsListener listener = null;

    private String message;

    private TextMessage textMessage = null;

    private String address;

    public SmsSender(String message, String address, SmsListener t) {
        this.listener = t;

        this.message = message;
        this.address = address;
    }

    /**
     * A blocking send meant for its own thread; any exception from opening, building or sending is
     * reported as messageSent(false).
     */
    public final void run() {
        try {
            connection = (MessageConnection) Connector.open("sms://"
                    + address);
            textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(message);
            connection.send(textMessage);
            if (listener != null)
                listener.messageSent(true);
            connection.close();
        } catch (Exception e) {
            if (listener != null)
                listener.messageSent(false);
        } finally {
            // Closes the connection whether or not sending failed.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
            }
        }
    }
}
