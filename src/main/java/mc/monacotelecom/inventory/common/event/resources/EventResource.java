package mc.monacotelecom.inventory.common.event.resources;

/**
 * The event sent for each result of a SentEvent method. Jackson writes it through the getters and
 * reads it back through the setters.
 */
public class EventResource<T> {

    private String timestamp;
    private String className;
    private T resource;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public T getResource() {
        return resource;
    }

    public void setResource(T resource) {
        this.resource = resource;
    }

    @Override
    public String toString() {
        return "EventResource{timestamp=" + timestamp + ", className=" + className + ", resource=" + resource + "}";
    }

    public EventResource() {
    }

    public EventResource(String timestamp, String className, T resource) {
        this.timestamp = timestamp;
        this.className = className;
        this.resource = resource;
    }
}
