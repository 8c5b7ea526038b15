/*
 * Chains each condition onto one predicate and filters Realm's stored list when findAll runs. The
 * results are therefore a fixed list taken at that moment, unlike Realm's live results, which
 * update after later commits.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's query (see Realm): conditions on named fields, joined by AND unless or()
 * stands between two of them, evaluated from left to right.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private Predicate<Object> condition = object -> true;
    private boolean nextIsOr = false;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(object -> Objects.equals(value(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return add(object -> Objects.equals(value(object, fieldName), value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(object -> {
            final Object field = value(object, fieldName);
            if (field == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return field.toString().toUpperCase(Locale.ROOT).contains(value.toUpperCase(Locale.ROOT));
            }
            return field.toString().contains(value);
        });
    }

    public RealmQuery<E> or() {
        nextIsOr = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        final List<E> matches = new ArrayList<>();
        for (Object object : realm.stored(clazz)) {
            if (condition.test(object)) {
                matches.add((E) object);
            }
        }
        return new RealmResults<>(realm, clazz, matches);
    }

    public E findFirst() {
        final RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.first();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final RealmResults<E> results = findAll();
        results.items.sort((a, b) -> ((Comparable) value(a, fieldName)).compareTo(value(b, fieldName)));
        if (sortOrder == Sort.DESCENDING) {
            Collections.reverse(results.items);
        }
        return results;
    }

    private RealmQuery<E> add(Predicate<Object> next) {
        condition = nextIsOr ? condition.or(next) : condition.and(next);
        nextIsOr = false;
        return this;
    }

    private static Object value(Object object, String fieldName) {
        for (Field field : Realm.fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }
}
