/*
 * A workflow is known here only by the name getName gives.
 */
package com.calvodex.sdpod.v3api.workflow;

public interface WorkFlow {

    String getName();
}
