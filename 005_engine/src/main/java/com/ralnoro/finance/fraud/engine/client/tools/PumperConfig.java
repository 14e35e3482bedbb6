package com.ralnoro.finance.fraud.engine.client.tools;

import java.net.URL;

/**
 * What a {@link Pumper} sends and how: its decks of transactions, its threads, how many
 * transactions and rounds, and how often it logs its statistics.
 */
public class PumperConfig {
    /** The name of its threads and statistics. */
    public String name = "Pumper";
    /** The decks, read one after another. */
    public URL[] deckURLs = new URL[0];
    /** Whether the deck (only one) is read into memory before sending. */
    public boolean preload;
    /** The length of each transaction of a fixed record length deck; 0 when they vary. */
    public int recordLength;
    public int deckBufferSize = 65536;
    public int threadCount = 1;
    /** The most transactions to send in all; 0 for no limit. */
    public long transactionLimit;
    /** The most transactions a thread sends of one pass over the decks; 0 for no limit. */
    public long deckLimit;
    /** Each thread takes every span-th transaction of the decks. */
    public int span = 1;
    /** How many passes over the decks. */
    public int repetitionCount = 1;
    /** How often the interval statistics are logged; 0 for never. */
    public int dumpStatIntervalSecs;
    /** How many transactions of the decks each pass skips first. */
    public long offset;

    public void setName(final String name) {
        this.name = name;
    }

    public void setDeckURLs(final URL[] deckURLs) {
        this.deckURLs = deckURLs;
    }

    public void setPreload(final boolean preload) {
        this.preload = preload;
    }

    public void setRecordLength(final int recordLength) {
        this.recordLength = recordLength;
    }

    public void setDeckBufferSize(final int deckBufferSize) {
        this.deckBufferSize = deckBufferSize;
    }

    public void setThreadCount(final int threadCount) {
        this.threadCount = threadCount;
    }

    public void setTransactionLimit(final long transactionLimit) {
        this.transactionLimit = transactionLimit;
    }

    public void setDeckLimit(final long deckLimit) {
        this.deckLimit = deckLimit;
    }

    public void setSpan(final int span) {
        this.span = span;
    }

    public void setRepetitionCount(final int repetitionCount) {
        this.repetitionCount = repetitionCount;
    }

    public void setDumpStatIntervalSecs(final int dumpStatIntervalSecs) {
        this.dumpStatIntervalSecs = dumpStatIntervalSecs;
    }

    public void setOffset(final long offset) {
        this.offset = offset;
    }
}
