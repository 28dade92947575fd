// Stand-in for the gateway runtime API: tells the cluster and the node this runtime runs in.
package com.garletia.mule.runtime.module.cluster.api;

public interface ClusterManager {

  String getClusterId();

  int getClusterNodeId();
}
