package com.sap.cloud.mt.subscription;

/**
 * HANA lists its schemas in SYS.SCHEMAS and selects dummy rows from DUMMY.
 */
public class SqlOperationsHana extends SqlOperations
{
    @Override
    protected String getSelectSchemaStatement()
    {
        return "SELECT SCHEMA_NAME FROM SYS.SCHEMAS";
    }

    @Override
    protected String getDummySelect()
    {
        return "SELECT 1 FROM DUMMY";
    }
}
