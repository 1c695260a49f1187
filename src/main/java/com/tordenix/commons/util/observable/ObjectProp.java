/*
 * Holds a single value and notifies two groups of listeners when it changes. Old-value listeners
 * run before the field is updated and new-value listeners run after it; both receive the incoming
 * value. Listeners may be one-time, removed after their first call, or weak, holding their UI
 * object only through a WeakReference. Weak listeners whose UI object has been collected are
 * purged when they are next called and whenever a listener is added.
 */
package com.tordenix.commons.util.observable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.dubbo.common.utils.ConcurrentHashSet;

public class ObjectProp<T> {

    private T t;

    /**
     * Every weak listener's reference is registered with this queue, so a cleared reference shows
     * up here and checkRefQueue knows to purge.
     */
    private final ReferenceQueue<Object> refQueue = new ReferenceQueue<>();
    /**
     * Concurrent sets let a weak listener remove itself from its own set while set is iterating
     * over it.
     */
    private final Set<ObjectPropListener<T>> newValConsumers = new ConcurrentHashSet<>();
    private final Set<ObjectPropListener<T>> oldValueConsumers = new ConcurrentHashSet<>();

    public ObjectProp() {
        this.t = null;
    }

    public ObjectProp(T t) {
        this.t = t;
    }

    public T get() {
        return t;
    }

    public void set(T t) {
        //先触发被观察者旧值改变结果事件
        Iterator<ObjectPropListener<T>> oldItr = oldValueConsumers.iterator();
        while (oldItr.hasNext()) {
            ObjectPropListener<T> l = oldItr.next();
            // While these listeners run, get still returns the previous value, and the argument is
            // the incoming one.
            l.accept(t);
            if (l.isOneTime()) {
                // One-time listeners are removed through the iterator right after their first
                // call.
                oldItr.remove();
            }
        }
        //再将属性值更新为最新值
        this.t = t;

        //最后触发被观察者新值改变结果事件
        Iterator<ObjectPropListener<T>> newItr = newValConsumers.iterator();
        while (newItr.hasNext()) {
            ObjectPropListener<T> l = newItr.next();
            l.accept(t);
            if (l.isOneTime()) {
                newItr.remove();
            }
        }
    }

    /**
     * 新值改变谁改变了谁的的结果，本身也改变了自己的值
     *
     * @param t t
     */
    public void setFromDoubleBinding(T t) {
        //先触发被观察者旧值改变结果事件
        Iterator<ObjectPropListener<T>> oldItr = oldValueConsumers.iterator();
        while (oldItr.hasNext()) {
            ObjectPropListener<T> l = oldItr.next();
            l.accept(t);
            if (l.isOneTime()) {
                oldItr.remove();
            }
        }
        //再将属性值更新为最新值
        this.t = t;

        //最后触发被观察者新值改变结果事件
        Iterator<ObjectPropListener<T>> newItr = newValConsumers.iterator();
        while (newItr.hasNext()) {
            ObjectPropListener<T> l = newItr.next();
            // Double-binding listeners are skipped here and are not called; for that reason a
            // one-time double-binding listener also stays registered.
            if (!(l.isDoubleBinding())) {
                l.accept(t);
                if (l.isOneTime()) {
                    newItr.remove();
                }
            }
        }
    }

    public void addListener(Consumer<T> newValueConsumer) {
        checkRefQueue();
        newValConsumers.add(new ObjectPropListener<>(newValueConsumer));
    }

    public void addOldValueListener(Consumer<T> oldValueConsumer) {
        checkRefQueue();
        oldValueConsumers.add(new ObjectPropListener<>(oldValueConsumer));
    }

    public void addOneTimeListener(Consumer<T> newValueConsumer) {
        checkRefQueue();
        newValConsumers.add(new ObjectPropListener<>(true, newValueConsumer));
    }

    public void addOldValueOneTimeListener(Consumer<T> oldValueConsumer) {
        checkRefQueue();
        oldValueConsumers.add(new ObjectPropListener<>(true, oldValueConsumer));
    }

    public void removeListener(Consumer<T> consumer) {
        // Matches by the wrapped consumer's equals, so every wrapper holding that consumer is
        // removed from both groups.
        newValConsumers.removeIf(l -> l != null && l.getConsumer().equals(consumer));
        oldValueConsumers.removeIf(l -> l != null && l.getConsumer().equals(consumer));
    }

    public <UI> void addWeakListener(UI ui, BiConsumer<UI, T> listener) {
        checkRefQueue();
        // Only the weak reference keeps the UI object; once it is collected, the reference is
        // enqueued on refQueue.
        WeakReference<UI> uiRef = new WeakReference<>(ui, refQueue);
        newValConsumers.add(new WeakObjectPropListener<>(uiRef, newValConsumers, listener));
    }

    public <UI> void addWeakOldListener(UI ui, BiConsumer<UI, T> listener) {
        checkRefQueue();
        WeakReference<UI> uiRef = new WeakReference<>(ui, refQueue);
        oldValueConsumers.add(new WeakObjectPropListener<>(uiRef, oldValueConsumers, listener));
    }

    public <UI> void removeWeakListener(BiConsumer<UI, T> weakValueListener) {
        // Matches on the BiConsumer, so every weak wrapper using that callback is removed whatever
        // UI object it holds.
        newValConsumers.removeIf(l -> (l instanceof WeakObjectPropListener) && ((WeakObjectPropListener<?, T>) l).getBiConsumer().equals(weakValueListener));
        oldValueConsumers.removeIf(l -> (l instanceof WeakObjectPropListener) && ((WeakObjectPropListener<?, T>) l).getBiConsumer().equals(weakValueListener));
    }

    /**
     * notice that oldValueListener will trigger even in double-binding, but newValueListener will not.
     *
     * @param listener listener
     */
    public void addDoubleBindingListener(Consumer<T> listener) {
        checkRefQueue();
        ObjectPropListener<T> doubleBindingL = new ObjectPropListener<>(listener);
        doubleBindingL.setDoubleBinding(true);
        newValConsumers.add(doubleBindingL);
    }

    /**
     * notice that oldValueListener will trigger even in double-binding, but newValueListener will not.
     *
     * @param ui       ui
     * @param listener listener
     */
    public <UI> void addWeakDoubleBindingListener(UI ui, BiConsumer<UI, T> listener) {
        checkRefQueue();
        WeakReference<UI> uiRef = new WeakReference<>(ui, refQueue);
        WeakObjectPropListener<UI, T> weakObjectPropListener = new WeakObjectPropListener<>(uiRef, newValConsumers, listener);
        weakObjectPropListener.setDoubleBinding(true);
        newValConsumers.add(weakObjectPropListener);
    }

    private void checkRefQueue() {
        // One polled entry is enough to trigger a purge; the loop below then drains the rest, so a
        // single sweep handles every reference cleared so far.
        if (refQueue.poll() != null) {
            while (refQueue.poll() != null) {
            }
            // Drops every weak listener in either group whose UI object is gone, not only those
            // matching the polled references.
            oldValueConsumers.removeIf(l -> (l instanceof WeakObjectPropListener) && ((WeakObjectPropListener<?, T>) l).getRef().get() == null);
            newValConsumers.removeIf(l -> (l instanceof WeakObjectPropListener) && ((WeakObjectPropListener<?, T>) l).getRef().get() == null);
        }
    }
}
