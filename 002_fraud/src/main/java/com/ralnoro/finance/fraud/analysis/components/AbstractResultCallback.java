package com.ralnoro.finance.fraud.analysis.components;

/**
 * A result callback that holds nothing back unless it says otherwise.
 */
public abstract class AbstractResultCallback<T> implements ResultCallback<T> {
    @Override
    public void flush() {
    }
}
