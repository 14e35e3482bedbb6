package com.ralnoro.finserv.common.model.domain.rules;

/**
 * A rule as it runs in a build: its id, name and build.
 */
public class RuntimeRule {
    private Long id;
    private String name;
    private Integer buildId;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getBuildId() {
        return buildId;
    }

    public void setBuildId(final Integer buildId) {
        this.buildId = buildId;
    }
}
