/*
 * Relies entirely on the inherited SqlOperations statements for H2, overriding nothing.
 */
package com.sap.cloud.mt.subscription;

public class SqlOperationsH2 extends SqlOperations
{

}
