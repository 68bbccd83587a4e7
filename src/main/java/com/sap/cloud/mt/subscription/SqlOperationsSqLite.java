/*
 * Makes schema creation and deletion always fail with SQLException and reports no schemas, while
 * keeping the inherited connectivity check.
 */
package com.sap.cloud.mt.subscription;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SqlOperationsSqLite extends SqlOperations
{

    @Override
    public void createSchema( String tenantId, Connection connection ) throws SQLException
    {
        throw new SQLException("SQLite does not support schemas");
    }

    @Override
    public void deleteSchema( String tenantId, Connection connection ) throws SQLException
    {
        throw new SQLException("SQLite does not support schemas");
    }

    /**
     * Returning an empty list makes the inherited doesSchemaExist false for any tenant id.
     */
    @Override
    public List<String> getAllSchemas( Connection connection )
    {
        return Collections.emptyList();
    }
}
