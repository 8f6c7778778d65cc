// Stand-in for io.realm.Realm (Realm Java 5.x): an in-memory object store, one per configuration
// name, shared by every instance and thread. Stored objects are the managed ones; fields are read
// by name through reflection. A new application passed to init() starts with empty stores.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "RealmAsyncTransaction");
        thread.setDaemon(true);
        return thread;
    });
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private final RealmConfiguration configuration;
    volatile boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (Realm.class) {
            Store s = STORES.get(configuration.name);
            if (s == null) STORES.put(configuration.name, s = new Store());
            store = s;
        }
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != applicationContext) STORES.clear();
        applicationContext = app;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call builds a new instance over the shared store, unlike Realm, which hands out one
     * reference-counted instance per thread and configuration.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm(defaultConfiguration);
    }

    @Override
    public void close() {
        // One call closes the instance from any thread, unlike Realm, which throws when an
        // instance is closed from another thread and closes it only when its reference count drops
        // to zero.
        closed = true;
        synchronized (store) {
            for (int i = store.watches.size() - 1; i >= 0; i--)
                if (store.watches.get(i).results.realm == this) store.watches.remove(i);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        endTransaction();
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        store.fire();
    }

    private void endTransaction() {
        if (!inTransaction) return;
        inTransaction = false;
        if (store.writeLock.isHeldByCurrentThread()) store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Only the lock is released, so objects stored or changed before the exception stay in
            // the store, unlike Realm, where cancelling the transaction rolls them back.
            endTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /** Runs on a background thread; callbacks are posted to this thread's looper (no looper: all synchronous). */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
        Runnable job = () -> {
            Realm realm = new Realm(configuration);
            Throwable failure = null;
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                realm.close();
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null && onSuccess != null) onSuccess.onSuccess();
                else if (error != null && onError != null) onError.onError(error);
                else if (error != null) Log.e("Realm", "Async transaction failed", error);
            };
            if (handler == null) callback.run();
            else handler.post(callback);
        };
        // Without a looper, the transaction and its callbacks run on the calling thread before
        // this method returns, unlike Realm, which runs the transaction on a background thread and
        // rejects callbacks on a thread without a looper.
        if (handler == null) job.run();
        else ASYNC.execute(job);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return manage(constructor.newInstance(), false, new IdentityHashMap<Object, Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getName(), e);
        }
    }

    /**
     * The passed object itself becomes the managed one, and a second object with the same primary
     * key is simply added, unlike Realm, which returns a managed copy and throws on a duplicate
     * key.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return manage(object, false, new IdentityHashMap<Object, Object>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) managed.add(manage(object, false, done));
        return managed;
    }

    /**
     * Returns the passed object or the stored one with the same key, its fields overwritten,
     * rather than a managed copy as Realm does.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        return manage(object, true, new IdentityHashMap<Object, Object>());
    }

    /** As in Realm: a class without @PrimaryKey is inserted (or left as is when already managed). */
    public void insertOrUpdate(RealmModel object) {
        manage(object, true, new IdentityHashMap<Object, Object>());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (store) {
            for (RealmObject o : store.table(clazz)) o.realmStore = null;
            store.table(clazz).clear();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores an unmanaged object itself (or, with update and a matching primary key, copies its
     * fields into the stored one) and does the same for the objects and lists it links to.
     */
    @SuppressWarnings("unchecked")
    private <E> E manage(E object, boolean update, Map<Object, Object> done) {
        if (done.containsKey(object)) return (E) done.get(object);
        synchronized (store) {
            RealmObject target = (RealmObject) object;
            if (target.realmStore != store) {
                Field key = primaryKey(object.getClass());
                RealmObject existing = update && key != null ? store.find(object.getClass(), key, read(object, key)) : null;
                if (existing != null) {
                    target = existing;
                } else {
                    store.table(object.getClass()).add(target);
                    target.realmStore = store;
                }
            }
            done.put(object, target);
            for (Field field : fields(object.getClass())) {
                Object value = read(object, field);
                if (value == null && field.getType() == RealmList.class) value = new RealmList<>(); // managed lists are never null
                if (value instanceof RealmObject) {
                    value = manage(value, update, done);
                } else if (value instanceof RealmList) {
                    RealmList<Object> source = (RealmList<Object>) value;
                    RealmList<Object> list = target == object ? source : new RealmList<>();
                    for (int i = 0; i < source.size(); i++) {
                        Object element = source.get(i);
                        if (element instanceof RealmObject) element = manage(element, update, done);
                        if (list == source) source.set(i, element);
                        else list.add(element);
                    }
                    value = list;
                }
                write(target, field, value);
            }
            return (E) target;
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        return null;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> k = clazz; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass())
            for (Field field : k.getDeclaredFields())
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Field field = k.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object object, Field field, Object value) {
        try {
            if (value != null || !field.getType().isPrimitive()) field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    /** Natural order, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    /** The objects of one configuration, the write lock and the results' change listeners. */
    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final List<Watch> watches = new ArrayList<>();

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) tables.put(clazz, table = new ArrayList<>());
            return table;
        }

        synchronized RealmObject find(Class<?> clazz, Field field, Object value) {
            for (RealmObject o : table(clazz)) if (same(read(o, field), value)) return o;
            return null;
        }

        synchronized void remove(RealmObject object) {
            List<RealmObject> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) if (table.get(i) == object) table.remove(i--);
            object.realmStore = null;
        }

        @SuppressWarnings("unchecked")
        void fire() {
            List<Watch> current;
            synchronized (this) {
                current = new ArrayList<>(watches);
            }
            for (final Watch watch : current) {
                Runnable call = () -> {
                    synchronized (Store.this) {
                        if (!watches.contains(watch)) return;
                    }
                    watch.listener.onChange(watch.results);
                };
                if (watch.handler == null) call.run();
                else watch.handler.post(call);
            }
        }
    }

    static final class Watch {
        final RealmResults<?> results;
        @SuppressWarnings("rawtypes") final RealmChangeListener listener;
        final Handler handler;

        @SuppressWarnings("rawtypes")
        Watch(RealmResults<?> results, RealmChangeListener listener) {
            this.results = results;
            this.listener = listener;
            this.handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
        }
    }
}
