package com.ralnoro.finserv.creditfraud.fcm.domain;

import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * An alert (a row of FCM_ALERT), as the REST controllers answer it.
 */
@JsonFilter("includeFields")
public class Alert {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
