package com.ralnoro.finance.fraud.analysis.components;

import java.util.List;

/**
 * Receives results one or a list at a time; flush hands on whatever is held back.
 */
public interface ResultCallback<T> {
    void callback(T data);

    void callback(List<T> data);

    void flush();
}
