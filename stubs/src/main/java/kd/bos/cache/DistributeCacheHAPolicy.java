// Stand-in for the kd.bos platform: availability policy of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
