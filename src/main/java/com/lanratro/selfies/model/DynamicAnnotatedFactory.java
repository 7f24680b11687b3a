package com.lanratro.selfies.model;

import java.lang.reflect.Constructor;

/**
 * A Factory class that calls the empty constructor to build model instances
 * @param <T> The model's class
 */
public class DynamicAnnotatedFactory<T extends Model> extends AnnotatedModelFactory<T> {

    DynamicAnnotatedFactory(Class<T> modelClass) {
        super(modelClass);
    }

    /**
     * Looks up the no-argument constructor on every call. Private constructors work too, because
     * access checks are switched off.
     */
    public T newInstance() {
        Constructor<T> ctor;
        try {
            ctor = mModelClass.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to find constructor for " + mModelClass.getName());
        }
        try {
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to call constructor for " + mModelClass.getName(), e);
        }
    }
}
