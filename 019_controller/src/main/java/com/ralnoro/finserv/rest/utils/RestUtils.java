package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;

import java.lang.reflect.InvocationTargetException;

import org.springframework.http.HttpStatus;

/**
 * Checks of request parameters.
 */
public final class RestUtils {

    private RestUtils() {
    }

    /**
     * The value as the type (a type with a valueOf(String), such as Integer); a value that is not
     * one is refused with 400, code 8.
     */
    public static <T> T getValidatedField(String name, String value, Class<T> type) throws RestException {
        try {
            return type.cast(type.getMethod("valueOf", String.class).invoke(null, value));
        } catch (InvocationTargetException e) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 8, name + " is not valid: " + value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " has no valueOf(String)", e);
        }
    }
}
