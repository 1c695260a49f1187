package com.tordenix.commons.util.observable;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * Calls a BiConsumer with a weakly held UI object and the new value. Once the UI object has been
 * collected, the listener removes itself from the collection it was registered in, instead of
 * calling back. The UI object is never kept alive by this listener.
 */
public class WeakObjectPropListener<UI, T> extends ObjectPropListener<T> {
    private final WeakReference<UI> ref;
    /**
     * The same set this listener is stored in inside ObjectProp, so it can remove itself from it.
     */
    private final Collection<ObjectPropListener<T>> container;
    private final BiConsumer<UI, T> biConsumer;

    /**
     * @param ref ref 持有UI实例的弱引用
     * @param container 持有该监听器的容器
     * @param biConsumer biConsumer
     */
    public WeakObjectPropListener(WeakReference<UI> ref, Collection<ObjectPropListener<T>> container, BiConsumer<UI, T> biConsumer) {
        this.ref = ref;
        this.container = container;
        this.biConsumer = biConsumer;
    }

    public WeakObjectPropListener(boolean oneTime, WeakReference<UI> ref, Collection<ObjectPropListener<T>> container, BiConsumer<UI, T> biConsumer) {
        super(oneTime);
        this.ref = ref;
        this.container = container;
        this.biConsumer = biConsumer;
    }

    @Override
    public final void accept(T t) {
        // Reading the referent once into a local keeps it reachable for the duration of the
        // callback.
        UI ui = ref.get();
        if (ui == null) {
            // Removes this exact wrapper from its set; the callback is then skipped for good.
            container.remove(this);
            return;
        }
        biConsumer.accept(ui, t);
    }

    public WeakReference<UI> getRef() {
        return ref;
    }

    public BiConsumer<UI, T> getBiConsumer() {
        return biConsumer;
    }
}
