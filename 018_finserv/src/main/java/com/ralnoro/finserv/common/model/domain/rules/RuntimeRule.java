package com.ralnoro.finserv.common.model.domain.rules;

/**
 * A rule as it runs in a build: its id, name and build.
 */
public class RuntimeRule {

    /**
     * The statistics kept per rule: per bucket (BKT) and accumulated (ACCUM) counts and sizes of
     * the transactions and entities it alerted on or sent to the alert review decision (ARD), and
     * of its runs that exceeded their execution time.
     */
    public enum RuleMetricType {
        RUL_ALRT_FIRED_TXN_BKTCNT, RUL_ALRT_FIRED_TXN_ACCUMCNT, RUL_ALRT_TXN_BKTSIZE, RUL_ALRT_TXN_ACCUMSIZE,
        RUL_ALRT_FIRED_ENTITY_BKTCNT, RUL_ALRT_FIRED_ENTITY_ACCUMCNT, RUL_ALRT_ENTITY_BKTSIZE, RUL_ALRT_ENTITY_ACCUMSIZE,
        RUL_ARD_FIRED_TXN_BKTCNT, RUL_ARD_FIRED_TXN_ACCUMCNT, RUL_ARD_TXN_BKTSIZE, RUL_ARD_TXN_ACCUMSIZE,
        RUL_EXECTIME_EXCEED_BKTCNT, RUL_EXECTIME_EXCEED_ACCUMCNT
    }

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
