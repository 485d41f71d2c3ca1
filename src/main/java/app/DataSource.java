package app;

/**
 * Whatever a RecordTable's rows came from (RecordTable.dataSource); the table only holds the
 * reference.
 */
public interface DataSource {
}
