package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;

/**
 * Maps domain objects to the objects the REST controllers answer, property by property.
 */
public class DataMapper {

    public <T> T map(Object source, Class<T> type) throws ValidatorException {
        try {
            T target = BeanUtils.instantiateClass(type);
            BeanUtils.copyProperties(source, target);
            return target;
        } catch (BeansException e) {
            throw new ValidatorException(e.getMessage(), e);
        }
    }
}
