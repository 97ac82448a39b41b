package kd.bos.govern.eventdata;

/**
 * Stand-in for the host platform's governance event: a type and a message.
 */
public class EventData {
    private final Object type;
    private final String message;

    public EventData(Object type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
