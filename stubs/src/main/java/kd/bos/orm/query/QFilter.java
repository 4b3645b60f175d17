// Stand-in for the platform: a condition on a property, with conditions joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public void collectProperties(List<String> properties) {
        properties.add(property);
        for (QFilter filter : ands) {
            filter.collectProperties(properties);
        }
    }

    public boolean matches(Function<String, Object> values) {
        if (!test(values.apply(property))) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.matches(values)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return Store.compare(actual, value) == 0;
            case "!=":
            case "<>":
                return Store.compare(actual, value) != 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case ">":
                return Store.compare(actual, value) > 0;
            case ">=":
                return Store.compare(actual, value) >= 0;
            case "<":
                return Store.compare(actual, value) < 0;
            case "<=":
                return Store.compare(actual, value) <= 0;
            default:
                // Operators not listed here, such as like or is null, throw, while the platform's
                // QFilter accepts them.
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object candidate : Store.asCollection(value)) {
            if (Store.compare(actual, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter filter : ands) {
            text.append(" and ").append(filter);
        }
        return text.toString();
    }
}
