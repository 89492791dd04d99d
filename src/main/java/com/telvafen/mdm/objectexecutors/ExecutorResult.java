package com.telvafen.mdm.objectexecutors;

/** How an executor ended: applied, nothing to apply, or failed. */
public enum ExecutorResult {
    SUCCESS, NOTHING, FAIL
}
