package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all sql specific operations.
 */
public abstract class SqlOperations
{
    /**
     * SQLState codes that isAuthenticationProblem treats as login or schema access failures.
     */
    private static final String WRONG_USER_OR_PASSWORD = "28000";
    private static final String INVALID_SCHEMA_NAME = "3F000";
    private static final String SCHEMA_NOT_FOUND = "90079";

    /**
     * When null or empty, dummySelect falls back to getDummySelect().
     */
    protected String dummySelectStatement;

    /**
     * @param db which db
     * @return an instance of this class.
     * @throws InternalError
     */
    public static SqlOperations build( DbIdentifiers.DB db ) throws InternalError
    {
        // A null db fails in the switch with a NullPointerException rather than an InternalError.
        switch( db )
        {
            case H2:
                return new SqlOperationsH2();
            case POSTGRESQL:
                return new SqlOperationsPostgreSQL();
            case HANA:
                return new SqlOperationsHana();
            case SQLITE:
                return new SqlOperationsSqLite();
            default:
                throw new InternalError("Not supported DB" + db.toString());
        }
    }

    /**
     * @param tenantId subaccount id
     * @param connection the db connection.
     * @throws SQLException
     */
    public void createSchema( String tenantId, Connection connection ) throws SQLException
    {
        try
        {
            // try-with-resources closes the statement even when building or executing the SQL
            // fails.
            try( Statement createSchema = connection.createStatement() )
            {
                createSchema.execute(getCreateSchemaStatement(tenantId));
            }
        }
        catch( ParameterError parameterError )
        {
            // A rejected tenant id surfaces as SQLException, so callers handle just one exception
            // type.
            throw new SQLException(parameterError);
        }
    }

    /**
     * @param tenantId subaccount id
     * @param connection the db connection.
     * @throws SQLException
     */
    public void deleteSchema( String tenantId, Connection connection ) throws SQLException
    {
        try
        {
            try( Statement deleteSchema = connection.createStatement() )
            {
                deleteSchema.execute(getDeleteSchemaStatement(tenantId));
            }
        }
        catch( ParameterError parameterError )
        {
            throw new SQLException(parameterError);
        }
    }

    /**
     * @param tenantId subaccount id
     * @param connection the db connection.
     * @throws SQLException
     * @return true if schema exists, otherwise false.
     */
    public boolean doesSchemaExist( String tenantId, Connection connection ) throws SQLException
    {
        // Exact, case-sensitive match against the listed schema names; for SQLite the list is
        // empty, so this is always false.
        return getAllSchemas(connection).stream().anyMatch(s -> s.equals(tenantId));
    }

    /**
     * @param connection the db connection.
     * @return all schemas.
     * @throws SQLException
     */
    public List<String> getAllSchemas( Connection connection ) throws SQLException
    {
        List<String> schemas = new ArrayList<>();
        try( Statement selectSchemas = connection.createStatement() )
        {
            selectSchemas.execute(getSelectSchemaStatement());
            try( ResultSet rs = selectSchemas.getResultSet() )
            {
                while( rs.next() )
                {
                    // Only the first column, the schema name, is read.
                    schemas.add(rs.getString(1));
                }
            }
        }
        return schemas;
    }

    /**
     * Just to check the connectivity
     *
     * @param connection a connection to the db
     * @throws SQLException
     */
    public void dummySelect( Connection connection ) throws SQLException
    {
        try( Statement dummySelect = connection.createStatement() )
        {
            if( dummySelectStatement == null || dummySelectStatement.isEmpty() )
            {
                dummySelect.execute(getDummySelect());
            }
            else
            {
                dummySelect.execute(dummySelectStatement);
            }
        }
    }

    /**
     * @param dummySelectStatement used as a db specific statement
     */
    public void setDummySelectStatement( String dummySelectStatement )
    {
        this.dummySelectStatement = dummySelectStatement;
    }

    /**
     * @param sqlstate the sql state from SqlException
     * @return true if the state indicates an authentication problem, otherwise false.
     */
    public boolean isAuthenticationProblem( String sqlstate )
    {
        // A null or blank state is never an authentication problem.
        if( StringUtils.isBlank(sqlstate) )
        {
            return false;
        }
        return sqlstate.equals(WRONG_USER_OR_PASSWORD) || sqlstate.equals(INVALID_SCHEMA_NAME)
            || sqlstate.equals(SCHEMA_NOT_FOUND);
    }

    /**
     * @param tenantId the subaccount id
     * @return a db specific sql statement for schema creation.
     * @throws ParameterError if the given tenant id would cause a sql injection
     */
    protected String getCreateSchemaStatement( String tenantId ) throws ParameterError
    {
        // The tenant id is checked before it is placed inside double quotes, which is what the
        // ParameterError contract of this method relies on.
        Tools.checkTenantIdCharacters(tenantId);
        return "CREATE SCHEMA \"" + tenantId + "\"";
    }

    /**
     * @param tenantId the subaccount id
     * @return a db specific sql statement for schema deletion.
     * @throws ParameterError if the given tenant id would cause a sql injection
     */
    protected String getDeleteSchemaStatement( String tenantId ) throws ParameterError
    {
        Tools.checkTenantIdCharacters(tenantId);
        // IF EXISTS makes deleting an absent schema succeed silently; CASCADE also drops every
        // object in the schema.
        return "DROP SCHEMA IF EXISTS \"" + tenantId + "\" CASCADE";
    }

    /**
     * @return a db specific sql statement to get all schemas.
     */
    protected String getSelectSchemaStatement()
    {
        // Relies on information_schema; a database without it must override this method.
        return "SELECT schema_name FROM information_schema.schemata";
    }

    /**
     * @return a db specific sql statement .
     */
    protected String getDummySelect()
    {
        // Overridden at runtime by a non-empty dummySelectStatement.
        return "select 1 ";
    }
}
