// Stand-in for the kd.bos platform: kind of a data set join.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
