// Stand-in for the host runtime: the cluster manager of a node of a cluster.
package stubs.host;

import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

public class HostClusterManager implements ClusterManager {

  private final String clusterId;
  private final int nodeId;

  public HostClusterManager(String clusterId, int nodeId) {
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }

  @Override
  public String getClusterId() {
    return clusterId;
  }

  @Override
  public int getClusterNodeId() {
    return nodeId;
  }
}
