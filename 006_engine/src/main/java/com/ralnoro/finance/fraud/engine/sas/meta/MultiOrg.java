/*
 * Holds one multi-org's metadata and the models and MEH segments attached to it, built in two
 * stages. The CSV constructor parses one metadata line and resolves the split field, but leaves
 * models and segments unset. The package-private copy constructor then copies that instance, looks
 * up the champion and challenger models by name, and groups the org's segments by table. Factory
 * builds lighter instances from the fcm_multi_org rows that are not logically deleted. Instances
 * are ordered by name alone.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.google.common.collect.TreeMultimap;
import com.ralnoro.finance.fraud.engine.alert.meta.MetadataFactory;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class MultiOrg implements Comparable<MultiOrg> {

    private static final Logger logger = Logger.getLogger(MultiOrg.class);

    /**
     * Sentinel with id and tenant id -1, empty strings and no models, for places where no
     * multi-org applies.
     */
    public static final MultiOrg NoMultiOrg = new MultiOrg();

    public final int id;
    public final String key;
    public final String version;
    public final long buildNum;
    /**
     * Per-table groups of MEH segments. The field is null after the CSV constructor, empty in the
     * sentinel and in factory-built instances, and filled only by the copy constructor.
     */
    public final MEHSegment[][] segments;
    public final int tenantMultiOrgId;
    public final String tenantMultiOrgIdTrim;

    /**
     * Resolved only by the copy constructor; null in every other instance.
     */
    @CheckForNull
    public Model championModel;
    @CheckForNull
    public Model challengerModel;
    public int challengePercentage;
    @CheckForNull
    public Field splitField;

    final String name;
    String splitFieldName;
    String championModelName;
    String challengerModelName;

    private MultiOrg() {
        tenantMultiOrgId = -1;
        id = -1;
        tenantMultiOrgIdTrim = Integer.toString(tenantMultiOrgId);
        name = "";
        key = "";
        version = "";
        challengePercentage = 0;
        splitField = null;
        buildNum = 0;
        segments = MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
        splitFieldName = "";
        championModelName = "";
        challengerModelName = "";
        championModel = null;
        challengerModel = null;
    }

    private MultiOrg(String name, int id, String key, int tenantMultiOrgId) {
        this.name = name;
        this.id = id;
        this.tenantMultiOrgId = tenantMultiOrgId;
        this.tenantMultiOrgIdTrim = Integer.toString(tenantMultiOrgId);
        this.key = key;
        version = "";
        challengePercentage = 0;
        splitField = null;
        buildNum = 0;
        segments = MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
        splitFieldName = "";
        championModelName = "";
        challengerModelName = "";
        championModel = null;
        challengerModel = null;
    }

    @Override
    public String toString() {
        return name + ' ' + id + ' ' + tenantMultiOrgId;
    }

    /**
     * Expects comma-separated columns in this order: id, key, name, build number, version,
     * champion model, challenger model, challenge percentage, split field name, a tenth column
     * that is trimmed but not kept, and an optional tenant id.
     */
    public MultiOrg(SASMetadata meta, String csv) {
        if (logger.isDebugEnabled()) {
            logger.debug(csv);
        }
        final String[] split = csv.split(",");
        // String.split drops trailing empty fields, so the tenth column must be non-empty for
        // split[9] to exist.
        assert split.length == 10 || split.length == 11;

        id = Integer.parseInt(split[0].trim());
        key = split[1].trim();
        name = split[2].trim();
        // Parsed as an int, so the build number is limited to the int range even though the field
        // is a long.
        buildNum = Integer.parseInt(split[3].trim());
        version = split[4].trim();
        championModelName = split[5].trim();
        challengerModelName = split[6].trim();
        challengePercentage = Integer.parseInt(split[7].trim());
        splitFieldName = split[8].trim();
        // An empty split field name leaves splitField null; any other name is looked up through
        // the API held by meta.
        splitField = splitFieldName.isEmpty() ? null : meta.apie.api.getField(splitFieldName);
        split[9].trim();
        // Ids outside 0 to Character.MAX_VALUE (65535) raise a ConfigurationException that names
        // the org.
        if (!Utils.fitsInAChar(id)) throw new ConfigurationException("The MultiOrg \"" + name + "\" has an id (" + id + ") that is out of range (0-" + ((int) Character.MAX_VALUE) + ")");

        // Example: "3,K,Retail,12,v1,M1,M2,25,acct,x" has ten fields and gives tenant id 3;
        // appending ",9" makes eleven fields and tenant id 9.
        tenantMultiOrgId = split.length == 10 ? id : Integer.parseInt(split[10].trim());
        this.tenantMultiOrgIdTrim = Integer.toString(tenantMultiOrgId);

        championModel = null;
        challengerModel = null;
        segments = null;
    }

    /**
     * Expects an instance built by the CSV constructor. Scalar fields are copied, models are
     * resolved from the stored names, and segments are gathered from segmentsByOrg.
     */
    MultiOrg(SASMetadata meta, MultiOrg mo, TreeMultimap<MultiOrg, MEHSegment> segmentsByOrg) {
        id = mo.id;
        key = mo.key;
        name = mo.name;
        buildNum = mo.buildNum;
        version = mo.version;
        championModelName = mo.championModelName;
        challengerModelName = mo.challengerModelName;
        challengePercentage = mo.challengePercentage;
        splitFieldName = mo.splitFieldName;
        splitField = mo.splitField;
        championModel = meta.getModel(championModelName);
        challengerModel = meta.getModel(challengerModelName);
        tenantMultiOrgId = mo.tenantMultiOrgId;
        this.tenantMultiOrgIdTrim = Integer.toString(tenantMultiOrgId);
        segments = constructMEHSegments(meta.database, segmentsByOrg);
    }

    private MEHSegment[][] constructMEHSegments(MEHDatabase db, TreeMultimap<MultiOrg, MEHSegment> segmentsByOrg) {
        // TreeMultimap finds keys through compareTo, so this returns the segments filed under any
        // MultiOrg with the same name, not only this instance.
        final SortedSet<MEHSegment> segs = segmentsByOrg.get(MultiOrg.this);
        return MEHSegment.groupByTable(db, segs);
    }

    @Override
    public int compareTo(MultiOrg o) {
        // Compares names only, so orgs with equal names but different ids count as the same key in
        // sorted collections.
        return name.compareTo(o.name);
    }

    public static class Factory extends MetadataFactory<MultiOrg> {

        public Factory(SqlDatabase sqldb) {
            super(new ElapsedTimeStats(getSelectStatName(sqldb, "FCM_MULTI_ORG")));
        }

        private static final String sql = "SELECT multi_org_id, multi_org_name, tenant_multi_org_id,  multi_org_node_key FROM fcm_multi_org WHERE logical_del_ind='0'";

        public MultiOrg[] getMultiOrgsByName(SqlConnection cnxn) throws SQLException {
            final ArrayList<MultiOrg> list = execute(cnxn, sql);
            final MultiOrg[] rv = list.toArray(new MultiOrg[list.size()]);
            Arrays.sort(rv);
            return rv;
        }

        @Override
        protected MultiOrg construct(ResultSet rs) throws SQLException {
            return new MultiOrg(rs.getString("multi_org_name").trim(), rs.getInt("multi_org_id"), rs.getString("multi_org_node_key").trim(), rs.getInt("tenant_multi_org_id"));
        }
    }
}
