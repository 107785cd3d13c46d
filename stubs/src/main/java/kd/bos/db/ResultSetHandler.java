// Stand-in for the host platform: turns a JDBC ResultSet into the caller's value.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
