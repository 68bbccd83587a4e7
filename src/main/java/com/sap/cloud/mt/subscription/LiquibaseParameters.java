package com.sap.cloud.mt.subscription;

/**
 * What DbDeployerLiquibase runs: the changelog file, the Liquibase contexts and where the files
 * are looked up.
 */
public class LiquibaseParameters {
    private final String fileName;
    private final String contexts;
    private final LiquibaseResourceAccessor resourceAccessor;

    /**
     * @param fileName the changelog file
     * @param contexts the Liquibase contexts, may be null
     * @param resourceAccessor the accessor per tenant, may be null: then the class path is searched
     */
    public LiquibaseParameters(String fileName, String contexts, LiquibaseResourceAccessor resourceAccessor) {
        this.fileName = fileName;
        this.contexts = contexts;
        this.resourceAccessor = resourceAccessor;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContexts() {
        return contexts;
    }

    public LiquibaseResourceAccessor getResourceAccessor() {
        return resourceAccessor;
    }
}
