/*
 * Relies entirely on the inherited SqlOperations statements for PostgreSQL, overriding nothing.
 */
package com.sap.cloud.mt.subscription;

public class SqlOperationsPostgreSQL extends SqlOperations
{
}
