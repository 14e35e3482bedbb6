package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;

import com.google.common.collect.TreeMultimap;

import java.io.DataInputStream;
import java.io.IOException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the scoring models declare when they start: the message API they read, their
 * multi-orgs and models, and the history database.
 */
public class SASMetadata {
    public final MessageAPIEncoding apie;
    public final MEHDatabase database;
    /** The length of the CQV segment's variable data the models write. */
    public int cqvLength;
    private final Map<String, Model> models = new HashMap<String, Model>();
    private MultiOrg[] multiOrgs = new MultiOrg[0];

    public SASMetadata(final MessageAPIEncoding apie, final MEHDatabase database) {
        this.apie = apie;
        this.database = database;
    }

    /**
     * Reads what a SAS process declares in its first reply: the version of the message API it
     * reads and its encoding's name, the CQV length, then the number of its multi-org rows and
     * each row (strings in modified UTF-8, numbers as 4-byte ints).
     */
    public SASMetadata(final MEHDatabase database, final DataInputStream in) throws IOException {
        this(MessageApiEncodingFactory.getDefault().get(MessageAPI.getMessageAPI(in.readUTF()), Encoding.valueOf(in.readUTF())), database);
        cqvLength = in.readInt();
        for (int n = in.readInt(); n > 0; n--) {
            addMultiOrg(in.readUTF(), Collections.<MEHSegment>emptyList());
        }
    }

    public void addModel(final Model model) {
        models.put(model.name, model);
    }

    /** The named model; null for an empty or unknown name. */
    public Model getModel(final String name) {
        return name == null || name.isEmpty() ? null : models.get(name);
    }

    /**
     * Adds a multi-org declared by a row "id,key,name,build,version,champion,challenger,percent,
     * split field,-[,tenant id]", with its history segments.
     */
    public MultiOrg addMultiOrg(final String csv, final Collection<MEHSegment> segments) {
        final MultiOrg declared = new MultiOrg(this, csv);
        final TreeMultimap<MultiOrg, MEHSegment> byOrg = TreeMultimap.create();
        byOrg.putAll(declared, segments);
        final MultiOrg mo = new MultiOrg(this, declared, byOrg);
        multiOrgs = Arrays.copyOf(multiOrgs, multiOrgs.length + 1);
        multiOrgs[multiOrgs.length - 1] = mo;
        Arrays.sort(multiOrgs);
        return mo;
    }

    /** By name. */
    public MultiOrg[] getMultiOrgs() {
        return multiOrgs;
    }

    public MultiOrg getMultiOrg(final CharSequence name) {
        return find(multiOrgs, name);
    }

    /**
     * The multi-org of that name in an array sorted by name; null when there is none.
     */
    public static MultiOrg find(final MultiOrg[] byName, final CharSequence name) {
        int lo = 0, hi = byName.length - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int c = CharSequence.compare(byName[mid].name, name);
            if (c < 0) lo = mid + 1;
            else if (c > 0) hi = mid - 1;
            else return byName[mid];
        }
        return null;
    }
}
