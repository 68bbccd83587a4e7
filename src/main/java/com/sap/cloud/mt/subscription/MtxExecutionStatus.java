package com.sap.cloud.mt.subscription;

/**
 * Status of a tenant operation; FINISHED and FAILED report its outcome.
 */
public enum MtxExecutionStatus {

  /** Execution not started yet */
  INITIAL,

  /** The sidecar call has been successfully issued and is running asynchronously */
  QUEUED,

  /** The tenant operation is being executed */
  RUNNING,

  /** Execution is finished */
  FINISHED,

  /** Execution failed */
  FAILED;
}
