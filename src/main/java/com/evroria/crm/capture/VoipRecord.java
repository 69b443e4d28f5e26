package com.evroria.crm.capture;

/** One WhatsApp / VoIP call session as kept in the {@link CaptureStore}. Immutable. */
public final class VoipRecord {
    public final String sessionId;
    public final String deviceId;
    public final String app;
    public final String direction;        // "outgoing" or "incoming"
    public final boolean directionKnown;
    public final boolean answered;
    public final String number;
    public final String name;
    public final long startedAt;
    public final long endedAt;
    public final int duration;            // seconds
    public final String confidence;
    public final boolean video;
    public final String source;
    public final String state;
    public final boolean personal;

    public VoipRecord(String sessionId, String deviceId, String app, String direction,
                      boolean directionKnown, boolean answered, String number, String name,
                      long startedAt, long endedAt, int duration, String confidence,
                      boolean video, String source, String state, boolean personal) {
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.app = app;
        this.direction = direction;
        this.directionKnown = directionKnown;
        this.answered = answered;
        this.number = number;
        this.name = name;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.duration = duration;
        this.confidence = confidence;
        this.video = video;
        this.source = source;
        this.state = state;
        this.personal = personal;
    }

    public VoipRecord withState(String s) {
        return new VoipRecord(sessionId, deviceId, app, direction, directionKnown, answered,
                number, name, startedAt, endedAt, duration, confidence, video, source, s, personal);
    }
}
