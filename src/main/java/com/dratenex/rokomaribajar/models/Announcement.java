package com.dratenex.rokomaribajar.models;

/**
 * One entry under announcements/<id>. startAt and endAt are epoch seconds and may be absent
 * (null); a null endAt never expires.
 */
public class Announcement {
    private String title;
    private String description;
    private Long startAt;
    private Long endAt;

    /** For the database. */
    public Announcement() {
    }

    public Announcement(String title, String description, Long startAt, Long endAt) {
        this.title = title;
        this.description = description;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public Long getStartAt() { return startAt; }
    public void setStartAt(Long startAt) { this.startAt = startAt; }

    public Long getEndAt() { return endAt; }
    public void setEndAt(Long endAt) { this.endAt = endAt; }
}
