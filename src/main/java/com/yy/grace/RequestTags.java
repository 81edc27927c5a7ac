package com.yy.grace;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags a request carries, one per class.
 */
public class RequestTags {
    final Map<Class<?>, Object> tags = new HashMap<>();

    public <S> S tag(Class<S> type) {
        return type.cast(tags.get(type));
    }
}
