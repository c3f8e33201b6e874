package example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The caller's service that async and stream results are sent back to: the platform creates it and
 * calls receive with the results.
 */
public class NotifyReceiver {
    public static final BlockingQueue<Map<String, String>> RECEIVED = new LinkedBlockingQueue<>();

    public void receive(List<Map<String, String>> results) {
        RECEIVED.addAll(results);
    }
}
