/*
 * Wraps a value consumer with two flags: one-time, fixed at construction, and double binding,
 * which can be changed later. ObjectProp reads these flags to decide when to drop a listener or
 * skip it.
 */
package com.tordenix.commons.util.observable;

import java.util.function.Consumer;

public class ObjectPropListener<T> implements Consumer<T> {

    //no thread safety
    protected boolean doubleBinding = false;

    private final boolean oneTime;
    /**
     * The no-op default keeps accept from failing for the constructors that take no consumer,
     * which WeakObjectPropListener uses.
     */
    private Consumer<T> consumer = t -> {
    };

    public ObjectPropListener() {
        this.oneTime = false;
    }

    public ObjectPropListener(boolean oneTime) {
        this.oneTime = oneTime;
    }

    public ObjectPropListener(Consumer<T> consumer) {
        this.consumer = consumer;
        this.oneTime = false;
    }

    public ObjectPropListener(boolean oneTime, Consumer<T> consumer) {
        this.oneTime = oneTime;
        this.consumer = consumer;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    @Override
    public void accept(T t) {
        consumer.accept(t);
    }

    public Consumer<T> getConsumer() {
        return consumer;
    }

    public void setDoubleBinding(boolean doubleBinding) {
        this.doubleBinding = doubleBinding;
    }

    /**
     * 是否是双向绑定
     *
     * @return doubleBinding
     */
    public boolean isDoubleBinding() {
        return doubleBinding;
    }
}
