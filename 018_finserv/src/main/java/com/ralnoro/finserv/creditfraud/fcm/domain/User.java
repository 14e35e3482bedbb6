/*
 * Holds one user's id, login name and display name; UserAdminService fills it through
 * BeanPropertyRowMapper, which matches the query's ID, NAME and DISPLAY_NAME aliases to these
 * properties.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

/**
 * A user of the product (a row of FCM_USER).
 */
public class User {
    private Long id;
    private String name;
    private String displayName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
