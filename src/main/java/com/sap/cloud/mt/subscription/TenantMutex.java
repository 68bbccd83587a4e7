/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.sap.cloud.mt.subscription;

public
class TenantMutex
{
}
