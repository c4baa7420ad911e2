// Stand-in for the Samsung Health SDK (a device service): reads and aggregates the records that
// HealthDataStore holds for the device. A request selects one data type, optionally narrowed by a
// local time range (the start property shifted by the offset property, in [start, end)), by
// start_time in [after, before), and by a filter; results come sorted when a sort is set.
// Aggregates group by local day ("yyyy-MM-dd" under the group's alias) and sum or average.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import java.io.Closeable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class HealthDataResolver {
    private final HealthDataStore store;

    /** Results are taken with await(), so the handler is not needed here. */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    /**
     * This stub has only DESC, unlike the Samsung Health SDK, whose SortOrder also has ASC.
     */
    public enum SortOrder {
        DESC
    }

    /**
     * Only eq and and are offered here, unlike the Samsung Health SDK's Filter, which also has or,
     * not and comparisons such as greaterThan and lessThan.
     */
    public static class Filter {
        private final Predicate<Map<String, Object>> test;

        private Filter(Predicate<Map<String, Object>> test) {
            this.test = test;
        }

        public static <T> Filter eq(String property, T value) {
            return new Filter(r -> {
                Object actual = r.get(property);
                return actual instanceof Number && value instanceof Number
                        ? compare(actual, value) == 0 : Objects.equals(actual, value);
            });
        }

        public static Filter and(Filter first, Filter... others) {
            return new Filter(r -> first.test.test(r) && Arrays.stream(others).allMatch(f -> f.test.test(r)));
        }
    }

    /** What read and aggregate requests share: data type, time windows, filter and order. */
    static class Selection {
        String dataType;
        String localTimeProperty;
        String localOffsetProperty;
        long localStart;
        long localEnd;
        Long after;
        Long before;
        Filter filter;
        String sortProperty;
        SortOrder sortOrder;

        boolean matches(Map<String, Object> r) {
            if (localTimeProperty != null) {
                if (!(r.get(localTimeProperty) instanceof Number)) return false;
                long local = asLong(r.get(localTimeProperty)) + asLong(r.get(localOffsetProperty));
                if (local < localStart || local >= localEnd) return false;
            }
            long start = asLong(r.get("start_time"));
            if (after != null && start < after) return false;
            if (before != null && start >= before) return false;
            return filter == null || filter.test.test(r);
        }

        void sort(List<Map<String, Object>> rows) {
            if (sortProperty != null) {
                int sign = sortOrder == SortOrder.DESC ? -1 : 1;
                rows.sort((a, b) -> sign * compare(a.get(sortProperty), b.get(sortProperty)));
            }
        }
    }

    public static class ReadRequest {
        final Selection selection;
        final String[] properties;

        ReadRequest(Selection selection, String[] properties) {
            this.selection = selection;
            this.properties = properties;
        }

        public static class Builder {
            private final Selection selection = new Selection();
            private String[] properties;

            public Builder setDataType(String dataType) {
                selection.dataType = dataType;
                return this;
            }

            public Builder setProperties(String[] properties) {
                this.properties = properties;
                return this;
            }

            public Builder setLocalTimeRange(String timeProperty, String offsetProperty, long start, long end) {
                selection.localTimeProperty = timeProperty;
                selection.localOffsetProperty = offsetProperty;
                selection.localStart = start;
                selection.localEnd = end;
                return this;
            }

            public Builder setTimeAfter(long time) {
                selection.after = time;
                return this;
            }

            public Builder setTimeBefore(long time) {
                selection.before = time;
                return this;
            }

            public Builder setFilter(Filter filter) {
                selection.filter = filter;
                return this;
            }

            public Builder setSort(String property, SortOrder order) {
                selection.sortProperty = property;
                selection.sortOrder = order;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(selection, properties);
            }
        }
    }

    public static class AggregateRequest {
        /**
         * Only SUM and AVG exist in this stub, unlike the Samsung Health SDK, which also offers
         * MIN, MAX and COUNT.
         */
        public enum AggregateFunction {
            SUM, AVG
        }

        /**
         * Only DAILY exists here, unlike the Samsung Health SDK, which can also group by minute,
         * hour, week and month.
         */
        public enum TimeGroupUnit {
            DAILY
        }

        final Selection selection;
        final List<Object[]> functions;
        final Object[] timeGroup;

        AggregateRequest(Selection selection, List<Object[]> functions, Object[] timeGroup) {
            this.selection = selection;
            this.functions = functions;
            this.timeGroup = timeGroup;
        }

        public static class Builder {
            private final Selection selection = new Selection();
            private final List<Object[]> functions = new ArrayList<>();
            private Object[] timeGroup;

            public Builder setDataType(String dataType) {
                selection.dataType = dataType;
                return this;
            }

            public Builder addFunction(AggregateFunction function, String property, String alias) {
                functions.add(new Object[] {function, property, alias});
                return this;
            }

            public Builder setTimeGroup(TimeGroupUnit unit, int amount, String timeProperty, String offsetProperty, String alias) {
                timeGroup = new Object[] {unit, amount, timeProperty, offsetProperty, alias};
                return this;
            }

            public Builder setLocalTimeRange(String timeProperty, String offsetProperty, long start, long end) {
                selection.localTimeProperty = timeProperty;
                selection.localOffsetProperty = offsetProperty;
                selection.localStart = start;
                selection.localEnd = end;
                return this;
            }

            public Builder setSort(String property, SortOrder order) {
                selection.sortProperty = property;
                selection.sortOrder = order;
                return this;
            }

            public AggregateRequest build() {
                return new AggregateRequest(selection, functions, timeGroup);
            }
        }
    }

    /** Rows of a read or an aggregate; they can be iterated until closed. */
    static class Rows implements Iterable<HealthData>, Closeable {
        private final List<HealthData> rows;
        private boolean closed;

        Rows(List<HealthData> rows) {
            this.rows = rows;
        }

        @Override
        public Iterator<HealthData> iterator() {
            if (closed) throw new IllegalStateException("result is closed");
            return rows.iterator();
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    public static class ReadResult extends Rows {
        ReadResult(List<HealthData> rows) {
            super(rows);
        }
    }

    public static class AggregateResult extends Rows {
        AggregateResult(List<HealthData> rows) {
            super(rows);
        }
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<Map<String, Object>> rows = select(request.selection);
        request.selection.sort(rows);
        HashSet<String> asked = request.properties == null ? null : new HashSet<>(Arrays.asList(request.properties));
        List<HealthData> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(new HealthData(row, asked));
        }
        return new HealthResultHolder<>(new ReadResult(data));
    }

    public HealthResultHolder<AggregateResult> aggregate(AggregateRequest request) {
        // Records per group key, in first-seen order; without a time group all form one group.
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        Object[] group = request.timeGroup;
        for (Map<String, Object> r : select(request.selection)) {
            String key = "";
            if (group != null) {
                long local = asLong(r.get((String) group[2])) + asLong(r.get((String) group[3]));
                long day = Math.floorDiv(local, 86_400_000L);
                key = LocalDate.ofEpochDay(day - Math.floorMod(day, (int) group[1])).toString();
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            if (group != null) row.put((String) group[4], g.getKey());
            for (Object[] f : request.functions) {
                double sum = 0;
                int count = 0;
                for (Map<String, Object> r : g.getValue()) {
                    Object v = r.get((String) f[1]);
                    if (v instanceof Number) {
                        sum += ((Number) v).doubleValue();
                        count++;
                    }
                }
                boolean avg = f[0] == AggregateRequest.AggregateFunction.AVG;
                row.put((String) f[2], avg ? (count == 0 ? null : sum / count) : (Object) sum);
            }
            rows.add(row);
        }
        request.selection.sort(rows);
        List<HealthData> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(new HealthData(row, null));
        }
        return new HealthResultHolder<>(new AggregateResult(data));
    }

    private List<Map<String, Object>> select(Selection selection) {
        if (!store.isConnected()) {
            throw new IllegalStateException("HealthDataStore is not connected");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : HealthDataStore.recordsOf(selection.dataType)) {
            if (selection.matches(r)) rows.add(r);
        }
        return rows;
    }

    static long asLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return a.toString().compareTo(b.toString());
    }
}
