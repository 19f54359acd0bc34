package kd.bos.bec.model;

/**
 * Stand-in for the platform's business event.
 */
public class KDBizEvent {

    private Long eventId;

    private String eventNumber;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }
}
